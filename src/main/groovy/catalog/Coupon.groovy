/*
 * Coupon of a ticket. All its values and behaviour come from CouponBase.
 */
package catalog

import catalog.base.CouponBase
import groovy.transform.AutoClone
import groovy.transform.ToString

@ToString(includeSuper = true)
@AutoClone
class Coupon extends CouponBase implements Serializable, Cloneable {

}
