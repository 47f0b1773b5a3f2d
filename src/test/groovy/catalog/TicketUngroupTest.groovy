/*
 * Checks that adding one item of quantity 3 ungroups the ticket into unit clones.
 */
package catalog

import cache.Configuration

import org.junit.Test

class TicketUngroupTest {

    @Test
    void itemOfSeveralUnitsIsSplitIntoUnitClonesWithoutNegativeDiscounts() {
        Configuration.negativeDiscount = false
        Ticket ticket = new Ticket()
        ticket.addElement('item', 1, [seq: '1', code: 'F1', xprice: '30', qty: '3'])
        // Worked case: xprice 30 over qty 3 gives three items with seq 1, code lower-cased to f1,
        // xprice 10 and qty 1.
        assert ticket.ungrouped && ticket.items.values().collect { [it.seqOriginal, it.code, it.xprice, it.qty] } == [[1, 'f1', 10d, 1d]] * 3
    }
}
