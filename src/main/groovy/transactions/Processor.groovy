/*
 * Contract for units that send through a PromoCentralClient and report readiness.
 */
package transactions

import communication.PromoCentralClient

interface Processor {
    void processAndSend(PromoCentralClient pc)
    boolean canProcess()
}
