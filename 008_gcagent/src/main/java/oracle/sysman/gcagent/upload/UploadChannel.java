/*
 * The channels the agent uploads on: collected data (alerts, metric data), target definitions
 * (metadata), and uploads made on demand. Each has the letter that follows "upl" in the names of
 * its upload files and the upload type the management server is told.
 */
package oracle.sysman.gcagent.upload;

public class UploadChannel
{
  public static enum UPLOADCHANNEL
  {
    DATA("d", "DATA"),
    DEFINITION("m", "METADATA"),
    UPLOADONDEMAND("o", "ONDEMAND");

    private final String prefix;
    private final String uploadType;

    private UPLOADCHANNEL(String prefix, String uploadType)
    {
      this.prefix = prefix;
      this.uploadType = uploadType;
    }

    public String getPrefix()
    {
      return prefix;
    }

    public String getUploadType()
    {
      return uploadType;
    }

    /** The channel of the file name letter; an unknown letter is an IllegalArgumentException. */
    public static UPLOADCHANNEL getChannel(String prefix)
    {
      for (UPLOADCHANNEL channel : values())
      {
        if (channel.prefix.equals(prefix))
          return channel;
      }
      throw new IllegalArgumentException("Invalid channel prefix " + prefix);
    }

    /** The channel of the file name letter, for an upload of the priority (0 or more). */
    public static UPLOADCHANNEL getChannel(String prefix, int priority)
    {
      if (priority < 0)
        throw new IllegalArgumentException("Invalid upload priority " + priority);
      return getChannel(prefix);
    }

    public static UPLOADCHANNEL getChannelByUploadType(String uploadType)
    {
      for (UPLOADCHANNEL channel : values())
      {
        if (channel.uploadType.equals(uploadType))
          return channel;
      }
      throw new IllegalArgumentException("Invalid upload type " + uploadType);
    }
  }
}
