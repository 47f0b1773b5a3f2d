/*
 * Kinds of promotion class the interpreters generate.
 */
package engine.interpreter

enum PromotionClassEnum {
    ModularPromotion, HarcodedPromotion

    /** Finds the kind by name, ignoring case; unknown names give ModularPromotion. */
    static PromotionClassEnum of(String name) {
        return values().find { it.name().equalsIgnoreCase(name) } ?: ModularPromotion
    }
}
