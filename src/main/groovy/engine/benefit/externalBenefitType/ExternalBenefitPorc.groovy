/*
 * Evaluates the porc kind of external benefit through an EvaluationHelperPorc, reusing the base
 * class item loop. Unlike the desc kind, it stores the catalog Benefit's amount as
 * discountExternalBenefit rather than a sum of the computed values.
 */
package engine.benefit.externalBenefitType

import catalog.Benefit
import catalog.Item

import engine.benefit.ExternalBenefit
import engine.benefit.externalBenefitType.helpers.EvaluationHelper
import engine.benefit.externalBenefitType.helpers.EvaluationHelperPorc
import engine.response.BenefitApply

import groovy.transform.AutoClone

@AutoClone
public class ExternalBenefitPorc extends ExternalBenefitType {

    public ExternalBenefitPorc(Benefit benefit) {
        super(benefit)
    }

    @Override
    EvaluationHelper createHelper(Collection<Item> items, ExternalBenefit externalBenefit) {
        return new EvaluationHelperPorc(items,externalBenefit,this)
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
        if (!out.isEmpty()) {
            // The stored figure does not depend on how many items matched. Two matching items or
            // five both set it to benefit.amount. Because every result shares one ExternalBenefit,
            // all of them see it.
            out.first().benefit.discountExternalBenefit = benefit.amount
        }
        return out
    }
}
