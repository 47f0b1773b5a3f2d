/*
 * Splits each payment on a ticket across the payment-plan benefits granted by earlier stacked
 * promotions, producing one benefit apply per payment and item pair. evaluate gathers those plan
 * applies through getPlans, rebuilds the ticket and walks the payments in sequence order.
 * processPayment handles one payment and takes its plans from the highest percentage down. Across
 * all payments it shares two running maps: the item amount already covered per item seq and the
 * payment amount already charged per benefit. The protected hooks let subclasses change the
 * benefit type, the remaining-amount arithmetic and the benefit code.
 */
package com.norvimex.promo.engine.partialPayment.hardcoded.promotion

import catalog.Item
import catalog.Payment
import catalog.Ticket

import engine.benefit.BenefitBase
import engine.benefit.PaymentPlanBenefit
import engine.promotion.HarcodedPromotion
import engine.promotion.PromotionBase
import engine.promotion.PromotionConditionBase
import engine.promotion.Suggestion
import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply

import maps.MapBase

import cyteNex.CyteNexManager

class PartialPaymentsGSPromotion extends HarcodedPromotion{

    public static final String PAYMENT_PLAN_BENEFIT = "PaymentPlanBenefit"

    String tenderMethodPropertyKey

    PartialPaymentsGSPromotion(Map<String, String> args, String name, String nro) {
        super(args)
        this.tenderMethodPropertyKey=args.get("tenderMethodPropertyKey")
        this.name = name
        this.nro = nro
        // Groovy truth means a null or empty nro both fall back to "promotion-" plus the name.
        if(!this.nro) this.nro = "promotion-" + name
    }

    @Override
    PromotionApply evaluate(final OptionalApply apply, final MapBase map) {
        // getPlans fills this map so each plan apply can later be traced back to the promotion
        // that granted it.
        LinkedHashMap<BenefitApply, PromotionBase> promos = [:]
        List<BenefitApply> plans = getPlans(apply, promos)

        Ticket ticket = apply.getTicket().cloneTicket()
        for(PromotionConditionBase promotionConditionBase : map.getConditionBases()){
            ticket=promotionConditionBase.updateTicket(ticket, this)
        }

        ticket.setForceParticipants(apply.getTicket().getForceParticipants())
        ticket.setMapVersion(apply.getTicket().getMapVersion())

        // Payments are handled in sequence order because earlier payments use up item amounts and
        // benefit limits first.
        List<Payment> payments = ticket.getPayments().values().sort({ it.getSequence() })

        PromotionApply result = new PromotionApply()
        result.setPromotionBase(this)

        //filtro per data
        Boolean excluded = CyteNexManager.getInstance().promotionNameInExclusionDate(ticket, result.getPromotionBase().getName())
        // On an excluded date the result carries this promotion but no applied elements.
        if(excluded){
            return result
        }

        // These maps persist across every payment, so later payments see what earlier ones already
        // covered.
        LinkedHashMap<Integer, Double> paidForItem = [:]
        LinkedHashMap<BenefitBase, Double> paidForBenefit = [:]
        List<BenefitApply> newApplies = []

        PartialPaymentBenefitsMapper mapper = new PartialPaymentBenefitsMapper()

        payments.each( { Payment payment ->
            newApplies += processPayment(promos, payment, plans, ticket, paidForBenefit, paidForItem, mapper)
        })

        // Applies are produced payment by payment, so they are re-sorted by seqOriginal.
        newApplies.sort({ it.seqOriginal })

        result.setPromotionBase(this)
        result.setBenefitAppliedElements(newApplies)

        return result
    }

    //override to customise the benefit code handed to the mapper
    protected String customBenefitCode(){
    }

    List<BenefitApply> processPayment(final HashMap<BenefitApply, PromotionBase> promos, final Payment payment, final List<BenefitApply> plans, final Ticket ticket, final Map<BenefitBase, Double> paidForBenefit, final Map<Integer, Double> paidForItem, final PartialPaymentBenefitsMapper mapper){
        List<BenefitApply> result = []

        // This counts item value charged to the current payment only and is compared against pia.
        Double paidForPayment = 0

        List<BenefitApply> myPlans = getPlansForPayment(plans, payment)

        Double pia = getEffectivePaymentItemAmount(payment.itemamount, myPlans, ticket)

        // The mapper is configured once per payment, before any benefit is created from it; by
        // default the code is null because customBenefitCode has an empty body.
        mapper.setAttributes(payment, myPlans, customBenefitCode())

        myPlans.each( { BenefitApply benefitApply ->

            PaymentPlanBenefit benefit = benefitApply.benefit as PaymentPlanBenefit

            // This is the part of the benefit's limit not yet used on earlier items or payments,
            // rounded to 5 decimals.
            Double maxAmount = (benefit.getLimitAmount() - paidForBenefit.get(benefitApply.benefit, 0d)).round(5)

            Double percent = benefit.percentNumber / 100
            // A limit of zero or less means the plan is uncapped.
            boolean hasLimitAmount = !(benefit.limitAmount <= 0)

            if(!hasLimitAmount || maxAmount > 0){

                Item item = ticket.items[benefitApply.seq]
                if(item.discountable == "true"){
                    double valueItem = item.xprice

                    // For example, an item priced 200 with 50 already covered and 120 of pia left
                    // gives min(150, 120) = 120.
                    Double valueItemToPay = Math.min(valueItem - paidForItem.get(benefitApply.seq, 0d), remainingToBePaid(pia, paidForPayment, payment, percent))

                    if (hasLimitAmount){
                        // paidForBenefit tracks the amount after the percentage, so the limit is
                        // scaled back up to item value; a limit of 100 at 20% caps the item share
                        // at 125, which charges 100.
                        valueItemToPay = Math.min(valueItemToPay, maxAmount / (1 - percent))
                    }

                    double valuePaymentToPay = (valueItemToPay * (1 - percent))

                    // Rounding stops tiny floating leftovers from creating zero-value applies.
                    if(valueItemToPay.round(5) > 0){
                        paidForBenefit.putIfAbsent(benefitApply.benefit, 0d)
                        paidForBenefit[benefitApply.benefit] += valuePaymentToPay

                        paidForItem.putIfAbsent(benefitApply.seq, 0d)
                        paidForItem[benefitApply.seq] += valueItemToPay

                        // In the base class this adds the item share unchanged; subclasses can
                        // convert it.
                        paidForPayment += remainingToBePaidInv(valueItemToPay, payment.getItemamount(), percent)

                        final PromotionBase promo = promos.get(benefitApply)
                        // A plan whose granting promotion is unknown gets an empty promotion id.
                        String promotionId = promo?.getName() ?: ""

                        PartialPaymentsGSBenefit newBenefit = mapper.createBenefit(promotionId, benefitApply)

                        // This writes the payment sequence onto the shared plan apply itself, not
                        // onto a copy.
                        benefitApply.setTenderseq(payment.getSequence()?.toInteger())

                        return result << newBenefit.createNewApply(payment, benefitApply, valueItemToPay, valuePaymentToPay, item)
                    }
                }
            }
        })
        return result
    }

    /**
     * Hook for subclasses; the base version ignores payment and percent.
     */
    protected double remainingToBePaid(double pia, double paidForPayment, Payment payment, double percent) {
        return pia - paidForPayment
    }

    protected double remainingToBePaidInv(double paidForItem, double originalPaymentItemAmount, double percent) {
        return paidForItem
    }

    // without a positive item amount, the discountable prices of the planned items are summed
    protected double getEffectivePaymentItemAmount(double itemAmount, List<BenefitApply> myPlans, Ticket ticket) {
        // With no matching plans the sum is the 0d seed; non-discountable or missing items add 0.
        return itemAmount <= 0 ?
                myPlans.sum(0d, { BenefitApply benefitApply ->
                    ticket.items[benefitApply.seq]?.discountable == "true" ? ticket.items[benefitApply.seq].xprice as Double : 0
                }) as Double :
                itemAmount
    }

    // matching plans, highest percentage first
    List<BenefitApply> getPlansForPayment(final List<BenefitApply> plans, final Payment payment){
        // The negated percentage makes the sort descending, so larger discounts use up the payment
        // first.
        return plans.grep( { BenefitApply ba -> (ba.benefit as PaymentPlanBenefit).matches(payment) })
                    .sort( { -(it.benefit as PaymentPlanBenefit).getPercentNumber() })
    }

    List<BenefitApply> getPlans(final OptionalApply apply, final HashMap<BenefitApply, PromotionBase> promos){

        // Each stack step holds a list of promotion applies, which are flattened into one list
        // here.
        List<PromotionApply> applies = apply.stackStepPromotionApplies
            .collectMany({ it })

        // Only applies whose benefit type matches involvedBenefitType are kept, and each kept one
        // is recorded in promos as it is found.
        return applies.collectMany({ PromotionApply promotionApply ->
            return  promotionApply.benefitAppliedElements.grep({ BenefitApply benefitApply ->
                        if(benefitApply.benefit.getBenefitType() == involvedBenefitType()){
                            promos.put(benefitApply, promotionApply.promotionBase)
                            return benefitApply
                        } else {
                                return null
                        }
                    })
            })
    }

    /**
     * Subclasses can override this to collect a different benefit type.
     */
    protected String involvedBenefitType(){
        return PAYMENT_PLAN_BENEFIT
    }

    @Override
    Suggestion getSuggestion(Ticket ticket) {
        // This promotion offers no suggestion.
        return null
    }
}
