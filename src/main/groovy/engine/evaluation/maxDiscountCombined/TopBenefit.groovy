/*
 * Holds a running maximum and a value compared against it, both starting at zero.
 */
package engine.evaluation.maxDiscountCombined

public class TopBenefit {
    Double max = 0 //max
    Double actual = 0  //compare
}
