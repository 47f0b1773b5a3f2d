/*
 * Handles configuration messages from central. It parses the JSON content and branches on its
 * action. For CFSCP it writes each key/value pair in the payload as a configuration override,
 * saves the overrides, reloads the runtime values and returns a data-exchange request that
 * acknowledges with CFACK. Any other action gets a pending-info request of the same strategy type
 * instead. Both kinds of reply are tagged ENGINE_CONFIGURATION.
 */
package cache

import communication.PromoCentralClient

import groovy.json.JsonBuilder
import groovy.transform.CompileStatic
import groovy.lang.Singleton
import groovy.util.logging.Log

import java.util.logging.Level

import org.eclipse.jetty.util.ajax.JSON

import transactions.ConsoleRemoteResponse
import transactions.ConsoleRequest
import transactions.ConsoleRequestFactory
import transactions.RequestStrategy

@Singleton
@Log
@CompileStatic
class ConfigurationStrategy implements RequestStrategy{
    /**
     * Tags every request this strategy builds, both the acknowledgement and the pending-info
     * request.
     */
    static  String STRATEGY_TYPE = 'ENGINE_CONFIGURATION'


    static String ACTION_CONFIG_RECEIVED = 'CFACK'
    static String ACTION_SET_CONFIG_FILE = 'CFSCF'
    static String ACTION_GET_CONFIG_FILE = 'CFGCF'
    static String ACTION_SET_CONFIG_PROP = 'CFSCP'
    static String ACTION_GET_CONFIG_PROP = 'CFGCP'

    /***
     *  json['action'] : CFSCP applies the key/value pairs in json['payload'] and answers with CFACK
     *
     * @param pc - connection on the socket with central
     * @param consoleRemoteResponse - response received from central
     * @return ConsoleRequest - Request will be send to Central
     */
    ConsoleRequest doProcess(PromoCentralClient pc, ConsoleRemoteResponse consoleRemoteResponse){
        final String METHODNAME = 'ConfigurationStrategy.doProcess'
        log.fine("-->" + METHODNAME)

        ConsoleRequest result = null

        // The content must be a JSON object; its action, payload and token fields decide the
        // reply.
        Object json = JSON.parse(consoleRemoteResponse.getContent())
        String action = json['action']
        log.info("action: ${action} content: ${consoleRemoteResponse.getContent()}")
        // With the constant on the left, a missing or null action falls into the else branch
        // instead of failing.
        if(ACTION_SET_CONFIG_PROP == action) {

            String key = null
            String value = null
            Object configData = json['payload']

            log.fine("processing configuration file")

            // Each entry needs key and value fields. All pairs are set before one save and reload,
            // and an empty list still saves, reloads and acknowledges.
            for(Object cfg in configData) {
                key = cfg['key']
                value = cfg['value']
                log.fine("saving config[${key},${value}]")
                Configuration.getReader().ovrSetProperty(key,value)
            }


            log.fine("applying config changes")
            // Runtime values are reloaded only after the overrides are saved.
            Configuration.getReader().ovrSave()
            Configuration.loadRuntimeValues()

            log.fine("config parameters ack")
            // The acknowledgement echoes the incoming token, with action CFACK and no extradata.
            result = ConsoleRequestFactory.getInstance().makeRequest(ConsoleRequest.CMD_DATA_EX, STRATEGY_TYPE,
                    generatePayloadAsJson( json['token'] as String,ACTION_CONFIG_RECEIVED))
        }
        else {
            if (log.isLoggable(Level.FINE)) {
                log.fine("Send back to console to ask if there is any type to be process for this engine")
            }
            // Nothing is applied here; central is asked for pending work for this strategy type.
            result = ConsoleRequestFactory.getInstance().makePendingInfoRequest(STRATEGY_TYPE)
        }

        if (log.isLoggable(Level.FINE)) {
            log.fine("<--" + METHODNAME)
        }
        return result
    }
    /***
     * generate a string formatted as json, Transforming a map with token, action and extradata
     * @param token
     * @param action
     * @param extradata
     * @return
     */
    String generatePayloadAsJson(String token, String action, String extradata = null){
        // The map always has all three keys. A call with only token and action passes a null
        // extradata into the map.
        return new JsonBuilder(['token':token,'action':action,
                                'extradata':extradata]).toPrettyString()
    }
}
