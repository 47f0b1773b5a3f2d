/*
 * Ticket (transaction) received from the point of sale, with its header values and element maps
 * from TicketBase.
 */
package catalog

import catalog.base.TicketBase
import groovy.transform.AutoClone
import groovy.transform.AutoCloneStyle
import groovy.transform.ToString

@ToString
@AutoClone(style = AutoCloneStyle.SERIALIZATION)
class Ticket extends TicketBase implements Serializable, Cloneable {

    /**
     * Deep copy of the ticket, elements included.
     */
    @Override
    Ticket cloneTicket() {
        return this.clone()
    }
}
