/*
 * Keeps, per candidate, the outcome of the child whose applies give the smallest discount.
 */
package engine.evaluation

public class MinDiscount extends MaxDiscount
{
    MinDiscount(FunctionBase... children)
    {
        super(children)
    }

    @Override
    boolean isBetter(double value, double best)
    {
        value < best
    }
}
