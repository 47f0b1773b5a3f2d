/*
 * Captures one applied benefit of a promotion so it can be stored with a transaction. The
 * constructor copies the promotion and benefit fields and builds additionalData from the caller's
 * arguments and the benefit. It then lets those arguments override quantity, points and amount,
 * and wraps each BenefitApply through createNewBenefitApply in input order.
 */
package transactions.model

import engine.benefit.BenefitBase
import engine.benefit.RedeemWithOptionsBenefit
import engine.response.BenefitApply
import engine.response.PromotionApply

class TransactionBenefit implements Serializable {
    private static final String FLDTOTALPOINTS = 'totalpoints'
    private static final String FLDQTY = 'qty'
    private static final String FLDAMOUNT = 'amount'

    String promotionNro
    String promotionName
    String promotionCode
    String benefitType
    String benefitNro
    double qty
    String type = ''
    boolean hasLimit

    Map<String, String> additionalData = [:]
    List<TransactionBenefitApply> transactionBenefitApplies = []
    List<TransactionTicket> transactionComboParticipants = []

    TransactionBenefit() {}

    TransactionBenefit(PromotionApply apply, BenefitBase benefit, List<BenefitApply> applies, Map<String, String> bArgs) {
        this.promotionNro = apply.promotionBase.nro
        this.promotionName = apply.promotionBase.name
        this.promotionCode = apply.promotionBase.code
        this.benefitType = benefit.benefitType
        this.benefitNro = benefit.benefitNumber
        // A null or zero benefit quantity gives 0; a 'qty' argument later replaces it, so '3'
        // gives 3.0.
        this.qty = benefit.qty ? benefit.qty.toDouble() : 0
        this.additionalData.putAll(bArgs)
        this.type = benefit.type
        this.hasLimit = benefit.hasLimit
        benefit.addAdditionalData(applies, this.additionalData)
        if(bArgs.containsKey(FLDQTY)){
            this.qty = bArgs.get(FLDQTY).toDouble()
        }
        // These overrides run after addAdditionalData, so the caller's points and amount are what
        // remain; amount is restored only while its key is still present.
        if(bArgs.containsKey(FLDTOTALPOINTS)) {
            this.additionalData?.put(FLDTOTALPOINTS, bArgs.get(FLDTOTALPOINTS))
        }
        if(bArgs.containsKey(FLDAMOUNT) && this.additionalData?.containsKey(FLDAMOUNT)){
            this.additionalData?.put(FLDAMOUNT, bArgs.get(FLDAMOUNT))
        }
        applies.each { this.transactionBenefitApplies.add(createNewBenefitApply(it)) }
    }

    TransactionBenefitApply createNewBenefitApply(BenefitApply benefitApply){
        // Only redeem-with-options benefits get the specialized apply; every other benefit type
        // gets the plain one.
        if(RedeemWithOptionsBenefit.BENEFIT_TYPE == benefitApply.benefit?.benefitType ){
          return  new TransactionBenefitRedeemWithOptionApply(benefitApply)
        }else{
            return new TransactionBenefitApply(benefitApply)
        }
    }
}
