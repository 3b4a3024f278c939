/*
 * A client speaks a protocol version the agent does not support; carries that version.
 */
package oracle.sysman.emSDK.agent.comm.exception;

import oracle.sysman.emSDK.agent.comm.TMCommException;

public class UnsupportedVersionException extends TMCommException
{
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
}
