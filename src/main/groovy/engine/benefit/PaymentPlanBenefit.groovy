/*
 * Discount granted when the ticket is paid with a given payment plan. The plan is matched by
 * tender, plan id, card prefix, pocket and installments; an empty set accepts any value. The
 * discount is a percentage of the paid amount, capped by limitAmount when it is above zero.
 */
package engine.benefit

import catalog.Payment

import java.util.logging.Logger

class PaymentPlanBenefit extends MonetaryBenefitBase {

    String percenttype
    String percent
    double limitAmount = 0
    Set<String> installments = []
    Set<String> paymentPlanIds = []
    Set<String> prefixes = []
    Set<String> tenders = []
    Set<String> pockets = []

    private static final transient Logger log = Logger.getLogger(PaymentPlanBenefit.class.getName())

    PaymentPlanBenefit() {
        this.benefitType = "PaymentPlanBenefit"
    }

    double getPercentNumber() {
        return percent ? Double.parseDouble(percent) : 0d
    }

    /**
     * Comma-separated values of the map parameters become sets.
     */
    static Set<String> toSet(String values) {
        return values ? values.split(',')*.trim().findAll { it }.toSet() : [] as Set<String>
    }

    void setInstallments(String values) { installments = toSet(values) }
    void setPaymentPlanIds(String values) { paymentPlanIds = toSet(values) }
    void setPrefixes(String values) { prefixes = toSet(values) }
    void setTenders(String values) { tenders = toSet(values) }
    void setPockets(String values) { pockets = toSet(values) }

    /**
     * @return true when the payment uses the plan of this benefit
     */
    boolean matches(Payment payment) {
        return matchesValue(tenders, payment.type) &&
                matchesValue(paymentPlanIds, payment.plan) &&
                (prefixes.isEmpty() || prefixes.contains(payment.prefix) || payment.prefixGroup?.any { prefixes.contains(it) }) &&
                matchesValue(pockets, payment.pocket) &&
                matchesValue(installments, payment.installments)
    }

    private static boolean matchesValue(Set<String> accepted, String value) {
        return accepted.isEmpty() || accepted.contains(value)
    }

    @Override
    Map responseArgs(Integer index, List benefitAppliedElements) {
        Map ret = super.responseArgs(index, benefitAppliedElements)
        ret['percent'] = percent
        if (percenttype != null) ret['percenttype'] = percenttype
        return ret
    }
}
