/*
 * Polls the console for pending work and then runs an exchange with it. One pending-info request
 * is sent first. If that reply is acknowledged and carries a type, the strategy that
 * FactoryRequestStrategy picks for that type handles it and may return a follow-up request. The
 * reply to the follow-up feeds the next round for as long as it sets keepProcessing.
 */
package transactions

import cache.Configuration

import communication.PromoCentralClient

import engine.response.ResponseCodes

import groovy.json.JsonBuilder
import groovy.util.logging.Log

@Singleton
@Log
class ConsoleRequestProcessor implements Processor {

    Date lastProcess = new Date()
    static String CONSOLE_METHOD = "engineRequest"

    @Override
    void processAndSend(PromoCentralClient pc) {
        final String METHODNAME = "ConsoleRequest.processAndSend"
        // Nothing is sent until the configuration has loaded.
        if (!canProcess()) return

        ConsoleRequest request = ConsoleRequestFactory.getInstance().makePendingInfoRequest()
        ConsoleRemoteResponse remoteResponse = pc.sendMessage(new JsonBuilder(request).toPrettyString(),CONSOLE_METHOD)

        if (!remoteResponse || remoteResponse.ack != ResponseCodes.OPERATION_OK) {
            log.severe("$METHODNAME:error:cannot communicate with console Error: ${remoteResponse?.ack}")
            return
        }
        // An acknowledged reply with no type means there is nothing pending, and lastProcess is
        // left unchanged.
        if (!remoteResponse.type) return

        boolean processContinue = true

        // Keep exchanging messages while the console asks for more processing
        while (processContinue) {
            RequestStrategy requestStrategy = FactoryRequestStrategy.getInstance().create(remoteResponse.type)
            if (!requestStrategy) break

            ConsoleRequest consoleRequest = requestStrategy.doProcess(pc,remoteResponse)

            if (consoleRequest) {
                remoteResponse = pc.sendMessage(new JsonBuilder(consoleRequest).toPrettyString(),CONSOLE_METHOD)
                // A null reply yields null here, which Groovy treats as false, so the loop stops.
                processContinue =  remoteResponse?.keepProcessing
            } else processContinue=false

            try{
                // Short pause between rounds.
                Thread.sleep(50)
            }catch(Exception ignored){}

        }
        this.lastProcess = new Date()
    }

    @Override
    boolean canProcess() {
        if (!Configuration.isLoadedOk())
            return false

        return true
    }
}
