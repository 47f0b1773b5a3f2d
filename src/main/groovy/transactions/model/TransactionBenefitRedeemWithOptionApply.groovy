/*
 * Extends the benefit-apply record with details of a redeem-with-options benefit. The base
 * constructor copies the common figures first. The benefit then fills a map of extra arguments for
 * this apply, and each option field is read from that map by key. Text fields fall back to '-',
 * and numeric fields are parsed from text with a fallback of '0'.
 */
package transactions.model

import engine.benefit.RedeemOption
import engine.benefit.RedeemWithOptionsBenefit
import engine.response.BenefitApply
import groovy.transform.CompileStatic

@CompileStatic
class TransactionBenefitRedeemWithOptionApply extends TransactionBenefitApply {
    String selectedOption
    String benefitTypeOption
    String benefitUnitOption
    double changePoints
    double valuePoints
    double priceInPoints
    double nominalDiscount
    double cardPoints
    String cardType
    Double benefitValueOption = 0.0d

    TransactionBenefitRedeemWithOptionApply(BenefitApply apply) {
        super(apply)
        // The benefit writes its option-specific values into this map for this apply, and every
        // field set below reads from it.
        LinkedHashMap additionalData = [:]
        apply.benefit.addAdditionalArgsToBenefitApply(apply, additionalData)
        // Groovy's Elvis operator treats both a missing entry and an empty string as false, so
        // either case stores '-'.
        selectedOption = additionalData.get(RedeemWithOptionsBenefit._SELECTED_OPTION) ?: '-'
        benefitTypeOption = additionalData.get(RedeemWithOptionsBenefit._BENEFIT_TYPE) ?: '-'
        benefitUnitOption = additionalData.get(RedeemWithOptionsBenefit._BENEFIT_UNIT) ?: '-'
        // A missing or empty entry becomes '0' and parses to 0.0. A present value that is not
        // numeric text makes Double.valueOf throw NumberFormatException, which aborts
        // construction.
        changePoints = Double.valueOf((String) (additionalData.get(RedeemWithOptionsBenefit._USED_POINTS) ?: '0'))
        valuePoints = Double.valueOf((String) (additionalData.get(RedeemWithOptionsBenefit._VALUE_POINTS) ?: '0'))
        priceInPoints = Double.valueOf((String) (additionalData.get(RedeemWithOptionsBenefit.PRICE_IN_POINTS) ?: '0'))
        nominalDiscount = Double.valueOf((String) (additionalData.get(RedeemWithOptionsBenefit._NOMINAL_DISCOUNT) ?: '0'))
        cardPoints = Double.valueOf((String) (additionalData.get(RedeemWithOptionsBenefit._CARD_USED_POINTS) ?: '0'))
        cardType = additionalData.get(RedeemWithOptionsBenefit._CARD_TYPE) ?: '-'

        // Only the first key found sets the option value, checked in the order percentage, new
        // price, fixed. If the map holds both a percentage and a fixed entry, the percentage wins.
        // With none of the three present, the value stays 0.0.
        if(additionalData.containsKey(RedeemOption.BENEFIT_TO_APPLY_PERCENTAGE)) {
            benefitValueOption = Double.valueOf((String) additionalData.get(RedeemOption.BENEFIT_TO_APPLY_PERCENTAGE))
        } else if(additionalData.containsKey(RedeemOption.BENEFIT_TO_APPLY_NEW_PRICE)) {
            benefitValueOption = Double.valueOf((String) additionalData.get(RedeemOption.BENEFIT_TO_APPLY_NEW_PRICE))
        } else if(additionalData.containsKey(RedeemOption.BENEFIT_TO_APPLY_FIXED)) {
            benefitValueOption = Double.valueOf((String) additionalData.get(RedeemOption.BENEFIT_TO_APPLY_FIXED))
        }
    }
}
