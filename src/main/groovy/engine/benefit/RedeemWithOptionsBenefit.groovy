/*
 * Lets the customer redeem points for one of several options: a percentage discount, a new price
 * or a fixed discount, per unit or per magnitude. Applies are RedeemWithOptionBenefitApply; while
 * no option is selected the response lists the options that apply.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply
import engine.response.RedeemWithOptionBenefitApply

import java.util.logging.Logger

/**
 * Builds one zero-valued apply per benefit-set item in process; the selected option recorded on
 * each apply later decides which extra arguments addAdditionalArgsToBenefitApply writes.
 */
class RedeemWithOptionsBenefit extends MonetaryBenefitBase {

    static final String BENEFIT_TYPE = "RedeemWithOptionsBenefit"

    /** Keys of the additional data of each apply */
    static String _SELECTED_OPTION = "selectedOption"
    static String _BENEFIT_TYPE = "benefitTypeOption"
    static String _BENEFIT_UNIT = "benefitUnitOption"
    static String _USED_POINTS = "usedPoints"
    static String _VALUE_POINTS = "valuePoints"
    static String PRICE_IN_POINTS = "priceInPoints"
    static String _NOMINAL_DISCOUNT = "nominalDiscount"
    static String _CARD_USED_POINTS = "cardUsedPoints"
    static String _CARD_TYPE = "cardType"

    /** Options by order */
    Map<String, RedeemOption> redeemOptions = [:]

    private static final transient Logger log = Logger.getLogger(RedeemWithOptionsBenefit.class.getName())

    RedeemWithOptionsBenefit() {
        this.benefitType = BENEFIT_TYPE
    }

    /**
     * Options are keyed by their order, which is the same string selectedOption looks up; adding a
     * second option with the same order replaces the first.
     */
    void addRedeemOption(RedeemOption option) {
        redeemOptions[option.order] = option
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        List<BenefitApply> res = []
        Collection<Item> items = getBenefitSet(ticket)
        // A null or empty benefit set returns an empty list without creating a group.
        if (!items) return res
        // One random group per call ties together all applies made from this ticket, so every item
        // of this pass shares it and a later pass gets a new one.
        String group = UUID.randomUUID().toString()
        for (Item item in items) {
            RedeemWithOptionBenefitApply ba = new RedeemWithOptionBenefitApply()
            ba.group = group
            ba.seq = item.sequence
            ba.seqOriginal = item.seqOriginal
            ba.qty = item.qty
            ba.magnitude = item.magnitude
            ba.xprice = xpriceOf(item)
            // This method leaves every apply at zero value; the partial accumulated limits are
            // still checked for each apply.
            ba.value = 0
            ba.benefit = this
            checkPartialAccumulatedLimits(ba, ticket)
            res << ba
        }
        return res
    }

    /**
     * Option selected for the apply, or null while none is selected.
     */
    RedeemOption selectedOption(BenefitApply benefitApply) {
        // Applies of any other type count as having no option, so no redeem arguments are added
        // for them.
        if (!(benefitApply instanceof RedeemWithOptionBenefitApply)) return null
        String selected = ((RedeemWithOptionBenefitApply) benefitApply).redeemSelectedOption
        // A null or empty selection, or an order not among redeemOptions, also yields null.
        return selected ? redeemOptions[selected] : null
    }

    @Override
    void addAdditionalArgsToBenefitApply(BenefitApply benefitApply, Map<String, String> args) {
        RedeemOption option = selectedOption(benefitApply)
        if (option == null) return
        // selectedOption returns non-null only for RedeemWithOptionBenefitApply, so this
        // assignment holds that type.
        RedeemWithOptionBenefitApply redeemApply = benefitApply
        args[_SELECTED_OPTION] = option.order
        args[_BENEFIT_TYPE] = option.benefitToApply
        args[_BENEFIT_UNIT] = option.forEachUnit
        args[_USED_POINTS] = Configuration.formatPoints(redeemApply.redeemItemPoints)
        args[_VALUE_POINTS] = Configuration.format(redeemApply.value)
        args[PRICE_IN_POINTS] = Configuration.format(redeemApply.redeemPointsPriceFactor)
        args[_NOMINAL_DISCOUNT] = Configuration.format(redeemApply.redeemNominalDiscount)
        args[_CARD_USED_POINTS] = Configuration.formatPoints(redeemApply.redeemCardItemPoints)
        if (option.cardType != null) args[_CARD_TYPE] = option.cardType
        // The option's benefitToApply names one more key, whose value is applyValue as text, or
        // null when applyValue is null.
        args[option.benefitToApply] = option.applyValue?.toString()
    }

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map ret = super.responseArgs(index, benefitAppliedElements)
        if (type != null) ret['type'] = type
        return ret
    }
}
