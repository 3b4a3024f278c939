/*
 * The packet that carries a request envelope from a client to the agent.
 */
package oracle.sysman.gcagent.cxl.streams;

import java.io.Serializable;

import oracle.sysman.gcagent.cxl.TMRequestEnvelope;

public class TMRequestEnvelopePacket implements Serializable
{
  private static final long serialVersionUID = 1L;

  public TMRequestEnvelopePacket(TMRequestEnvelope envelope)
  {
    m_envelope = envelope;
  }

  public TMRequestEnvelope getEnvelope()
  {
    return m_envelope;
  }

  private final TMRequestEnvelope m_envelope;
}
