/*
 * Keeps, per candidate, the outcome of the child whose applies give the most loyalty points.
 */
package engine.evaluation

import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply

public class MaxPoints extends MaxDiscount
{
    MaxPoints(FunctionBase... children)
    {
        super(children)
    }

    /** Sum of the points applied by this function */
    @Override
    double measure(OptionalApply oa)
    {
        oa.stepPromotionApplies.sum(0d) { PromotionApply pa -> pa.benefitAppliedElements.sum(0d) { BenefitApply ba -> ba.points } }
    }
}
