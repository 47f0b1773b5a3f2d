/*
 * Tests TicketHelper's sub-ticket builders, which move amounts of the ticket's items into the
 * clone. Each test runs two calls over the same catalog list. The first call splits an entry, and
 * the second must add to the clone's copy of it rather than replace it.
 */
package helpers

import catalog.CatalogBase
import catalog.Item
import catalog.Ticket
import catalog.base.ItemBase
import catalog.base.TicketBase

import org.junit.Test

/** A second call that moves an entry already split by an earlier call adds to the copy it made. */
class TicketHelperTest {
    Ticket ticket = new Ticket()
    Ticket clone = new Ticket()

    static Map values(Ticket t, int attribute) { t.items.collectEntries { k, v -> [k, v.getNumericValue(attribute)] } }

    List<CatalogBase> items(Map<Integer, Double> xprices) {
        // qty is a tenth of xprice (30 gives 3). Each item is stored in ticket.items under its
        // sequence, and the collected list is the catalogs passed to the builders.
        xprices.collect { seq, xp -> ticket.items[seq] = new Item(sequence: seq, code: "c$seq", xprice: xp, qty: xp / 10) }
    }

    @Test
    void wholeMoveAfterSplitKeepsTheAmountMovedEarlier() {
        List<CatalogBase> catalogs = items([1: 30d, 2: 50d])
        assert TicketHelper.buildSubTicket(ticket, clone, catalogs, 0, 0, 10, ItemBase.XPRICE, TicketBase.ITEMS, true)
        // The first call moved 10 of item 1. This call moves 40 more: the remaining 20 of item 1
        // and 20 of item 2. The clone then holds 30 and 20, and 30 of item 2 stays in the ticket.
        assert TicketHelper.buildSubTicket(ticket, clone, catalogs, 0, 0, 40, ItemBase.XPRICE, TicketBase.ITEMS, true)
        Map moved = values(clone, ItemBase.XPRICE), left = values(ticket, ItemBase.XPRICE)
        assert moved == [1: 30d, 2: 20d] && left == [2: 30d]
    }

    /** With options, the clone's QTY is each entry's share of the moved xprice: 30 of 40 and 10 of 40. */
    @Test
    void redeemWithOptionsWholeMoveAfterSplitKeepsTheUnitMovedEarlier() {
        List<CatalogBase> catalogs = items([1: 30d, 2: 10d])
        assert TicketHelper.buildSubTicketRedeemWithOptions(ticket, clone, catalogs, 0, 0, 5, ItemBase.XPRICE, TicketBase.ITEMS, true)
        assert TicketHelper.buildSubTicketRedeemWithOptions(ticket, clone, catalogs, 0, 0, 30, ItemBase.XPRICE, TicketBase.ITEMS, true)
        Map shares = values(clone, ItemBase.QTY)
        assert shares == [1: 0.75d, 2: 0.25d]
    }

    @Test
    void redeemWithOptionsExactMatchAfterSplitAddsToTheCopy() {
        List<CatalogBase> catalogs = items([1: 30d, 2: 10d])
        assert TicketHelper.buildSubTicketRedeemWithOptions(ticket, clone, catalogs, 0, 0, 5, ItemBase.XPRICE, TicketBase.ITEMS, true)
        // The same 5 then 30 as the previous test, but with the last flag false; the shares must
        // come out the same.
        assert TicketHelper.buildSubTicketRedeemWithOptions(ticket, clone, catalogs, 0, 0, 30, ItemBase.XPRICE, TicketBase.ITEMS, false)
        Map shares = values(clone, ItemBase.QTY)
        assert shares == [1: 0.75d, 2: 0.25d]
        // Both entries have left the original ticket after the second call.
        assert ticket.items.isEmpty()
    }

    @Test
    void takeOneOfTheLastUnitAfterAnEarlierUnitKeepsBoth() {
        List<CatalogBase> catalogs = items([1: 20d])
        // Item 1 has qty 2 (xprice 20). Each call takes one unit; the second call is given the
        // entry left in ticket.items and takes its last unit, so the clone holds qty 2 and the
        // ticket is empty.
        assert TicketHelper.buildSubTicketTakeOne(ticket, clone, catalogs, 0, 1, ItemBase.QTY, TicketBase.ITEMS)
        assert TicketHelper.buildSubTicketTakeOne(ticket, clone, [ticket.items[1]], 0, 1, ItemBase.QTY, TicketBase.ITEMS)
        assert values(clone, ItemBase.QTY) == [1: 2d] && ticket.items.isEmpty()
    }
}
