/*
 * Checks how a benefit's listed unit items are counted against the unit clones of an ungrouped
 * item.
 */
package catalog.base

import cache.Configuration
import catalog.Ticket

import org.junit.Test

class ExternalBenefitBaseTest {

    @Test
    void listedUnitItemsOfAnUngroupedItemAreCappedByTheirOwnQuantity() {
        Configuration.negativeDiscount = false
        Ticket ticket = new Ticket()
        ticket.addElement('item', 1, [seq: '1', code: 'F1', xprice: '30', qty: '3'])
        ExternalBenefitBase benefit = new ExternalBenefitBase(seqItem: '10001,10002=2')
        benefit.addItemSeqs()
        // The 2 asked for 10002 is cut to 1, because each unit clone holds quantity 1.
        assert benefit.getItemOfBenefit(ticket.items.values()).collectEntries { [it.key.sequence, it.value] } == [10001: 1d, 10002: 1d]
    }
}
