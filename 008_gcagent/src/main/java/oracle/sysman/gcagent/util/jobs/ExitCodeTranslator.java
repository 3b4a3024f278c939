/*
 * Turns the exit code of a job's command into the message the job reports for it.
 */
package oracle.sysman.gcagent.util.jobs;

public interface ExitCodeTranslator
{
  /**
   * @return the message for the exit code, or null to keep the message from the job's streams
   */
  String getExitMessage(int exitCode);
}
