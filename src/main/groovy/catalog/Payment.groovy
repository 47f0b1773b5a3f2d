/*
 * Payment of a ticket. All its values and behaviour come from PaymentBase.
 */
package catalog

import catalog.base.PaymentBase
import groovy.transform.AutoClone
import groovy.transform.ToString

@ToString(includeSuper = true)
@AutoClone
class Payment extends PaymentBase implements Serializable, Cloneable {

}
