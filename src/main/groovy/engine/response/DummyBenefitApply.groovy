/*
 * A BenefitApply flagged as dummy, ordered by seq first and then by xprice.
 */
package engine.response

import groovy.transform.Sortable

@Sortable(includes=['seq','xprice'])
public class DummyBenefitApply extends BenefitApply implements Serializable {
    public DummyBenefitApply(){
        super()
        this.dummy = true
    }

    double xprice = 0
    Integer seq = 0
}
