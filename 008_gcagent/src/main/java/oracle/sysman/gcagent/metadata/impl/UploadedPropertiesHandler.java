/*
 * Remembers, per target, the properties last prepared for upload to the management server
 * ("latest") and the ones the server confirmed ("uploaded"), with the target's broken code under
 * __T_BROKENNESS_, so a target can tell whether its dynamic properties changed since. The getters
 * hand out copies (null when nothing is known), which callers may change.
 */
package oracle.sysman.gcagent.metadata.impl;

import java.util.HashMap;
import java.util.Map;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.common.MaskedProperties;

public class UploadedPropertiesHandler
{
  private static final String BROKEN_CODE = "__T_BROKENNESS_";

  private static final UploadedPropertiesHandler instance = new UploadedPropertiesHandler();

  private final Map<TargetID, MaskedProperties> latest = new HashMap<TargetID, MaskedProperties>();

  private final Map<TargetID, MaskedProperties> uploaded = new HashMap<TargetID, MaskedProperties>();

  public static UploadedPropertiesHandler getInstance()
  {
    return instance;
  }

  public synchronized void saveLatestProperties(TargetID id, Map<String, String> props)
  {
    latest.put(id, toProperties(props));
  }

  public synchronized void saveUploadedProperties(TargetID id, Map<String, String> props)
  {
    uploaded.put(id, toProperties(props));
  }

  /**
   * Records the broken code of the target in both states it has.
   */
  public synchronized void updateBrokenness(TargetID id, String brokenCode)
  {
    for (Map<TargetID, MaskedProperties> states : java.util.Arrays.asList(latest, uploaded))
    {
      MaskedProperties props = states.get(id);
      if (props != null)
        props.setProperty(BROKEN_CODE, brokenCode);
    }
  }

  public synchronized MaskedProperties getLatestProperties(TargetID id)
  {
    return copy(latest.get(id));
  }

  public synchronized MaskedProperties getUploadedProperties(TargetID id)
  {
    return copy(uploaded.get(id));
  }

  public synchronized void deleteUploadState(TargetID id)
  {
    latest.remove(id);
    uploaded.remove(id);
  }

  private static MaskedProperties toProperties(Map<String, String> props)
  {
    MaskedProperties ret = new MaskedProperties();
    for (Map.Entry<String, String> entry : props.entrySet())
    {
      if (entry.getValue() != null)
        ret.setProperty(entry.getKey(), entry.getValue());
    }
    return ret;
  }

  private static MaskedProperties copy(MaskedProperties props)
  {
    if (props == null)
      return null;
    MaskedProperties ret = new MaskedProperties();
    ret.putAll(props);
    return ret;
  }
}
