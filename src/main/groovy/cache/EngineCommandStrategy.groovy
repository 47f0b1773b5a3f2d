/*
 * Runs the commands in a comma-separated payload, one code at a time and in order. LOG makes the
 * engine log processor process and send through the connection. EXD sends an exclusion-date
 * request to central and hands the reply to the strategy that the factory creates for that type.
 * Codes that match neither case are ignored.
 */
package cache

import communication.PromoCentralClient

import groovy.json.JsonBuilder
import groovy.transform.CompileStatic
import groovy.lang.Singleton
import groovy.util.logging.Log

import org.eclipse.jetty.util.ajax.JSON

import cyteNex.CyteNexRequestStrategy

import transactions.ConsoleRemoteResponse
import transactions.ConsoleRequest
import transactions.ConsoleRequestFactory
import transactions.ConsoleRequestProcessor
import transactions.FactoryRequestStrategy
import transactions.ProcessorEngineLog
import transactions.RequestStrategy

@Singleton
@Log
@CompileStatic
class EngineCommandStrategy implements RequestStrategy {

    CyteNexRequestStrategy exclusionDateRequestStrategy
    ConsoleRequestProcessor consoleRequestProcessor


    static String STRATEGY_TYPE = 'ENGINE_COMMAND'
    String separator = ','
    final String CMD_LOG = 'LOG'
    final String CMD_EXD = 'EXD'

    ConsoleRequest doProcess(PromoCentralClient pc, ConsoleRemoteResponse consoleRemoteResponse) {
        Object json = JSON.parse(consoleRemoteResponse.getContent())
        // For example "LOG,EXD" gives ["LOG","EXD"]. Spaces are not trimmed, so "LOG, EXD" yields
        // " EXD", which matches no case. A missing payload gives null, and nothing runs.
        String[] commands = json['payload']?.toString()?.split(separator)
        // Every code runs; doProcess returns the request of the last exclusion-date reply, if any.
        ConsoleRequest reply = null
        commands?.each { String command ->
            switch (command) {
                case CMD_LOG: ProcessorEngineLog.getInstance().processAndSend(pc); break
                case CMD_EXD:
                    // The request carries EXD as its command and an empty payload.
                    ConsoleRequest consoleRequest = ConsoleRequestFactory.getInstance().makeRequest(CMD_EXD, CyteNexRequestStrategy.STRATEGY_TYPE, '')
                    // The parameter is replaced by central's reply before it is passed to the
                    // exclusion-date strategy.
                    consoleRemoteResponse =
                            pc.sendMessage(new JsonBuilder(consoleRequest).toPrettyString(), ConsoleRequestProcessor.CONSOLE_METHOD)
                    RequestStrategy requestStrategy = FactoryRequestStrategy.getInstance().create(CyteNexRequestStrategy.STRATEGY_TYPE)
                    reply = requestStrategy.doProcess(pc, consoleRemoteResponse)
            }
        }
        return reply
    }
}
