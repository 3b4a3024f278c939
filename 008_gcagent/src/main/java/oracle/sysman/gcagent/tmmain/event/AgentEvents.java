/*
 * Events about the agent itself (its availability, its subsystems, its targets), raised by the
 * agent's parts through addEvent. Each event goes to the management server as an alert of the
 * agent's own target (the oracle_emd target), through the upload path of the collection's alerts:
 * the event type is the alert's metric, with the event's severity, time, subject (key) and text.
 * Events raised while the agent target is not loaded yet are held and go with the next one.
 */
package oracle.sysman.gcagent.tmmain.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.target.interaction.execution.ResponseHandler;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class AgentEvents
{
  private static final Logger logger = LoggingManager.getLogger(AgentEvents.class);
  private static final AgentEvents s_instance = new AgentEvents();

  /** Events raised before the agent target was known, in their order. */
  private final List<EventPayload> held = new ArrayList<EventPayload>();

  public static enum EventTypes
  {
    AGENT_AVAILABLE, AGENT_UNAVAILABLE, AGENT_DEFAULT_TIMEZONE_INUSE, AGENT_SUBSYSTEM_DISABLED,
    AGENT_SUBSYSTEM_ENABLED, AGENT_SECURE_CHANNEL_STATUS, AGENT_TARGET_BROKEN, AGENT_INVALID_TARGET_TYPE
  }

  /** An event: its type, when it was raised, how bad it is, what it is about and what it says. */
  public static class EventPayload
  {
    private final EventTypes type;
    private final Date timestamp;
    private final AlertDescription.AlertSeverity severity;
    private final String key;
    private final String details;

    protected EventPayload(EventTypes type, Date timestamp, AlertDescription.AlertSeverity severity, String key,
                           String details)
    {
      this.type = type;
      this.timestamp = timestamp;
      this.severity = severity;
      this.key = key;
      this.details = details;
    }

    /** The event as an alert of the agent's target. */
    AlertDescription toAlert(TargetID agentTargetId)
    {
      return new AlertDescription(agentTargetId, type.name(), null, key, null, severity, details, null, null, null,
                                  AlertDescription.AlertType.METRIC_THRESHOLD_ALERT, null, timestamp);
    }

    @Override
    public String toString()
    {
      return type + "@" + timestamp + "[" + severity + ((key == null) ? "" : " " + key) + ": " + details + "]";
    }
  }

  /** The agent is (CLEAR) or was (CRITICAL) available at a time. */
  public static class EventPayloadStatus extends EventPayload
  {
    public EventPayloadStatus(EventTypes type, Date timestamp, AlertDescription.AlertSeverity severity)
    {
      super(type, timestamp, severity, null, (type == EventTypes.AGENT_UNAVAILABLE) ? "The agent was down" : "The agent is up");
    }
  }

  /** Whether the agent runs on the JVM's default time zone because none is configured. */
  public static class EventPayloadDefaultTZInUse extends EventPayload
  {
    public EventPayloadDefaultTZInUse(EventTypes type, boolean inUse)
    {
      super(type, new Date(), inUse ? AlertDescription.AlertSeverity.SEVERITY_WARNING
          : AlertDescription.AlertSeverity.SEVERITY_CLEAR, null, "inUse=" + inUse);
    }
  }

  /** A subsystem of the agent stopped working, with the reason. */
  public static class EventPayloadSubsystemDisabled extends EventPayload
  {
    public EventPayloadSubsystemDisabled(EventTypes type, String subsystem, String reason, String detail)
    {
      super(type, new Date(), AlertDescription.AlertSeverity.SEVERITY_CRITICAL, subsystem,
            reason + ((detail == null) ? "" : " (" + detail + ")"));
    }
  }

  /** A subsystem of the agent works again. */
  public static class EventPayloadSubsystemEnabled extends EventPayload
  {
    public EventPayloadSubsystemEnabled(EventTypes type, String subsystem)
    {
      super(type, new Date(), AlertDescription.AlertSeverity.SEVERITY_CLEAR, subsystem, subsystem + " is enabled");
    }
  }

  /** Whether the agent's secure channel for running commands as other users is in order. */
  public static class EventPayloadSecureChannel extends EventPayload
  {
    public EventPayloadSecureChannel(EventTypes type, boolean ok)
    {
      super(type, new Date(), ok ? AlertDescription.AlertSeverity.SEVERITY_CLEAR
          : AlertDescription.AlertSeverity.SEVERITY_CRITICAL, null, "ok=" + ok);
    }
  }

  /** Something happened to one target (e.g. it broke). */
  public static class EventPayloadTarget extends EventPayload
  {
    public EventPayloadTarget(EventTypes type, TargetID targetId)
    {
      super(type, new Date(), AlertDescription.AlertSeverity.SEVERITY_CRITICAL, String.valueOf(targetId),
            String.valueOf(targetId));
    }
  }

  /** A target type's metadata could not be used. */
  public static class EventPayloadInvalidTargetType extends EventPayload
  {
    public EventPayloadInvalidTargetType(String targetType, Exception cause)
    {
      super(EventTypes.AGENT_INVALID_TARGET_TYPE, new Date(), AlertDescription.AlertSeverity.SEVERITY_CRITICAL,
            targetType, targetType + ": " + cause);
    }
  }

  public static AgentEvents getInstance()
  {
    return s_instance;
  }

  /** Sends the event as an alert of the agent target that TargetManager has loaded. */
  public void addEvent(EventPayload event)
  {
    logger.info("Agent event " + event);
    TargetInstance agentTarget = TargetManager.getInstance().getAgentTarget();
    sendEvent(event, (agentTarget == null) ? null : agentTarget.getID());
  }

  /**
   * Uploads the held events and this one as alerts of the agent target; without an agent target
   * they are held.
   */
  void sendEvent(EventPayload event, TargetID agentTargetId)
  {
    List<AlertDescription> alerts = new ArrayList<AlertDescription>();
    synchronized (held)
    {
      held.add(event);
      if (agentTargetId == null)
        return;
      for (EventPayload e : held)
        alerts.add(e.toAlert(agentTargetId));
      held.clear();
    }
    ResponseHandler.newResponseHandler(logger).reportAlert(alerts);
  }
}
