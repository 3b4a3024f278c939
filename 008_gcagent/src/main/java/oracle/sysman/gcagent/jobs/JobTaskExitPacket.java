/*
 * The last packet of a job's output: the process's exit code, the error text and the id of the
 * agent operation message. A message id of -1 tells the client that the exit code is not known
 * (the process was left running), so the client has to find it out itself.
 */
package oracle.sysman.gcagent.jobs;

import oracle.sysman.gcagent.common.streams.Packet;

public class JobTaskExitPacket implements Packet
{
  private static final int EXIT_CODE_UNAVAILABLE = -1;

  private final int    exitCode;

  private final String errorMsg;

  private final int    errorNLSID;

  public JobTaskExitPacket(int exitCode, String errorMsg, int errorNLSID)
  {
    this.exitCode = exitCode;
    this.errorMsg = errorMsg;
    this.errorNLSID = errorNLSID;
  }

  public int getExitCode()
  {
    return exitCode;
  }

  public String getErrorMsg()
  {
    return errorMsg;
  }

  public int getErrorNLSID()
  {
    return errorNLSID;
  }

  public boolean isExitCodeAvailable()
  {
    return errorNLSID != EXIT_CODE_UNAVAILABLE;
  }

  public String toString()
  {
    return String.format("exitCode=%d, errorMsg=%s, errorNLSID=%d", exitCode, errorMsg, errorNLSID);
  }
}
