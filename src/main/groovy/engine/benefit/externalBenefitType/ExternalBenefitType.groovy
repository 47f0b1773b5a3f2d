/*
 * Base for external benefit kinds, which are chosen by name from a static map and built around a
 * catalog Benefit. evaluate is a fixed sequence: the subclass creates a helper over the items, the
 * helper filters each item, the subclass supplies value and xprice, and the helper supplies
 * quantity. Records from one call share a random group id and a single new ExternalBenefit, which
 * subclasses annotate afterwards.
 */
package engine.benefit.externalBenefitType

import catalog.Benefit
import catalog.Item

import engine.benefit.ExternalBenefit
import engine.benefit.externalBenefitType.helpers.EvaluationHelper
import engine.response.BenefitApply

import groovy.transform.AutoClone

@AutoClone
public abstract class ExternalBenefitType implements Serializable, Cloneable {
    Benefit benefit

    // type name -> implementing class
    private static final Map<String, Class<? extends ExternalBenefitType>> childrenClasses = [
            porc: ExternalBenefitPorc,
            desc: ExternalBenefitDesc
    ]

    public ExternalBenefitType(Benefit benefit){
        this.benefit = benefit
    }

    public static ExternalBenefitType getExternalBenefitType(String name, Benefit benefit){
        // A name missing from the map yields null, so the newInstance call fails with a
        // NullPointerException instead of returning a value.
        return childrenClasses[name].newInstance(benefit)
    }

    static final Map<String, Class<? extends ExternalBenefitType>> getChildrenClasses() {
        return childrenClasses
    }

    List<BenefitApply> evaluate(Collection<Item> items, ExternalBenefit externalBenefit) {
        // Results reference this new object rather than the externalBenefit passed in.
        ExternalBenefit newExternalBenefit = new ExternalBenefit(externalBenefit, benefit)
        // A fresh id on every call groups the records of one evaluation.
        String uid = UUID.randomUUID().toString()

        // The helper receives the original externalBenefit, not the new copy.
        EvaluationHelper helper = createHelper(items, externalBenefit)
        List<BenefitApply> res = []
        // Output follows the items' iteration order. Empty input, or no item passing inBenefit,
        // returns an empty list.
        for (Item item in items) {
            if (helper.inBenefit(item)) {
                double value = calculateValue(item, helper)

                BenefitApply apply = new BenefitApply()
                apply.group = uid
                apply.seq = item.sequence
                apply.seqOriginal = item.seqOriginal
                apply.qty = getQty(item, helper)
                apply.magnitude = item.magnitude
                apply.xprice = getXpToUse(item, helper)
                apply.value =  value
                apply.benefit = newExternalBenefit
                res << apply
            }
        }
        return res
    }

    abstract EvaluationHelper createHelper(Collection<Item> itemList, ExternalBenefit externalBenefit)

    abstract double calculateValue(Item it, EvaluationHelper helper)

    abstract double getXpToUse(Item it, EvaluationHelper helper)

    double getQty(Item item, EvaluationHelper helper) {
        return helper.getItemsOfBenefit(item)
    }
}
