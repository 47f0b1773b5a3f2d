/*
 * Contract for the handlers that FactoryRequestStrategy returns for a console reply type. Each
 * handler processes the reply and may return a follow-up request, or null to stop the exchange.
 */
package transactions

import communication.PromoCentralClient

interface RequestStrategy {
    ConsoleRequest doProcess(PromoCentralClient pc, ConsoleRemoteResponse consoleRemoteResponse)
}
