/*
 * The answer of the agent to one request of a request envelope; the dispatcher sends it back to
 * the client in a response packet.
 */
package oracle.sysman.gcagent.cxl;

import oracle.sysman.gcagent.comm.TMMessage;

public abstract class TMResponse extends TMMessage
{
  private static final long serialVersionUID = 1L;
}
