/*
 * Evaluates the desc kind of external benefit. An EvaluationHelperDesc decides which items qualify
 * and what each item's value and xprice are. The base class loop then builds one BenefitApply per
 * qualifying item. Afterwards this class writes the summed value onto the shared benefit copy.
 */
package engine.benefit.externalBenefitType

import catalog.Benefit
import catalog.Item

import engine.benefit.ExternalBenefit
import engine.benefit.externalBenefitType.helpers.EvaluationHelper
import engine.benefit.externalBenefitType.helpers.EvaluationHelperDesc
import engine.response.BenefitApply

import groovy.transform.AutoClone

@AutoClone
public class ExternalBenefitDesc extends ExternalBenefitType {

    public ExternalBenefitDesc(Benefit benefit) {
        super(benefit)
    }

    @Override
    EvaluationHelper createHelper(Collection<Item> items, ExternalBenefit externalBenefit) {
        return new EvaluationHelperDesc(items,externalBenefit,this)
    }

    @Override
    double calculateValue(Item it, EvaluationHelper helper) {
        return helper.evaluate(it)
    }

    @Override
    double getXpToUse(Item it, EvaluationHelper helper) {
        return helper.obtainXpToUse(it)
    }

    @Override
    List<BenefitApply> evaluate(Collection<Item> items, ExternalBenefit externalBenefit) {
        List<BenefitApply> out = super.evaluate(items, externalBenefit)
        // Every BenefitApply from one base evaluate call points at the same ExternalBenefit, so
        // writing through the first one sets the total for all of them. For example, values 5.0
        // and 3.5 give 8.5. An empty list leaves the total unset.
        if (!out.isEmpty()) {
            // the total discount is the sum of all applied values
            out.first().benefit.discountExternalBenefit = out.sum { BenefitApply x -> x.value }
        }
        return out
    }
}
