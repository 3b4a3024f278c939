/*
 * The agent's side of its heartbeat with the management server: it pings the server and keeps
 * how the last ping went; it owns the agent's timestamp file below the state directory, where each
 * successful ping is recorded as the agent's last heartbeat.
 */
package oracle.sysman.gcagent.ping;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.emSDK.agent.comm.protocol.JobReceiverProtocol;
import oracle.sysman.gcagent.comm.agent.http.ClientConfigComponent;
import oracle.sysman.gcagent.comm.http.OMSConnection;

import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.comm.http.HTTPMethod;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.SystemProperties;

public class PingManager
{
  private static final PingManager s_instance = new PingManager();

  private volatile PingAgentTimestampFile timestampFile;

  /** How the last ping of the management server went. */
  public static enum AttemptState
  {
    SUCCESS, FAILED
  }

  private volatile AttemptState latestAttemptStatus;

  private volatile String lastErrorMessage;

  private volatile Date lastPingTime;

  /** Seconds between pings when the server names no interval. */
  private static final int DEFAULT_PING_INTERVAL = 60;

  private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(task -> {
    Thread thread = new Thread(task, "Heartbeat");
    thread.setDaemon(true);
    return thread;
  });

  private final AtomicBoolean started = new AtomicBoolean();

  public static PingManager getInstance()
  {
    return s_instance;
  }

  /** The timestamp file of the agent's state directory, or null while none is known. */
  public PingAgentTimestampFile getTimestampFile()
  {
    if (timestampFile == null)
    {
      String stateDir = SystemProperties.getStateDir();
      if (stateDir == null)
        return null;
      timestampFile = new PingAgentTimestampFile(
          new File(FileUtils.connect(stateDir, "sysman", "emd", PingAgentTimestampFile.FILE_NAME)));
    }
    return timestampFile;
  }

  public int getBounceCtr()
  {
    PingAgentTimestampFile file = getTimestampFile();
    return (file == null) ? 0 : file.getBounceCtr();
  }

  /** Starts the heartbeat once: a ping now, and each next one after the interval the server gives. */
  public void start()
  {
    if (started.compareAndSet(false, true))
      heartbeat.execute(this::beat);
  }

  private void beat()
  {
    int interval = -1;
    try
    {
      PingResponse response = ping();
      if (response != null)
        interval = response.getPingInterval();
    }
    catch (TMCommException | RuntimeException e)
    {
      lastErrorMessage = e.getMessage();
    }
    heartbeat.schedule(this::beat, (interval > 0) ? interval : DEFAULT_PING_INTERVAL, TimeUnit.SECONDS);
  }

  /**
   * Pings the management server: a GET of /empbs/heartbeat at the host of REPOSITORY_URL, naming
   * the agent's URL. Records when and how it went (a refusal, an unavailable or locked server, or
   * a blocked agent fails it) and gives the server's answer; null when the agent has no management
   * server, REPOSITORY_URL is no URL or the server could not be reached.
   */
  public PingResponse ping()
  {
    String repositoryUrl = ConfigManager.getInstance().getProperty("REPOSITORY_URL", null);
    if (repositoryUrl == null)
      return null;
    lastPingTime = new Date();
    try
    {
      OMSConnection conn = new OMSConnection(new URL(ClientConfigComponent.getInstance().getURL(), "/empbs/heartbeat"));
      PingResponse response = new PingResponse(conn.send(HTTPMethod.GET, Collections.singletonMap(
          JobReceiverProtocol.AGENTURL, ConfigManager.getInstance().getProperty(ConfigManager.EMD_URL, ""))));
      String error = response.getPingStatusMessage();
      if (error == null && response.isOMSUnavailable())
        error = "The OMS is unavailable.";
      else if (error == null && response.isOMSLocked(conn))
        error = "The OMS is locked: it takes secure agents only.";
      else if (error == null && response.getResponseCode() != HttpURLConnection.HTTP_OK)
        error = response.getResponseCode() + " " + response.getResponseMessage();
      lastErrorMessage = error;
      latestAttemptStatus = (error == null) ? AttemptState.SUCCESS : AttemptState.FAILED;
      PingAgentTimestampFile file = getTimestampFile();
      if (error == null && file != null)
        file.recordHeartBeat(lastPingTime.getTime());
      return response;
    }
    catch (IOException | TMCommException | IllegalStateException e)
    {
      lastErrorMessage = e.getMessage();
      latestAttemptStatus = AttemptState.FAILED;
      return null;
    }
  }

  /** The outcome of the last ping, or null before the first one. */
  public AttemptState getLatestAttemptStatus()
  {
    return latestAttemptStatus;
  }

  /** The error of the last failed ping, or null. */
  public String getLastErrorMessage()
  {
    return lastErrorMessage;
  }

  /** When the last ping was made, or null before the first one. */
  public Date getLastPingTime()
  {
    return lastPingTime;
  }
}
