/*
 * One step of a map's evaluation algorithm. It wraps the root function of the step and runs it
 * over the candidates produced by the previous step.
 */
package engine.evaluation

import engine.response.OptionalApply
import groovy.util.logging.Log
import helpers.ExceptionHelper
import maps.MapBase

@Log
public class Step {

    /** Root function of the step. */
    FunctionBase function

    Step(FunctionBase function) {
        this.function = function
    }

    /**
     * @param optionalApplies candidates from the previous step
     * @param map map being evaluated
     * @param isLast whether this is the map's last step
     * @return the candidates after running the step's function
     */
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies, MapBase map, boolean isLast = false) {
        try {
            // A step without function leaves the candidates unchanged.
            if (function == null) return optionalApplies
            List<OptionalApply> result = function.evaluate(optionalApplies, map)
            // Never hand an empty list to the next step: keep the incoming candidates instead.
            return result ?: optionalApplies
        } catch (Exception ex) {
            log.severe("Step.evaluate->${ex.message}\n${ExceptionHelper.stacktrace(ex)}")
            throw ex
        }
    }
}
