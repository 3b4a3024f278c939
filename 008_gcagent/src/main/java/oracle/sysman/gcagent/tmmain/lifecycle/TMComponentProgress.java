/*
 * A component that can tell how far its current (long) step has come, so the lifecycle can report
 * it while the step runs.
 */
package oracle.sysman.gcagent.tmmain.lifecycle;

public interface TMComponentProgress
{
  /** What the component is doing now, or null when it is idle. */
  TMComponentProgressInfo getStepInfo();

  /** How many operations the current step has in all, 0 when unknown. */
  int getNumOfSteps();
}
