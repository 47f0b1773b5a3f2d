/*
 * Holds the data every promotion shares: identity, type fields, a condition closure and a list of
 * benefits. Subclasses supply evaluate, which applies the whole promotion for the given options
 * and requester, and getSuggestion, which derives suggestions from a ticket.
 */
package engine.promotion

import catalog.Ticket

import engine.benefit.BenefitBase
import engine.response.OptionalApply
import engine.response.PromotionApply

import groovy.lang.Closure

import maps.MapBase

// Clase base abstracta de las promociones, no puede ser instanciada
abstract class PromotionBase {

    String nro
    String name
    String className

    /**
     * Starts empty rather than null.
     */
    String descriptor = ""

    Closure<Boolean> assertCondition
    List<BenefitBase> benefits = []

    //Indica si se deben reportar la cantidad de participantes
    boolean reportParticipants

    String suggest

    // Identificador
    String code = null

    String promotionType

    String promotionSubType

    String promotionApplicationForm

    /**
     * Stays false until a customer condition is set.
     */
    boolean hasCustomerCondition = false

    boolean isReportParticipants() {
        return reportParticipants
    }

    // Evalua la promoción completa
    public abstract PromotionApply evaluate(OptionalApply options, MapBase requester)

    // Proyecta las sugerencias de negocio a resolver
    public abstract Suggestion getSuggestion(Ticket ticket)

}
