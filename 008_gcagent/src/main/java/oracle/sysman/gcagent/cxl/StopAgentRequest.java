/*
 * Asks the agent to stop: the agent answers at once and then shuts down through TMMain.
 */
package oracle.sysman.gcagent.cxl;

import java.io.Serializable;

import oracle.sysman.gcagent.comm.agent.http.HTTPListener;
import oracle.sysman.gcagent.tmmain.TMMain;

public class StopAgentRequest extends TMRequest
{
  private static final long serialVersionUID = 1L;

  @Override
  public Serializable execute()
  {
    // the listener keeps serving until the reply to this request is sent
    HTTPListener.getInstance().setStopRequested();
    TMMain.getInstance().signalShutdown();
    return "Agent is stopping";
  }
}
