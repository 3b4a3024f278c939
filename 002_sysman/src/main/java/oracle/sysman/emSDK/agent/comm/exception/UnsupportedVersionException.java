/*
 * A request was made with a protocol version the agent does not speak.
 */
package oracle.sysman.emSDK.agent.comm.exception;

import oracle.sysman.emSDK.agent.comm.TMCommException;

public class UnsupportedVersionException extends TMCommException
{
  private static final long serialVersionUID = 1L;

  private final String version;

  public UnsupportedVersionException(String version)
  {
    super("unsupported protocol version: " + version);
    this.version = version;
  }

  public String getVersion()
  {
    return version;
  }

  @Override
  public boolean isLogical()
  {
    return true;
  }
}
