/*
 * External benefit received in a ticket. All its values and behaviour come from ExternalBenefitBase.
 */
package catalog

import catalog.base.ExternalBenefitBase
import groovy.transform.AutoClone
import groovy.transform.ToString

@ToString(includeSuper = true)
@AutoClone
class Benefit extends ExternalBenefitBase implements Serializable, Cloneable {

}
