/*
 * Builds serializable ticket snapshots from a catalog Ticket, each holding a different subset of
 * the ticket's collections. The full snapshot carries every collection plus a total amount. The
 * loyalty, coupon-only and item-only variants copy just the named collections and leave the others
 * as empty lists. Items are taken through getOriginalItems, which merges split items back together
 * when the ticket is ungrouped.
 */
package transactions.model

import catalog.Coupon
import catalog.Customer
import catalog.Event
import catalog.Item
import catalog.Loyaltycard
import catalog.Payment
import catalog.Ticket

import groovy.transform.CompileStatic

import helpers.TicketHelper

@CompileStatic
class TransactionTicket implements Serializable{
    List<Customer> customers = []
    List<Item> items = []
    List<Coupon> coupons = []
    List<Event> events = []
    List<Payment> payments = []
    List<Loyaltycard> loyaltycards = []
    BigDecimal amount

    static TransactionTicket newFromFullTicket(Ticket ticket) {
        TransactionTicket ret = new TransactionTicket()
        ret.items.addAll(getOriginalItems(ticket).values())
        // The amount sums xprice over the raw ticket.items, not the regrouped items stored above.
        // An empty ticket gives 0.0.
        ret.amount = ticket.items.values().sum(0.0, { Item it -> it.xprice as BigDecimal }) as BigDecimal
        ret.payments.addAll(ticket.payments.values())
        ret.customers.addAll(ticket.customers.values())
        ret.coupons.addAll(ticket.coupons.values())
        ret.events.addAll(ticket.events.values())
        ret.loyaltycards.addAll(ticket.loyaltycards.values())
        return ret
    }

    static TransactionTicket newForLoyalty(Ticket ticket) {
        TransactionTicket ret = new TransactionTicket()
        ret.coupons.addAll(ticket.coupons.values())
        ret.loyaltycards.addAll(ticket.loyaltycards.values())
        ret.customers.addAll(ticket.customers.values())
        return ret
    }

    static TransactionTicket newFromWithOnlyCoupons(Ticket ticket) {
        TransactionTicket ret = new TransactionTicket()
        ret.coupons.addAll(ticket.coupons.values())
        return ret
    }



    /**
     * Returns items keyed by sequence, merging split lines back into their original item when the
     * ticket is ungrouped.
     */
    static Map<Integer, Item> getOriginalItems(Ticket ticket) {
        LinkedHashMap res = [:]
        // Items sharing a seqOriginal are merged by TicketHelper.reGroupItem and keyed by the
        // merged item's sequence. For example, three entries with seqOriginal 4 yield one map
        // entry. If two merged items report the same sequence, the later put replaces the earlier.
        if (ticket.isUngrouped()) {
            ticket.items.values().groupBy {it.seqOriginal}.each { k, v ->
                Item itm = TicketHelper.reGroupItem(v)
                res.put(itm.sequence, itm)
            }
        }
        else
        {
            // A grouped ticket's items are copied unchanged, keeping their keys and iteration
            // order.
            for (item in ticket.items) {
                res.put(item.key, item.value)
            }
        }
        return res
    }

    static TransactionTicket newWithOnlyItems(Ticket ticket) {
        TransactionTicket ret = new TransactionTicket()
        ret.items.addAll(getOriginalItems(ticket).values())
        return ret
    }

}
