package engine.benefit.externalBenefitType.helpers

import cache.Configuration

import catalog.Item

import engine.benefit.ExternalBenefit
import engine.benefit.externalBenefitType.ExternalBenefitType

/**
 * Applies the external benefit's amount as a percentage of each item's price. Items are those
 * whose sequence is in the catalog benefit's seqItems, or every item when it is empty.
 */
public class EvaluationHelperPorc extends EvaluationHelper {
    ExternalBenefit externalBenefit
    ExternalBenefitType externalBenefitType
    double percent

    EvaluationHelperPorc(Collection<Item> items, ExternalBenefit externalBenefit, ExternalBenefitType externalBenefitType) {
        this.externalBenefit = externalBenefit
        this.externalBenefitType = externalBenefitType
        this.percent = externalBenefitType.benefit.amount
        Map<Integer, Integer> seqItems = externalBenefitType.benefit.seqItems
        itemsOfBenefit = [:]
        items.each { Item item ->
            if (!seqItems || seqItems.containsKey(item.sequence)) {
                itemsOfBenefit[item] = (seqItems && seqItems[item.sequence] != null) ? seqItems[item.sequence].doubleValue() : item.qty
            }
        }
    }

    @Override
    boolean inBenefit(Item item) {
        return itemsOfBenefit.containsKey(item)
    }

    @Override
    double evaluate(Item item) {
        return Configuration.roundDecimal(obtainXpToUse(item) * percent / 100)
    }

    @Override
    double obtainXpToUse(Item item) {
        return item.qty ? item.xprice * (itemsOfBenefit[item] ?: item.qty) / item.qty : item.xprice
    }
}
