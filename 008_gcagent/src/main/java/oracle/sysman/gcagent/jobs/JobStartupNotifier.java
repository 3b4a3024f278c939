/*
 * The job system's settings that come with its start: the exit code of a job process that makes
 * the agent create a diagnostic incident for the job (0: none); and its startup message to the
 * management server's job receiver, which asynchronous operations wait for.
 */
package oracle.sysman.gcagent.jobs;

import java.io.IOException;

import oracle.sysman.emSDK.agent.comm.protocol.JobReceiverProtocol;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.comm.agent.http.JobReceiverProtocolClient;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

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

  /** Whether the job receiver took the latest startup message; asynchronous operations wait for it. */
  public boolean isJobReceiverNotified()
  {
    return m_jobReceiverNotified;
  }

  /** Tells the management server's job receiver that the agent's job system started. */
  public void notifyJobReceiver()
  {
    try
    {
      JobReceiverProtocolClient.send(new JobReceiverProtocolClient.Request(0, 0, JobReceiverProtocol.MessageType.startup, null));
      m_jobReceiverNotified = true;
    }
    catch (IOException | RuntimeException x)
    {
      m_jobReceiverNotified = false;
      s_log.warn("the job receiver was not notified of the agent's startup: " + x.getMessage());
    }
  }

  private volatile boolean m_jobReceiverNotified;

  private static final Logger s_log = LoggingManager.getLogger(JobStartupNotifier.class);
}
