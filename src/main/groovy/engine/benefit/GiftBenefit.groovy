/*
 * Gives a quantity of a gift for the items of the benefit set. The quantity is totalized per
 * group of applies, and once per group for combos.
 */
package engine.benefit

import engine.response.BenefitApply

import java.util.logging.Logger

class GiftBenefit extends BenefitWithOptionalApplies {

    static final String BENEFIT_TYPE = "GiftBenefit"

    String giftId

    private static final transient Logger log = Logger.getLogger(GiftBenefit.class.getName())

    GiftBenefit() {
        this.benefitType = BENEFIT_TYPE
        this.renames = ['giftid': 'giftId']
    }

    /**
     * @param qty gift quantity of the benefit
     * @param benefitAppliedElements non-dummy applies
     * @param isCombo whether the promotion has a combo
     * @return total gift quantity
     */
    static double totalizedQty(String qty, List<BenefitApply> benefitAppliedElements, boolean isCombo) {
        double multiplier = qty ? Double.parseDouble(qty) : 1d
        double total = 0d
        benefitAppliedElements.groupBy { BenefitApply it -> it.group }.each { String group, List<BenefitApply> applies ->
            if (isCombo) {
                total += applies.first().staggeredValue ?: multiplier
            } else {
                total += applies.sum(0d) { BenefitApply app -> app.staggeredValue ?: app.qty * multiplier } as double
            }
        }
        return total
    }

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map args = super.responseArgs(index, benefitAppliedElements)
        if (giftId != null) args['giftId'] = giftId
        return args
    }
}
