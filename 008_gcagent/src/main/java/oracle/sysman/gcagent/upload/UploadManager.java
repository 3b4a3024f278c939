/*
 * Uploads the agent's collected data to the management server. Listeners of a channel are told
 * how each of its uploads went. Once the agent begins to shut down, no new upload is started.
 */
package oracle.sysman.gcagent.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.sysman.gcagent.mbl.AlertMbl;
import oracle.sysman.gcagent.mbl.MblMessage;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.upload.event.UploadAdapter;
import oracle.sysman.gcagent.upload.event.UploadEvent;
import oracle.sysman.gcagent.util.config.SystemProperties;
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

  /** Why waiting for an upload ended without it. */
  public static enum UPLOAD_NOW_EXCEPTION
  {
    TIMEOUT, INTERRUPTED
  }

  /** The agent uploads nothing: it has no management server to upload to (no REPOSITORY_URL). */
  public static class UploadDisabledException extends Exception
  {
    public UploadDisabledException(String message)
    {
      super(message);
    }
  }

  /** Waiting for an upload ended without it. */
  public static class uploadException extends Exception
  {
    private final UPLOAD_NOW_EXCEPTION reason;

    public uploadException(UPLOAD_NOW_EXCEPTION reason, String message)
    {
      super(message);
      this.reason = reason;
    }

    public UPLOAD_NOW_EXCEPTION getReason()
    {
      return reason;
    }
  }

  /** An upload in the upload directory, waiting to be sent: the file it is kept in. */
  public static class UploadID
  {
    private final File file;

    UploadID(File file)
    {
      this.file = file;
    }

    public File getFile()
    {
      return file;
    }

    @Override
    public String toString()
    {
      return file.getName();
    }
  }

  private volatile boolean shutdownStarted;
  private long uploadSequence;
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

  /**
   * Queues the message for the definition channel: it is written to a file of the upload
   * directory (<stateDir>/sysman/emd/upload), which is sent from there to the management server.
   */
  public UploadID uploadToDefinitionChannel(MblMessage message) throws UploadDisabledException, IOException
  {
    return new UploadID(writeUpload(message, "definition_"));
  }

  /**
   * Writes the message to a new file of the upload directory, named by the kind of upload; no file
   * is written when uploads are disabled or the agent is shutting down.
   */
  private File writeUpload(MblMessage message, String kind) throws UploadDisabledException, IOException
  {
    if (ConfigManager.getInstance().getProperty("REPOSITORY_URL", null) == null)
      throw new UploadDisabledException("No REPOSITORY_URL: the agent uploads nothing");
    if (shutdownStarted)
      throw new UploadDisabledException("The agent is shutting down");
    StringWriter xml = new StringWriter();
    message.serializeMessage(xml, false);
    File dir = uploadDir();
    dir.mkdirs();
    File file;
    synchronized (this)
    {
      file = new File(dir, kind + System.currentTimeMillis() + "_" + (uploadSequence++) + ".xml");
    }
    try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
    {
      out.write(xml.toString());
    }
    return file;
  }

  private static File uploadDir()
  {
    return new File(SystemProperties.getStateDir() + File.separator + "sysman" + File.separator + "emd"
        + File.separator + "upload");
  }

  /** Waits up to waitTime seconds until the upload has been sent (its file is gone). */
  public void waitForUpload(UploadID uploadId, long waitTime) throws uploadException
  {
    long end = System.currentTimeMillis() + waitTime * 1000L;
    while (uploadId.getFile().exists())
    {
      if (System.currentTimeMillis() >= end)
        throw new uploadException(UPLOAD_NOW_EXCEPTION.TIMEOUT, "Upload " + uploadId + " not sent in " + waitTime + " seconds");
      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        throw new uploadException(UPLOAD_NOW_EXCEPTION.INTERRUPTED, "Interrupted waiting for upload " + uploadId);
      }
    }
  }

  /**
   * Queues the message for the channel, as uploadToDefinitionChannel does; an alert goes into a
   * severity file, so that anyUnsentSeverities sees it until it is sent.
   */
  public void uploadToDataChannel(MblMessage message, UploadChannel.UPLOADCHANNEL channel) throws UploadException
  {
    try
    {
      writeUpload(message, ((message instanceof AlertMbl) ? "severity_" : "data_")
          + channel.getprefix() + "_");
    }
    catch (UploadDisabledException | IOException e)
    {
      throw new UploadException("Upload of " + message.getTargetId() + " not queued: " + e.getMessage(), e);
    }
  }

  /** Whether an alert upload is still waiting in the upload directory. */
  public boolean anyUnsentSeverities()
  {
    String[] names = uploadDir().list((dir, name) -> name.startsWith("severity_"));
    return names != null && names.length > 0;
  }

  /**
   * Asks for the queued uploads to be sent now instead of at the next upload interval; the sender
   * takes the files of the upload directory as they come, so this only records the request.
   */
  public void uploadNow(int requests) throws uploadException
  {
    if (logger.isDebugEnabled())
      logger.debug("Upload now requested (" + requests + ")");
  }
}
