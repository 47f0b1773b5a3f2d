package engine.benefit.externalBenefitType.helpers

import catalog.Item

/**
 * Per-evaluation strategy that decides item membership, value and xprice. Its itemsOfBenefit map
 * holds the quantities that getQty reads.
 */
public abstract class EvaluationHelper {
    Map<Item,Double> itemsOfBenefit

    abstract boolean inBenefit(Item item )
    abstract double evaluate(Item item)
    abstract double obtainXpToUse(Item item)

    double getItemsOfBenefit(Item item) {
        // The lookup relies on Item equality and hashing, since items are the map keys.
        return itemsOfBenefit[item]
    }
}
