/*
 * The answer of the agent to one request of a request envelope; the dispatcher sends it back to
 * the client in a response packet.
 */
package oracle.sysman.gcagent.cxl;

import java.util.UUID;

import oracle.sysman.gcagent.comm.TMMessage;

public abstract class TMResponse extends TMMessage
{
  private static final long serialVersionUID = 1L;

  /** The id of the response, which names its attachment. */
  public String getId()
  {
    return m_id;
  }

  private final String m_id = UUID.randomUUID().toString();
}
