/*
 * The packet that carries one request's response from the agent back to the client.
 */
package oracle.sysman.gcagent.cxl.streams;

import java.io.Serializable;

public class TMResponsePacket implements Serializable
{
  private static final long serialVersionUID = 1L;

  public TMResponsePacket(Serializable response)
  {
    m_response = response;
  }

  public Serializable getResponse()
  {
    return m_response;
  }

  private final Serializable m_response;
}
