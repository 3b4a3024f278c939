/*
 * The exit codes of the agent process, read by whatever watches and restarts it: EXIT_OK (0) a
 * requested stop or restart, EXIT_ABORT (1) an abort after which the agent is restarted,
 * EXIT_DONT_RESTART (2) a failure that a restart would not mend (e.g. a bad state directory or
 * configuration), EXIT_OOM (3) the heap ran out.
 */
package oracle.sysman.gcagent.util.system;

public enum AgentExitCodes
{
  EXIT_OK(0), EXIT_ABORT(1), EXIT_DONT_RESTART(2), EXIT_OOM(3);

  private final int exitCode;

  private AgentExitCodes(int exitCode)
  {
    this.exitCode = exitCode;
  }

  public int getExitCode()
  {
    return exitCode;
  }
}
