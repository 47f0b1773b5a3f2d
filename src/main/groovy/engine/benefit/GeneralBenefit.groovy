/*
 * Generic benefit that adds nothing of its own, apart from mapping lowercase general keys to their
 * camel-case names.
 */
package engine.benefit

import engine.response.BenefitApply

import java.util.logging.Logger

class GeneralBenefit extends BenefitWithOptionalApplies {

    private static final transient Logger log = Logger.getLogger(GeneralBenefit.class.getName())

    GeneralBenefit(){
        this.benefitType="GeneralBenefit"
        this.renames=['generalid':'generalId','generaltype':'generalType']
    }

    /**
     * Delegates unchanged to the parent class.
     */
    Map responseArgs(Integer index, List<BenefitApply> benefitApplyList) {
        return super.responseArgs(index, benefitApplyList)
    }


}
