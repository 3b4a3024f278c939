/*
 * A request broke its protocol (a missing or unsupported header or parameter).
 */
package oracle.sysman.gcagent.comm;

import oracle.sysman.emSDK.agent.Message;
import oracle.sysman.emSDK.agent.comm.TMCommException;

/**
 * Carries a protocol fault as a TMCommException whose message is the given text or a Message's
 * text, optionally with its cause.
 */
public class ProtocolException extends TMCommException
{
  private static final long serialVersionUID = 1L;

  public ProtocolException(String message)
  {
    super(message);
  }

  public ProtocolException(Message message)
  {
    super(message.getMessage());
  }

  public ProtocolException(Message message, Throwable cause)
  {
    super(message.getMessage(), cause);
  }

  /**
   * Every instance reports itself logical, whichever constructor built it.
   */
  @Override
  public boolean isLogical()
  {
    return true;
  }
}
