/*
 * The mode the agent runs in, taken from the system property AgentMode: NORMAL (the default), or
 * HEALTH_REPORT, where the agent starts, writes a readiness report and stops.
 */
package oracle.sysman.gcagent.tmmain;

public enum AgentMode
{
  NORMAL, HEALTH_REPORT;

  public static final String PROPERTY = "AgentMode";

  public static AgentMode getMode()
  {
    return HEALTH_REPORT.name().equalsIgnoreCase(System.getProperty(PROPERTY)) ? HEALTH_REPORT : NORMAL;
  }

  public static boolean isHealthReportMode()
  {
    return getMode() == HEALTH_REPORT;
  }
}
