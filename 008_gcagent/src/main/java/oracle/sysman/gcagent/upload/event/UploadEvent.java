/*
 * Tells a listener how an upload of the agent went: its result and the properties the uploader
 * attached to it.
 */
package oracle.sysman.gcagent.upload.event;

import java.util.Collections;
import java.util.Map;

import oracle.sysman.gcagent.upload.UploadManager;

public class UploadEvent
{
  private final UploadManager.UPLOAD_RESULT result;
  private final Map<String, String> properties;

  public UploadEvent(UploadManager.UPLOAD_RESULT result, Map<String, String> properties)
  {
    this.result = result;
    this.properties = Collections.unmodifiableMap(properties);
  }

  public UploadManager.UPLOAD_RESULT getResult()
  {
    return result;
  }

  public Map<String, String> getProperties()
  {
    return properties;
  }

  @Override
  public String toString()
  {
    return result + " " + properties;
  }
}
