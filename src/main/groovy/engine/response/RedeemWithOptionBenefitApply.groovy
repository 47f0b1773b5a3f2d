/*
 * Extends BenefitApply with the selected redeem option and its points, price-factor and
 * nominal-discount figures.
 */
package engine.response

class RedeemWithOptionBenefitApply extends BenefitApply {
    String redeemSelectedOption = ""
    double redeemPointsPriceFactor = 0
    double redeemItemPoints = 0
    double redeemCardItemPoints = 0
    double redeemNominalDiscount = 0
    double percentagePoints = 0.0

    double usePoints
    double valueInPoints

    // falls back to 1 when no percentage has been set
    double getPercentage() {
        // Groovy truth treats 0.0 as false, so an explicitly set zero also returns 1.
        return percentagePoints ?: 1
    }
}
