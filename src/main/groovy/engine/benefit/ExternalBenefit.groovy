/*
 * Models a benefit resolved by an external evaluator. The copy constructor joins an existing
 * ExternalBenefit's messages and account data with a catalog Benefit's sequence, id and kind.
 * process collects the candidate items and runs the evaluator of every ticket benefit whose type
 * matches this one. It then stamps a fresh benefit group on the ticket and updates customer
 * balances from the results. responseArgs reports the stored discount as an amount or a
 * percentage, depending on the catalog kind.
 */
package engine.benefit

import cache.Configuration

import catalog.Benefit
import catalog.Ticket

import engine.response.BenefitApply

import groovy.util.logging.Log

import helpers.ExceptionHelper

@Log
class ExternalBenefit extends MonetaryBenefitBase {

    double discountExternalBenefit
    Integer seq
    String id
    String externalBenefitType


    ExternalBenefit() {
        super()
        this.benefitType = "ExternalBenefit"
    }

    /**
     * Discount always starts at 0 here; the catalog Benefit supplies seq, id and
     * externalBenefitType.
     */
    ExternalBenefit(ExternalBenefit benefit, Benefit benefitCatalog) {
        super()
        this.benefitType = "ExternalBenefit"
        this.TLOGMessage = benefit.TLOGMessage
        this.account = benefit.account
        this.applicationMethod = benefit.applicationMethod
        this.displayMessage = benefit.displayMessage
        this.printerMessage = benefit.printerMessage
        this.additionalAttributes = benefit.additionalAttributes
        this.type = benefit.type
        this.benefitNumber = benefit.benefitNumber
        seq = benefitCatalog.sequence
        id = benefitCatalog.id
        externalBenefitType = benefitCatalog.benefitType
        discountExternalBenefit = 0
    }

    Map responseArgs(Integer index, List<BenefitApply> benefitApplyList) {
        Map ret = super.responseArgs(index, benefitApplyList)
        // A kind of "desc" in any case reports discountAmount; every other kind reports
        // discountPercentage.
        if (externalBenefitType.equalsIgnoreCase("desc"))
            ret['discountAmount'] = Configuration.format(discountExternalBenefit)
        else
            ret['discountPercentage'] = Configuration.format(discountExternalBenefit)
        ret['type'] = type
        ret['seq'] = seq.toString()
        ret['id'] = id
        return ret
    }

    List<BenefitApply> process(Ticket ticket) {
        Collection items = this.getBenefitSet(ticket)
        List ret = []
        try {
            // Matching is a case-insensitive compare of type, so any number of ticket benefits can
            // contribute applies.
            ticket.benefits.each { Map.Entry<Integer, Benefit> entry ->
                if (entry.value.type.equalsIgnoreCase(this.type)) {
                    // List + list builds a new list each time rather than changing ret in place.
                    ret = ret + entry.value.externalBenefitType.evaluate(items, this)
                }
            }
            // A new random group id is set even when no ticket benefit matched.
            ticket.benefitGroup = UUID.randomUUID().toString()

        } catch (Exception ex) {

            log.severe("${this.getClass().getName()}.process:${ex.message}-${ticket.toString()}")
            log.severe(ExceptionHelper.stacktrace(ex))
            // Balances below are only updated when evaluation finished without throwing.
            throw ex
        }
        for (BenefitApply ba in ret) {
            updateTicketCustomerBalances(ba, ticket)
        }

        return ret
    }
}
