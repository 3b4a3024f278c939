/*
 * The exit code of a reaped job task, -1 until the process has exited, and whether the wait for
 * it was interrupted.
 */
package oracle.sysman.gcagent.jobs;

public class JobTaskExitCode
{
  /** Stands for the exit code of a process that was terminated because its reaper was interrupted. */
  public static final int JOB_EXIT_CODE_INTERRUPTED = -2;

  private int     exitCode    = -1;

  private boolean interrupted = false;

  public int getExitCode()
  {
    return exitCode;
  }

  public void setExitCode(int exitCode)
  {
    this.exitCode = exitCode;
  }

  public boolean isInterrupted()
  {
    return interrupted;
  }

  public void setInterrupted(boolean interrupted)
  {
    this.interrupted = interrupted;
  }
}
