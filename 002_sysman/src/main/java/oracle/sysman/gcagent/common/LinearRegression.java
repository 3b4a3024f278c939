/*
 * The least-squares line through a series of values taken at x = 1, 2, ... n:
 * getRegressionEquation(x) is the line's value at x.
 */
package oracle.sysman.gcagent.common;

public class LinearRegression<T extends Number>
{
  private final double slope;
  private final double intercept;

  public LinearRegression(T[] values)
  {
    int n = values.length;
    double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0;
    for (int i = 0; i < n; i++)
    {
      double x = i + 1;
      double y = values[i].doubleValue();
      sumX += x;
      sumY += y;
      sumXY += x * y;
      sumXX += x * x;
    }
    double denominator = n * sumXX - sumX * sumX;
    slope = (denominator == 0) ? 0 : (n * sumXY - sumX * sumY) / denominator;
    intercept = (n == 0) ? 0 : (sumY - slope * sumX) / n;
  }

  public Double getRegressionEquation(int x)
  {
    return Double.valueOf(intercept + slope * x);
  }
}
