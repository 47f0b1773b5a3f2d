/*
 * Asks the console for pending price lists and hands each acknowledged reply to the strategy that
 * FactoryRequestStrategy picks for its type. Skipped while prices are disabled or the
 * configuration has not loaded.
 */
package transactions

import cache.Configuration

import communication.PromoCentralClient

import engine.response.ResponseCodes

import groovy.json.JsonBuilder
import groovy.util.logging.Log

import prices.PriceRequestStrategy

@Singleton
@Log
class ProcessorPricesOffline implements Processor {

    @Override
    void processAndSend(PromoCentralClient pc) {
        if (!canProcess()) return
        ConsoleRequest request = ConsoleRequestFactory.getInstance().makePendingInfoRequest(PriceRequestStrategy.STRATEGY_TYPE)
        ConsoleRemoteResponse remoteResponse = pc.sendMessage(new JsonBuilder(request).toPrettyString(), ConsoleRequestProcessor.CONSOLE_METHOD)
        if (!remoteResponse || remoteResponse.ack != ResponseCodes.OPERATION_OK || !remoteResponse.type) {
            log.fine("ProcessorPricesOffline.processAndSend:no pending prices: ${remoteResponse?.ack}")
            return
        }
        FactoryRequestStrategy.getInstance().create(remoteResponse.type)?.doProcess(pc, remoteResponse)
    }

    @Override
    boolean canProcess() {
        return Configuration.isLoadedOk() && !Configuration.isPricesDisabled
    }
}
