/*
 * Handles price list replies from central; it returns no follow-up request.
 */
package prices

import communication.PromoCentralClient

import groovy.lang.Singleton
import groovy.util.logging.Log

import transactions.ConsoleRemoteResponse
import transactions.ConsoleRequest
import transactions.RequestStrategy

@Singleton
@Log
class PriceRequestStrategy implements RequestStrategy {

    static String STRATEGY_TYPE = 'PRICES'

    @Override
    ConsoleRequest doProcess(PromoCentralClient pc, ConsoleRemoteResponse consoleRemoteResponse) {
        log.fine("-->PriceRequestStrategy.doProcess")
        return null
    }
}
