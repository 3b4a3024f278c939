/*
 * A request that a client sends the agent in a request envelope. The dispatcher runs it with
 * execute and sends what it returns back to the client as the request's response.
 */
package oracle.sysman.gcagent.cxl;

import java.io.Serializable;

import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.gcagent.comm.TMMessage;

public abstract class TMRequest extends TMMessage
{
  private static final long serialVersionUID = 1L;

  public abstract Serializable execute() throws TMCommException;
}
