/*
 * The channels the agent uploads on. Each has the one-letter prefix its upload file names carry
 * (upl<prefix>_P<priority>_S<stream>_I<id>) and the upload type the management server is told;
 * files of the on-demand channel are not sent but removed.
 */
package oracle.sysman.gcagent.upload;

public class UploadChannel
{
  public static enum UPLOADCHANNEL
  {
    DATA("d", "DATA"),
    UPLOADONDEMAND("o", "UPLOADONDEMAND");

    private final String prefix;
    private final String uploadType;

    private UPLOADCHANNEL(String prefix, String uploadType)
    {
      this.prefix = prefix;
      this.uploadType = uploadType;
    }

    public String getprefix()
    {
      return prefix;
    }

    public String getUploadType()
    {
      return uploadType;
    }

    /** The channel of the prefix; an unknown prefix is an IllegalArgumentException. */
    public static UPLOADCHANNEL getChannel(String prefix)
    {
      for (UPLOADCHANNEL channel : values())
      {
        if (channel.prefix.equals(prefix))
          return channel;
      }
      throw new IllegalArgumentException("Unknown upload channel prefix " + prefix);
    }

    /** The channel of the prefix; the priority does not change it. */
    public static UPLOADCHANNEL getChannel(String prefix, int priority)
    {
      return getChannel(prefix);
    }

    /** The channel of the upload type; an unknown type is an IllegalArgumentException. */
    public static UPLOADCHANNEL getChannelByUploadType(String uploadType)
    {
      for (UPLOADCHANNEL channel : values())
      {
        if (channel.uploadType.equals(uploadType))
          return channel;
      }
      throw new IllegalArgumentException("Unknown upload type " + uploadType);
    }
  }
}
