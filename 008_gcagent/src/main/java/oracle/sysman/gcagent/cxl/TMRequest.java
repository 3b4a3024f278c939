/*
 * A request that a client sends the agent in a request envelope. The dispatcher runs it through
 * its action, or with execute when it has none, and sends what it returns back to the client as
 * the request's response.
 */
package oracle.sysman.gcagent.cxl;

import java.io.Serializable;

import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.comm.TMMessage;
import oracle.sysman.gcagent.common.HardcodedMessage;

public abstract class TMRequest extends TMMessage
{
  private static final long serialVersionUID = 1L;

  /** Runs a request that has no action of its own (see RequestDispatcher). */
  public Serializable execute() throws TMCommException
  {
    throw new ProtocolException(new HardcodedMessage("unsupported request: {0}", getClass().getName()));
  }
}
