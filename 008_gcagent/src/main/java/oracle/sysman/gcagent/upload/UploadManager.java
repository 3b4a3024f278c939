/*
 * Uploads the agent's collected data to the management server. Listeners of a channel are told
 * how each of its uploads went. Once the agent begins to shut down, no new upload is started.
 */
package oracle.sysman.gcagent.upload;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.sysman.gcagent.upload.event.UploadAdapter;
import oracle.sysman.gcagent.upload.event.UploadEvent;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class UploadManager
{
  private static final Logger logger = LoggingManager.getLogger(UploadManager.class);
  private static final UploadManager s_instance = new UploadManager();

  /** How an upload ended. */
  public static enum UPLOAD_RESULT
  {
    SUCCESS, BAD_XML_FORMAT, DYN_PROP_ERROR, OMS_INTERNAL_ERROR, OMS_DISCARD
  }

  private volatile boolean shutdownStarted;
  private final Map<String, List<UploadAdapter>> listeners = new ConcurrentHashMap<String, List<UploadAdapter>>();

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

  /** Adds a listener of the uploads of the channel. */
  public void addListener(String channel, UploadAdapter listener)
  {
    listeners.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<UploadAdapter>()).add(listener);
  }

  /** Tells the channel's listeners how an upload went; a failing listener is logged. */
  protected void notifyListeners(String channel, UploadEvent event)
  {
    List<UploadAdapter> list = listeners.get(channel);
    if (list == null)
      return;
    for (UploadAdapter listener : list)
    {
      try
      {
        listener.upload(event);
      }
      catch (RuntimeException e)
      {
        logger.warn("Upload listener of " + channel + " failed", e);
      }
    }
  }
}
