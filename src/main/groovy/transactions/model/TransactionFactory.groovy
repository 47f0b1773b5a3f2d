/*
 * Builds Transaction records of different kinds from a Ticket. Each record gets a type string and,
 * for most kinds, a status and a TransactionTicket snapshot. The sale and return builders also
 * turn the promotion engine's results for the ticket's chosen option into TransactionBenefit
 * entries. The sale builder further records condition participants and attaches ticket prices from
 * PriceListManager. All methods are static, hold no state of their own and change only the
 * Transaction they create or are given.
 */
package transactions.model

import catalog.Ticket

import engine.benefit.BenefitBase
import engine.promotion.ModularPromotion
import engine.promotion.PromotionBase
import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply

import cache.Configuration
import prices.PriceListManager

import groovy.lang.Singleton

@Singleton
class TransactionFactory {

    /**
     * ticket.chosenOption picks which entry of optionalApplies is used; the other options are
     * ignored.
     */
    static Transaction makeTransactionFinish(Ticket ticket, List<OptionalApply> optionalApplies) {
        Transaction transaction = new Transaction(ticket, "SALE")
        transaction.transactionTicket = TransactionTicket.newFromFullTicket(ticket)
        // When there are no options, the sale still carries a full ticket snapshot and prices, but
        // it has no benefits and no participants.
        if (optionalApplies && optionalApplies.size() > 0) {
            // A null entry at the chosen index reaches addBenefits as null, and addBenefits
            // returns at once for null.
            addBenefits(transaction, optionalApplies[ticket.chosenOption]?.getPromotionApplies(), ticket)
            optionalApplies[ticket.chosenOption]?.getPromotionApplies()?.each { pa ->
                if (hasCombo(pa.promotionBase)) {
                    addConditionParticipantsNotInCombo(transaction, pa, ticket)
                    addConditionComboParticipants(transaction, pa)
                } else {
                    addConditionParticipants(transaction, pa)
                }
            }
        }
        // Prices are attached whether or not any promotion applied.
        transaction.setPrices(PriceListManager.getInstance().getTicketPrices(ticket))
        return transaction
    }

    static Transaction makeTransactionCommit(Ticket ticket) {
        Transaction transaction = new Transaction(ticket, "COMMIT")
        transaction.setTransactionStatus(TransactionStatus.COMMIT.toString())
        return transaction
    }

    /**
     * The loyalty builders differ only in their type string and status. Activation and validation
     * are COMMIT, assign and transfer are PENDING, and void is COMMIT_PENDING; each snapshots the
     * ticket through newForLoyalty.
     */
    static Transaction makeTransactionLoyaltyActivation(Ticket ticket) {
        Transaction transaction = new Transaction(ticket, "LOYALTY_ACTIVATION")
        transaction.setTransactionStatus(TransactionStatus.COMMIT.toString())
        transaction.transactionTicket = TransactionTicket.newForLoyalty(ticket)
        return transaction
    }

    static Transaction makeTransactionLoyaltyAssign(Ticket ticket) {
        Transaction transaction = new Transaction(ticket, "LOYALTY_ASSIGN")
        transaction.setTransactionStatus(TransactionStatus.PENDING.toString())
        transaction.transactionTicket = TransactionTicket.newForLoyalty(ticket)
        return transaction
    }

    static Transaction makeTransactionLoyaltyTransfer(Ticket ticket) {
        Transaction transaction = new Transaction(ticket, "LOYALTY_TRANSFER")
        transaction.setTransactionStatus(TransactionStatus.PENDING.toString())
        transaction.transactionTicket = TransactionTicket.newForLoyalty(ticket)
        return transaction
    }

    static Transaction makeTransactionLoyaltyValidation(Ticket ticket) {
        Transaction transaction = new Transaction(ticket, "LOYALTY_VALIDATION")
        transaction.setTransactionStatus(TransactionStatus.COMMIT.toString())
        transaction.transactionTicket = TransactionTicket.newForLoyalty(ticket)
        return transaction
    }

    static Transaction makeTransactionLoyaltyVoid(Ticket ticket) {
        Transaction transaction = new Transaction(ticket, "LOYALTY_VOID")
        transaction.setTransactionStatus(TransactionStatus.COMMIT_PENDING.toString())
        transaction.transactionTicket = TransactionTicket.newForLoyalty(ticket)
        return transaction
    }

    /**
     * Unlike a sale, a return records benefits only, with no condition participants and no prices,
     * and it links back to the ticket's original transaction.
     */
    static Transaction makeTransactionReturnFinish(Ticket ticket, List<OptionalApply> optionalApplies) {
        Transaction transaction = new Transaction(ticket, "RETURN")
        transaction.setTransactionTicket(TransactionTicket.newFromFullTicket(ticket))
        transaction.originalTransaction = ticket.originalTransaction
        addBenefits(transaction, optionalApplies[ticket.chosenOption]?.getPromotionApplies(), ticket)
        return transaction
    }

    static Transaction makeTransactionRollback(Ticket ticket) {
        Transaction transaction = new Transaction(ticket, "ROLLBACK")
        transaction.setTransactionStatus(TransactionStatus.COMMIT.toString())
        return transaction
    }

    /**
     * Keeps the link to the original transaction but sets no ticket snapshot, as do commit and
     * rollback.
     */
    static Transaction makeTransactionRequest(Ticket ticket) {
        Transaction transaction = new Transaction(ticket, "TRANSACTION_REQUEST")
        transaction.setOriginalTransaction(ticket.originalTransaction)
        transaction.setTransactionStatus(TransactionStatus.COMMIT.toString())
        return transaction
    }

    /**
     * Adds one participant entry per condition ticket, each tagged with the promotion's name, nro
     * and code.
     */
    static void addConditionParticipants(Transaction transaction, PromotionApply pa) {
        pa.conditionAppliedElements.each { Ticket conditionTicket ->
            transaction.transactionConditionParticipants.add(
                    new TransactionConditionParticipants(
                            pa.promotionBase.name, pa.promotionBase.nro, pa.promotionBase.code,
                            TransactionTicket.newFromFullTicket(conditionTicket)
                    )
            )
        }
    }

    static void addConditionParticipantsNotInCombo(Transaction transaction, PromotionApply pa, Ticket ticket) {
        // The promotion's closure derives a ticket that holds only the condition elements outside
        // the combo; an entry is added only if that ticket has elements.
        Ticket t = ((ModularPromotion) pa.promotionBase).conditionElementsNotInComboClosure.call(ticket)
        if (!t.allElements.isEmpty()) {
            transaction.transactionConditionParticipants.add(
                    new TransactionConditionParticipants(
                            pa.promotionBase.name, pa.promotionBase.nro, pa.promotionBase.code,
                            TransactionTicket.newFromFullTicket(t)
                    )
            )
        }
    }

    static void addConditionComboParticipants(Transaction transaction, PromotionApply pa) {
        // Only groups that have benefit applies are visited. For example, with benefit groups A
        // and B and condition tickets in groups A, B and C, the C ticket is never recorded.
        def benefitsGroups = pa.getBenefitAppliedElements().groupBy { it.group }
        benefitsGroups.each { String group, List<BenefitApply> ba ->
            pa.conditionAppliedElements?.findAll {
                it.benefitGroup == group
            }?.each { Ticket conditionTicket ->
                transaction.transactionConditionParticipants.add(
                        new TransactionConditionParticipants(
                                pa.promotionBase.name, pa.promotionBase.nro, pa.promotionBase.code,
                                TransactionTicket.newFromFullTicket(conditionTicket)
                        )
                )
            }
        }
    }

    /**
     * Creates one TransactionBenefit per distinct benefit, or one per benefit and group when
     * split. order restarts at 0 for each promotion and counts across all its entries, so benefit
     * X in groups g1 and g2 plus benefit Y in g1 gets orders 1, 2 and 3.
     */
    protected static void addBenefits(Transaction transaction, List<PromotionApply> promotionApplies, Ticket ticket) {
        if (!promotionApplies) return
        promotionApplies.each { PromotionApply pa ->
            Integer order = 0
            Boolean shouldGroupByGroup = hasCombo(pa.promotionBase) && pa.promotionBase.reportParticipants
            pa.benefitAppliedElements.groupBy { BenefitApply it -> it.benefit }.each { BenefitBase benefit, List<BenefitApply> benefitApplies ->
                if (shouldGroupByGroup || Configuration.isCompatibilityMode()) {
                    benefitApplies.groupBy { it.group }.each { String group, List<BenefitApply> applies ->
                        order++
                        Map bArgs = benefit.responseArgs(order, applies)
                        transaction.transactionBenefits.add(new TransactionBenefit(pa, benefit, applies, bArgs))
                    }
                } else {
                    order++
                    Map bArgs = benefit.responseArgs(order, benefitApplies)
                    // totalizeBenefit is called only on this unsplit path; split entries get
                    // responseArgs alone.
                    benefit.totalizeBenefit(benefit, pa, benefitApplies, bArgs)
                    transaction.transactionBenefits.add(new TransactionBenefit(pa, benefit, benefitApplies, bArgs))
                }
            }
        }
    }

    /**
     * Returns true only for a ModularPromotion whose hasCombo flag is set; any other promotion
     * type counts as no combo.
     */
    protected static boolean hasCombo(PromotionBase promotionBase) {
        return promotionBase instanceof ModularPromotion && ((ModularPromotion) promotionBase).hasCombo
    }

}
