/*
 * Base of every evaluation function of a step. A function holds child functions, added by the
 * generated map code through addToChildren, and turns a list of OptionalApply candidates into a
 * new list.
 */
package engine.evaluation

import engine.response.OptionalApply
import maps.MapBase

public abstract class FunctionBase {

    /** Child functions, evaluated by the subclass in its own way. */
    List<FunctionBase> children = []

    /**
     * Appends the given functions, in order, to the children.
     * @return this function, so calls can be chained
     */
    FunctionBase addToChildren(FunctionBase... functions) {
        // Null entries come from promotions with no mapping and are skipped.
        functions.each { if (it != null) children.add(it) }
        return this
    }

    /**
     * @param optionalApplies candidates to evaluate
     * @param map map being evaluated
     * @return candidates after this function
     */
    abstract List<OptionalApply> evaluate(List<OptionalApply> optionalApplies, MapBase map)
}
