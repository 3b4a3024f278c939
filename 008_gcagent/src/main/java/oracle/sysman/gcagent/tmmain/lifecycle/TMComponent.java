/*
 * A part of the agent that the lifecycle drives: TMComponentSvc calls tmNotifier for each step the
 * component was registered for, with the lifecycle state and the step id. A component acts on the
 * states and steps it knows and ignores the others. It can also say how long a step should take
 * (the driver warns when a step takes longer) and how healthy it is (the health report lists it).
 */
package oracle.sysman.gcagent.tmmain.lifecycle;

import java.io.IOException;
import java.io.Writer;

public abstract class TMComponent
{
  private final TMComponentSvc.CompId compId;

  protected TMComponent(TMComponentSvc.CompId compId)
  {
    this.compId = compId;
  }

  public TMComponentSvc.CompId getCompId()
  {
    return compId;
  }

  /**
   * Runs one lifecycle step; an exception fails the step, and with it the walk of the state.
   */
  public abstract void tmNotifier(TMComponentSvc.TMState state, int stepid)
      throws Exception;

  /**
   * How well a component works, from best to worst, as its health checks report it.
   */
  public static enum HEALTHSTATUS
  {
    FULLY_OPERATIONAL, WARNING, CRITICAL_NON_FATAL, CRITICAL, FATAL
  }

  /** How many seconds one step of the component should take at most; 0 when it cannot say. */
  public long getExpectedDuration()
  {
    return 0L;
  }

  /** The component's health; what is wrong, if anything, is written to the writer. */
  public HEALTHSTATUS healthStatus(Writer writer)
      throws IOException
  {
    return HEALTHSTATUS.FULLY_OPERATIONAL;
  }
}
