/*
 * A part of the agent that the lifecycle drives: TMComponentSvc calls tmNotifier for each step the
 * component was registered for, with the lifecycle state and the step id. A component acts on the
 * states and steps it knows and ignores the others.
 */
package oracle.sysman.gcagent.tmmain.lifecycle;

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
}
