/*
 * Event of a ticket. All its values and behaviour come from EventBase.
 */
package catalog

import catalog.base.EventBase
import groovy.transform.AutoClone
import groovy.transform.ToString

@ToString(includeSuper = true)
@AutoClone
class Event extends EventBase implements Serializable, Cloneable {

}
