/*
 * Describes one redeem option for a benefit: its benefit kind, required points, value, unit and
 * card details, exported by toMap as a string map. Static strings hold the benefit-kind and unit
 * keywords.
 */
package engine.benefit

import groovy.transform.ToString

/**
 * Keeps the apply flag out of the generated toString text; static keywords are never included.
 */
@ToString(excludes = "apply")
class RedeemOption implements Serializable {
    static String BENEFIT_TO_APPLY_PERCENTAGE = "percentageDiscount"
    static String BENEFIT_TO_APPLY_NEW_PRICE = "newPrices"
    static String BENEFIT_TO_APPLY_FIXED = "fixedDiscount"
    static String APPLY_TO_ALL = "na"
    static String APPLY_QTY = "qty"
    static String APPLY_MAGNITUDE = "magnitude"
    static String CARD_TYPE = "cardType"
    static String CARD_POINTS = "cardPoints"


    String benefitToApply
    String forEachUnit = APPLY_QTY
    Double requiredPoints
    Double applyValue
    String order
    boolean apply = true
    String cardType
    Double cardPoints

    /**
     * The LinkedHashMap keeps the keys in the order they are put, from id through cardPoints.
     */
    Map<String, String> toMap() {
        Map<String, String> rOption = new LinkedHashMap<>()
        rOption.put("id", order)
        rOption.put("benefitType", benefitToApply)
        rOption.put("value", applyValue.toString())
        rOption.put("unit", forEachUnit)
        rOption.put("requiredPoints", requiredPoints.toString())
        rOption.put("cardType", cardType.toString())
        rOption.put("cardPoints", cardPoints.toString())
        return rOption
    }
}
