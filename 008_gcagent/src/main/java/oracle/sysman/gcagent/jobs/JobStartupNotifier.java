/*
 * The job system's settings that come with its start: the exit code of a job process that makes
 * the agent create a diagnostic incident for the job (0: none).
 */
package oracle.sysman.gcagent.jobs;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;

public class JobStartupNotifier
{
  private static final ConfigProperty<Integer> JOB_INCIDENT_EXIT_CODE = Config.newIntProperty("_jobIncidentExitCode", 0);

  private static final JobStartupNotifier instance = new JobStartupNotifier();

  public static JobStartupNotifier getInstance()
  {
    return instance;
  }

  private JobStartupNotifier()
  {
  }

  public int getIncidentExitCode()
  {
    return JOB_INCIDENT_EXIT_CODE.get();
  }
}
