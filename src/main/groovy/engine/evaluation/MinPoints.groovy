/*
 * Keeps, per candidate, the outcome of the child whose applies give the fewest loyalty points.
 */
package engine.evaluation

public class MinPoints extends MaxPoints
{
    MinPoints(FunctionBase... children)
    {
        super(children)
    }

    @Override
    boolean isBetter(double value, double best)
    {
        value < best
    }
}
