/*
 * Handles prefix group replies from central; it returns no follow-up request.
 */
package prefixGroup

import communication.PromoCentralClient

import groovy.lang.Singleton
import groovy.util.logging.Log

import transactions.ConsoleRemoteResponse
import transactions.ConsoleRequest
import transactions.RequestStrategy

@Singleton
@Log
class PrefixGroupRequestStrategy implements RequestStrategy {

    static String STRATEGY_TYPE = 'PREFIX_GROUP'

    @Override
    ConsoleRequest doProcess(PromoCentralClient pc, ConsoleRemoteResponse consoleRemoteResponse) {
        log.fine("-->PrefixGroupRequestStrategy.doProcess")
        return null
    }
}
