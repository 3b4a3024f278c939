/*
 * Events about the agent itself (its availability, its subsystems, its targets), raised by the
 * agent's parts through addEvent, which writes them to the agent's log.
 */
package oracle.sysman.gcagent.tmmain.event;

import java.util.Date;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class AgentEvents
{
  private static final Logger logger = LoggingManager.getLogger(AgentEvents.class);
  private static final AgentEvents s_instance = new AgentEvents();

  public static enum EventTypes
  {
    AGENT_AVAILABLE, AGENT_UNAVAILABLE, AGENT_DEFAULT_TIMEZONE_INUSE, AGENT_SUBSYSTEM_DISABLED,
    AGENT_SUBSYSTEM_ENABLED, AGENT_SECURE_CHANNEL_STATUS, AGENT_TARGET_BROKEN, AGENT_INVALID_TARGET_TYPE
  }

  /** An event: its type, when it was raised, and what it says. */
  public static class EventPayload
  {
    private final EventTypes type;
    private final Date timestamp;
    private final String details;

    protected EventPayload(EventTypes type, Date timestamp, String details)
    {
      this.type = type;
      this.timestamp = timestamp;
      this.details = details;
    }

    @Override
    public String toString()
    {
      return type + "@" + timestamp + "[" + details + "]";
    }
  }

  /** The agent is (CLEAR) or was (CRITICAL) available at a time. */
  public static class EventPayloadStatus extends EventPayload
  {
    public EventPayloadStatus(EventTypes type, Date timestamp, AlertDescription.AlertSeverity severity)
    {
      super(type, timestamp, "severity=" + severity);
    }
  }

  /** Whether the agent runs on the JVM's default time zone because none is configured. */
  public static class EventPayloadDefaultTZInUse extends EventPayload
  {
    public EventPayloadDefaultTZInUse(EventTypes type, boolean inUse)
    {
      super(type, new Date(), "inUse=" + inUse);
    }
  }

  /** A subsystem of the agent stopped working, with the reason. */
  public static class EventPayloadSubsystemDisabled extends EventPayload
  {
    public EventPayloadSubsystemDisabled(EventTypes type, String subsystem, String reason, String detail)
    {
      super(type, new Date(), subsystem + ": " + reason + ((detail == null) ? "" : " (" + detail + ")"));
    }
  }

  /** A subsystem of the agent works again. */
  public static class EventPayloadSubsystemEnabled extends EventPayload
  {
    public EventPayloadSubsystemEnabled(EventTypes type, String subsystem)
    {
      super(type, new Date(), subsystem);
    }
  }

  /** Whether the agent's secure channel for running commands as other users is in order. */
  public static class EventPayloadSecureChannel extends EventPayload
  {
    public EventPayloadSecureChannel(EventTypes type, boolean ok)
    {
      super(type, new Date(), "ok=" + ok);
    }
  }

  /** Something happened to one target (e.g. it broke). */
  public static class EventPayloadTarget extends EventPayload
  {
    public EventPayloadTarget(EventTypes type, TargetID targetId)
    {
      super(type, new Date(), String.valueOf(targetId));
    }
  }

  /** A target type's metadata could not be used. */
  public static class EventPayloadInvalidTargetType extends EventPayload
  {
    public EventPayloadInvalidTargetType(String targetType, Exception cause)
    {
      super(EventTypes.AGENT_INVALID_TARGET_TYPE, new Date(), targetType + ": " + cause);
    }
  }

  public static AgentEvents getInstance()
  {
    return s_instance;
  }

  public void addEvent(EventPayload event)
  {
    logger.info("Agent event " + event);
  }
}
