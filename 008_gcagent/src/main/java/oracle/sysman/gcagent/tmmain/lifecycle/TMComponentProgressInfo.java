/*
 * What a component is doing in its current step: a description and the number of the operation.
 */
package oracle.sysman.gcagent.tmmain.lifecycle;

public class TMComponentProgressInfo
{
  private final String description;
  private final int stepNumber;

  public TMComponentProgressInfo(String description, int stepNumber)
  {
    this.description = description;
    this.stepNumber = stepNumber;
  }

  public String getDescription()
  {
    return description;
  }

  public int getStepNumber()
  {
    return stepNumber;
  }

  @Override
  public String toString()
  {
    return description + " (" + stepNumber + ")";
  }
}
