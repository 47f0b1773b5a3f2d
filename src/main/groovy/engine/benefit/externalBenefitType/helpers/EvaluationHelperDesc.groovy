package engine.benefit.externalBenefitType.helpers

import catalog.Item

import engine.benefit.ExternalBenefit
import engine.benefit.externalBenefitType.ExternalBenefitType

/**
 * Spreads the external benefit's amount over its items in proportion to their price. Items are
 * those whose sequence is in the catalog benefit's seqItems, or every item when it is empty.
 */
public class EvaluationHelperDesc extends EvaluationHelper {
    ExternalBenefit externalBenefit
    ExternalBenefitType externalBenefitType
    double amount
    double xpriceSum = 0
    double xpriceAcum = 0
    double appliedAcum = 0

    EvaluationHelperDesc(Collection<Item> items, ExternalBenefit externalBenefit, ExternalBenefitType externalBenefitType) {
        this.externalBenefit = externalBenefit
        this.externalBenefitType = externalBenefitType
        this.amount = externalBenefitType.benefit.amount
        Map<Integer, Integer> seqItems = externalBenefitType.benefit.seqItems
        itemsOfBenefit = [:]
        items.each { Item item ->
            if (!seqItems || seqItems.containsKey(item.sequence)) {
                itemsOfBenefit[item] = (seqItems && seqItems[item.sequence] != null) ? seqItems[item.sequence].doubleValue() : item.qty
            }
        }
        xpriceSum = itemsOfBenefit.keySet().sum(0d) { Item it -> obtainXpToUse(it) }
    }

    @Override
    boolean inBenefit(Item item) {
        return itemsOfBenefit.containsKey(item)
    }

    @Override
    double evaluate(Item item) {
        if (xpriceSum == 0) return 0
        double xp = obtainXpToUse(item)
        // Cumulative rounding so the parts add up to the amount.
        double value = cache.Configuration.roundDecimal(amount * (xpriceAcum + xp) / xpriceSum) - appliedAcum
        xpriceAcum += xp
        appliedAcum += value
        return value
    }

    @Override
    double obtainXpToUse(Item item) {
        return item.qty ? item.xprice * (itemsOfBenefit[item] ?: item.qty) / item.qty : item.xprice
    }
}
