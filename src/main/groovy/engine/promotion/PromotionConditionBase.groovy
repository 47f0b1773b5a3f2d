/*
 * Condition shared by every promotion of a map. Before a promotion is evaluated, each condition
 * base of the map, in order, may return an updated ticket; the generated subclass binds the
 * update through updateTicketClosure.
 */
package engine.promotion

import catalog.Ticket

abstract class PromotionConditionBase {

    String name
    /** Position among the condition bases of the map */
    int order = 0
    /** Returns the ticket to evaluate the promotion on; bound by the generated code */
    Closure<Ticket> updateTicketClosure

    /**
     * @param ticket ticket being evaluated
     * @param promotion promotion about to be evaluated
     * @return the ticket the promotion is evaluated on; the given ticket when no update is bound
     */
    Ticket updateTicket(Ticket ticket, PromotionBase promotion) {
        if (updateTicketClosure == null) return ticket
        Ticket res = updateTicketClosure.call(ticket, promotion)
        return res ?: ticket
    }
}
