/*
 * Template for one-shot console calls. Subclasses build the message map and handle the parsed
 * reply. execute adds the engine version, sends the map under the given method name and parses the
 * reply content as JSON. Exceptions are logged rather than rethrown.
 */
package transactions

import cache.Configuration

import communication.PromoCentralClient

import engine.response.ResponseCodes

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.util.logging.Log

import helpers.ExceptionHelper

@Log
abstract class ProcessorAsync {

    void execute(Object entity,String methodName) {
        try {
            log.info("ENTERING: ProcessorAsync.execute")
            // A new client is created for each call.
            PromoCentralClient pc = new PromoCentralClient()
            Map mapValues = this.fillMessageMap(entity)
            mapValues.put("engineVersion", Configuration.getEngineVersion())

            ConsoleRemoteResponse er = pc.sendMessage(JsonOutput.toJson(mapValues), methodName)
            if (er != null && er.getAck() == ResponseCodes.OPERATION_OK) {
                // Only an acknowledged reply is parsed, and getContent supplies the already
                // decoded text.
                this.processResult(new JsonSlurper().parseText(er.getContent()))
            } else if (!er || er.getAck() != ResponseCodes.OPERATION_OK) {
                log.severe("ENTERING: ProcessorAsync.execute SERVER RESPOND : ${er?.getAck()}")
            }
        }catch (Exception e){
            log.severe("ERROR: ProcessorAsync.execute->${e.getMessage()}\n${ExceptionHelper.stacktrace(e)}")
        }finally {
            log.info("EXIT: ProcessorAsync.execute")
        }
    }

    /**
     * Receives whatever JsonSlurper produced from the reply content, such as a map or a list.
     */
    abstract void processResult(Object jsonResult)

    abstract Map<String, Object> fillMessageMap(final Object entity)

}
