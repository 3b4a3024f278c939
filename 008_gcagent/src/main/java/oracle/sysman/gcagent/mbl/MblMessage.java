/*
 * A message the agent uploads in its markup: it writes itself as XML and names the target it is
 * about; it may carry upload properties (a category and name/value pairs) and a time stamp.
 */
package oracle.sysman.gcagent.mbl;

import java.io.StringWriter;
import java.util.Map;

import oracle.sysman.emSDK.agent.TargetID;

public abstract class MblMessage
{
  /** Properties sent with the message's upload. */
  public interface MessageProperties
  {
    Map<String, String> getUploadMessageProperties();

    String getUploadCategoryName();
  }

  public abstract void serializeMessage(StringWriter writer, boolean pretty_print);

  public abstract String getTargetType();

  public abstract String getTargetId();

  public abstract TargetID getContainingTargetId();

  /** @return the upload properties, or null for none */
  public MessageProperties getMessageProperties()
  {
    return null;
  }

  /** @return the time of the message in milliseconds, or null when it has none */
  public Long getMessageTimeStamp()
  {
    return null;
  }
}
