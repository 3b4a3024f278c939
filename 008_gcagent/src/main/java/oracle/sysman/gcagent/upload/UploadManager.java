/*
 * Uploads the agent's collected data to the management server: each upload is written to a file
 * of the sending directory, named as UploadUtilities sets out, and one sender thread posts the
 * files to REPOSITORY_URL in their order. Listeners of a channel are told how each of its uploads
 * went. Once the agent begins to shut down, no new upload is started.
 */
package oracle.sysman.gcagent.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.comm.agent.http.ClientConfigComponent;
import oracle.sysman.gcagent.comm.http.HTTPResponse;
import oracle.sysman.gcagent.comm.http.OMSConnection;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.mbl.AlertMbl;
import oracle.sysman.gcagent.mbl.MblMessage;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.upload.UploadChannel.UPLOADCHANNEL;
import oracle.sysman.gcagent.upload.UploadUtilities.UploadFinalName;
import oracle.sysman.gcagent.upload.UploadUtilities.VALIDCODE;
import oracle.sysman.gcagent.upload.event.UploadAdapter;
import oracle.sysman.gcagent.upload.event.UploadEvent;
import oracle.sysman.gcagent.util.XMLTag;
import oracle.sysman.gcagent.util.XMLWriter;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class UploadManager
{
  private static final Logger logger = LoggingManager.getLogger(UploadManager.class);
  private static final UploadManager s_instance = new UploadManager();

  /** The agent's URL (EMD_URL of its settings) that each upload names, read as the uploads are sent. */
  static volatile String emdURL;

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

  /** Alerts are sent before other uploads: their files have the lower priority number. */
  private static final int SEVERITY_PRIORITY = 0;
  private static final int DATA_PRIORITY = 1;
  private static final int STREAM_ID = 0;

  /** The one thread that sends the uploads, so that they go in order. */
  private final ExecutorService sender = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "UploadSender");
    thread.setDaemon(true);
    return thread;
  });

  private volatile boolean shutdownStarted;
  private int uploadSequence;
  private final Map<String, List<UploadAdapter>> listeners = new ConcurrentHashMap<String, List<UploadAdapter>>();
  /** The properties of the queued uploads that carry some, by file, until the upload is sent. */
  private final Map<File, MblMessage.MessageProperties> uploadProperties = new ConcurrentHashMap<File, MblMessage.MessageProperties>();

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
   * directory's sending directory (<stateDir>/sysman/emd/upload/sending), which is sent from there
   * to the management server.
   */
  public UploadID uploadToDefinitionChannel(MblMessage message) throws UploadDisabledException, IOException
  {
    return new UploadID(writeUpload(message, UPLOADCHANNEL.DATA, DATA_PRIORITY));
  }

  /**
   * Writes the message, in its upload envelope, to the stream's temporary file and renames that to
   * a new final name of the sending directory, numbered after the uploads still waiting there (a
   * previous run's included), then has the sender send it; no file is written when uploads are
   * disabled or the agent is shutting down.
   */
  private File writeUpload(MblMessage message, UPLOADCHANNEL channel, int priority) throws UploadDisabledException, IOException
  {
    if (ConfigManager.getInstance().getProperty("REPOSITORY_URL", null) == null)
      throw new UploadDisabledException("No REPOSITORY_URL: the agent uploads nothing");
    if (shutdownStarted)
      throw new UploadDisabledException("The agent is shutting down");
    StringWriter xml = new StringWriter();
    XMLTag tag = UploadUtilities.getUploadTag(channel, new Date(), ConfigManager.getInstance().getProperty(ConfigManager.EMD_URL, null));
    new XMLWriter(xml, false).writeTagOpen(tag, 0, false);
    message.serializeMessage(xml, false);
    new XMLWriter(xml, false).writeTagClose(tag, 0);
    String dir = uploadDir().getPath();
    File file;
    synchronized (this)
    {
      String[] waiting = new File(dir, UploadUtilities.SENDINGDIR).list();
      for (String name : (waiting == null) ? new String[0] : waiting)
      {
        if (UploadFinalName.isValidName(name, dir) == VALIDCODE.VALID)
          uploadSequence = Math.max(uploadSequence, UploadFinalName.getAssignedId(name) + 1);
      }
      do
        file = new File(new UploadFinalName(STREAM_ID, uploadSequence++, priority, channel, dir).toString());
      while (file.exists());
      File temp = new File(new UploadUtilities.UploadName(STREAM_ID, false, dir).tempName());
      temp.getParentFile().mkdirs();
      file.getParentFile().mkdirs();
      try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8))
      {
        out.write(xml.toString());
      }
      if (message.getMessageProperties() != null)
        uploadProperties.put(file, message.getMessageProperties());
      if (!temp.renameTo(file))
        throw new IOException("Could not move " + temp + " to " + file);
    }
    sender.execute(this::sendQueued);
    return file;
  }

  /**
   * Sends the uploads of the sending directory to the management server (REPOSITORY_URL), in their
   * order, each removed once the server took it; on the first failure the rest wait for the next
   * turn. Upload-on-demand files are removed unsent.
   */
  void sendQueued()
  {
    String repositoryUrl = ConfigManager.getInstance().getProperty("REPOSITORY_URL", null);
    String dir = uploadDir().getPath();
    String[] names = new File(dir, UploadUtilities.SENDINGDIR).list();
    if (repositoryUrl == null || names == null)
      return;
    emdURL = ConfigManager.getInstance().getProperty(ConfigManager.EMD_URL, null);
    List<UploadFinalName> queued = new ArrayList<UploadFinalName>();
    for (String name : names)
    {
      VALIDCODE code = UploadFinalName.isValidName(name, dir);
      if (code == VALIDCODE.VALID)
        queued.add(new UploadFinalName(name, dir));
      else if (code == VALIDCODE.REMOVE)
        new File(FileUtils.connect(dir, UploadUtilities.SENDINGDIR, name)).delete();
    }
    Collections.sort(queued);
    for (UploadFinalName name : queued)
    {
      File file = new File(name.toString());
      try (UploadProtocolClient client = new UploadProtocolClient(name.getUploadChannel(), name.getStreamId(), name.baseName(),
          new FileInputStream(file), file.length(), false))
      {
        HTTPResponse response = new OMSConnection(ClientConfigComponent.getInstance().getURL()).send(client);
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK)
        {
          logger.warn("Upload " + name.baseName() + " refused: " + response.getStatusCode() + " " + response.getStatusReason());
          return;
        }
        if (logger.isDebugEnabled())
          logger.debug("Upload " + name.baseName() + " sent, processed in " + client.getUploadProcessingTimeValue() + " ms");
      }
      catch (IOException | ProtocolException e)
      {
        logger.warn("Upload " + name.baseName() + " not sent", e);
        return;
      }
      file.delete();
      MblMessage.MessageProperties properties = uploadProperties.remove(file);
      if (properties != null)
        notifyListeners(properties.getUploadCategoryName(), new UploadEvent(UPLOAD_RESULT.SUCCESS, properties.getUploadMessageProperties()));
    }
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
   * Queues the message for the channel, as uploadToDefinitionChannel does; an alert gets the
   * severity priority, so that it is sent first and anyUnsentSeverities sees it until it is sent.
   */
  public void uploadToDataChannel(MblMessage message, UploadChannel.UPLOADCHANNEL channel) throws UploadException
  {
    try
    {
      writeUpload(message, channel, (message instanceof AlertMbl) ? SEVERITY_PRIORITY : DATA_PRIORITY);
    }
    catch (UploadDisabledException | IOException e)
    {
      throw new UploadException("Upload of " + message.getTargetId() + " not queued: " + e.getMessage(), e);
    }
  }

  /** Whether an alert upload is still waiting in the sending directory. */
  public boolean anyUnsentSeverities()
  {
    String dir = uploadDir().getPath();
    String[] names = new File(dir, UploadUtilities.SENDINGDIR).list();
    for (String name : (names == null) ? new String[0] : names)
    {
      if (UploadFinalName.isValidName(name, dir) == VALIDCODE.VALID && new UploadFinalName(name, dir).getPriority() == SEVERITY_PRIORITY)
        return true;
    }
    return false;
  }

  /**
   * Has the queued uploads sent now instead of at the next upload; the sender takes the files of
   * the sending directory in order.
   */
  public void uploadNow(int requests) throws uploadException
  {
    if (logger.isDebugEnabled())
      logger.debug("Upload now requested (" + requests + ")");
    sender.execute(this::sendQueued);
  }
}
