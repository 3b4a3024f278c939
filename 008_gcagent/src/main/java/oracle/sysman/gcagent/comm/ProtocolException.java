/*
 * A request that breaks its protocol: a missing or unknown header or parameter, or a body the
 * server cannot take. The HTTP terminus answers it with 400 Bad Request.
 */
package oracle.sysman.gcagent.comm;

import oracle.sysman.emSDK.agent.Message;
import oracle.sysman.emSDK.agent.comm.TMCommException;

public class ProtocolException extends TMCommException
{
  public ProtocolException(String message)
  {
    super(message);
  }

  public ProtocolException(Message message)
  {
    super(message);
  }
}
