/*
 * Uploads the agent's collected data to the management server. Once the agent begins to shut
 * down, no new upload is started.
 */
package oracle.sysman.gcagent.upload;

import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class UploadManager
{
  private static final Logger logger = LoggingManager.getLogger(UploadManager.class);
  private static final UploadManager s_instance = new UploadManager();

  private volatile boolean shutdownStarted;

  public static UploadManager getInstance()
  {
    return s_instance;
  }

  public void agentShutdownStarted()
  {
    shutdownStarted = true;
    logger.info("Upload manager: agent shutdown started, no new uploads");
  }

  public boolean isAgentShutdownStarted()
  {
    return shutdownStarted;
  }
}
