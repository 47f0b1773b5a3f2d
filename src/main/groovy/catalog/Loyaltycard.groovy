/*
 * Loyaltycard of a ticket. All its values and behaviour come from LoyaltycardBase.
 */
package catalog

import catalog.base.LoyaltycardBase
import groovy.transform.AutoClone
import groovy.transform.ToString

@ToString(includeSuper = true)
@AutoClone
class Loyaltycard extends LoyaltycardBase implements Serializable, Cloneable {

}
