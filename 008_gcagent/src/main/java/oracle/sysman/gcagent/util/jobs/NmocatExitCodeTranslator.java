/*
 * The message of an nmocat job's exit code: none for success (the job's streams tell), else that
 * nmocat failed with the code.
 */
package oracle.sysman.gcagent.util.jobs;

public class NmocatExitCodeTranslator implements ExitCodeTranslator
{
  public String getExitMessage(int exitCode)
  {
    return (exitCode == 0) ? null : "nmocat failed with exit code " + exitCode;
  }
}
