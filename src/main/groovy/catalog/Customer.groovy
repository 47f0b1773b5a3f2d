/*
 * Customer of a ticket. All its values and behaviour come from CustomerBase.
 */
package catalog

import catalog.base.CustomerBase
import groovy.transform.AutoClone
import groovy.transform.ToString

@ToString(includeSuper = true)
@AutoClone
class Customer extends CustomerBase implements Serializable, Cloneable {

}
