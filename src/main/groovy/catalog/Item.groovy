/*
 * Item of a ticket. All its values and behaviour come from ItemBase.
 */
package catalog

import catalog.base.ItemBase
import groovy.transform.AutoClone
import groovy.transform.ToString

@ToString(includeSuper = true)
@AutoClone
class Item extends ItemBase implements Serializable, Cloneable {

}
