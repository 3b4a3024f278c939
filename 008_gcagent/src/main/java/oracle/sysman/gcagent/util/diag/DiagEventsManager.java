/*
 * Diagnostic events: named points in the agent's code that can be set, for diagnosis or tests,
 * through the configuration property _diagEvent.<name>; its value is the event's value. A set
 * event that the code passes is logged with the key/value pairs the code gives; an event that is
 * not set costs a lookup only.
 */
package oracle.sysman.gcagent.util.diag;

import java.util.Arrays;

import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class DiagEventsManager
{
  public static final String EVENT_PROPERTY_PREFIX = "_diagEvent.";

  private static final Logger logger = LoggingManager.getLogger(DiagEventsManager.class);
  private static final DiagEventsManager s_instance = new DiagEventsManager();

  public static DiagEventsManager getInstance()
  {
    return s_instance;
  }

  /** The event's value, or null when it is not set; a set event is logged with the keys. */
  public String getEventSingleValue(String eventName, String... keyValues)
  {
    String value = ConfigManager.getInstance().getProperty(EVENT_PROPERTY_PREFIX + eventName);
    if (value != null)
      logger.info("Diagnostic event " + eventName + "=" + value + " at " + Arrays.toString(keyValues));
    return value;
  }

  /** The event's value as true/false, or the default when the event is not set. */
  public Boolean getEventSingleBoolValue(String eventName, Boolean defaultValue, String... keyValues)
  {
    String value = getEventSingleValue(eventName, keyValues);
    return (value == null) ? defaultValue : Boolean.valueOf(value.trim());
  }

  /** Marks that the code passed the event point; logged when the event is set. */
  public void checkEvent(String eventName, String... keyValues)
  {
    getEventSingleValue(eventName, keyValues);
  }
}
