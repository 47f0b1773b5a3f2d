/*
 * Holds one partial-payment discount whose settings are copied from a PaymentPlanBenefit and whose
 * amounts accumulate across every apply made for it. createNewApply adds each item/payment split
 * to running totals and returns a new BenefitApply that points back at this benefit, with the
 * item-minus-payment difference as its value. responseArgs later turns these totals and the copied
 * plan settings into a string map, formatting money through Configuration.format.
 */
package com.norvimex.promo.engine.partialPayment.hardcoded.promotion

import cache.Configuration

import catalog.Item
import catalog.Payment

import engine.benefit.BenefitBase
import engine.benefit.PaymentPlanBenefit
import engine.response.BenefitApply

class PartialPaymentsGSBenefit extends BenefitBase {

    static final String TENDER_DISCOUNT_BENEFIT = "TenderDiscountBenefit"
    String percenttype
    String percent
    Set<String> installments
    double limit
    Set<String> planId, prefixes, tender, pockets
    /**
     * Gathers the tender sequences of the creating payment and of every later apply; as a set,
     * repeated sequences collapse into one entry.
     */
    Set<String> tenderSeq = new HashSet<>()
    String promotionCode
    /**
     * These running totals start at zero and change only in createNewApply.
     */
    double benefitedAmount = 0
    double baseAmount = 0
    double paymentAmount = 0
    double itemAmount = 0
    double amount = 0

    PartialPaymentsGSBenefit(String promotionCode, PaymentPlanBenefit benefit, Payment payment, String customBenefitCode) {
        // A null or empty custom code falls back to TenderDiscountBenefit.
        benefitType = customBenefitCode ?: TENDER_DISCOUNT_BENEFIT
        this.percenttype = benefit.getPercenttype()
        this.percent = benefit.getPercent()
        this.type = benefit.getType()
        this.displayMessage = benefit.getDisplayMessage()
        installments = benefit.getInstallments()
        limit = benefit.getLimitAmount()
        this.TLOGMessage = benefit.getTLOGMessage()
        planId = benefit.getPaymentPlanIds()
        prefixes = benefit.getPrefixes()
        tender = benefit.getTenders()
        this.applicationMethod = benefit.getApplicationMethod()
        this.printerMessage = benefit.getPrinterMessage()
        this.account = benefit.getAccount()
        this.tenderSeq.add(payment.getSequence()?.toString())
        this.pockets = benefit.getPockets()
        this.promotionCode = promotionCode
    }

    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map result = super.responseArgs(index, benefitAppliedElements)
        result["baseAmount"] = Configuration.format(baseAmount)
        result["percent"] = percent
        result["tender"] = tender?.join(",") ?: ""
        if (type)
            result["type"] = type
        result["paymentAmount"] = Configuration.format(paymentAmount)
        result["tenderseq"] = tenderSeq?.join(",") ?: ""
        result["planId"] = planId?.join(",") ?: ""
        // benefitedAmount is summed as item minus payment, so its sign follows the caller's
        // values; only the magnitude is reported.
        result["benefitedamount"] = Configuration.format(Math.abs(benefitedAmount))
        result["itemamount"] = Configuration.format(itemAmount)
        result["amount"] = Configuration.format(amount)
        if (percenttype)
            result["percenttype"] = percenttype
        if (name)
            result["name"] = name
        if (installments)
            result["installments"] = installments.join(",")
        // The int cast truncates, so a limit of 0.5 is left out while 1.5 is written as "1.5".
        if ((int)limit != 0)
            result["limit"] = "" + limit
        if (prefixes)
            result["prefixes"] = prefixes?.join(",") ?: ""
        if (pockets)
            result["pockets"] = pockets?.join(",") ?: ""
        result["promotionId"] = promotionCode
        result
    }

    /**
     * Each call adds to the totals; for example, valueItemToPay 100 and valuePaymentToPay 80 add
     * 20 to benefitedAmount, 100 to baseAmount, paymentAmount and itemAmount, and 80 to amount.
     */
    BenefitApply createNewApply(Payment payment, BenefitApply benefitApply, double valueItemToPay, double valuePaymentToPay, Item item) {
        tenderSeq.add(benefitApply.tenderseq?.toString())
        benefitedAmount += (valueItemToPay - valuePaymentToPay)
        baseAmount += valueItemToPay
        paymentAmount += valueItemToPay
        itemAmount += valueItemToPay
        amount += valuePaymentToPay
        newBenefitApplyForPartialPaymentGSPromotion(benefitApply, valueItemToPay, valuePaymentToPay, item)
    }

    /**
     * Copies group, sequences, quantity, magnitude and tender sequence from the source apply, but
     * takes xprice from the item and sets this object as the benefit, so response building later
     * reads the shared totals.
     */
    private BenefitApply newBenefitApplyForPartialPaymentGSPromotion(BenefitApply benefitApply, double valueItemToPay, double valuePaymentToPay, Item item) {
        BenefitApply partialBenefitApply = new BenefitApply()
        partialBenefitApply.setGroup(benefitApply.getGroup())
        partialBenefitApply.setSeq(benefitApply.getSeq())
        partialBenefitApply.setSeqOriginal(benefitApply.getSeqOriginal())
        partialBenefitApply.setQty(benefitApply.getQty())
        partialBenefitApply.setMagnitude(benefitApply.getMagnitude())
        partialBenefitApply.setXprice(item.getXprice())
        partialBenefitApply.setBenefit(this)
        partialBenefitApply.setValue(valueItemToPay - valuePaymentToPay)
        partialBenefitApply.setTenderseq(benefitApply.getTenderseq())
        partialBenefitApply
    }

    @Override
    boolean isMonetary() { return true }

    @Override
    void addAdditionalArgsToBenefitApply(BenefitApply benefitApply, Map<String, String> args) {
        super.addAdditionalArgsToBenefitApply(benefitApply, args)
        // Replaces any value the parent wrote with the absolute apply value, formatted.
        args["value"] = Configuration.format(Math.abs(benefitApply.value))
        args["tenderseq"] = benefitApply.getTenderseq()?.toString()
    }

}
