/*
 * The readiness report of an agent started in health report mode: createReport takes down how the
 * startup went (the agent status, each startup step with its time, each component's health),
 * finishReport writes it to
 * the file asked for, or to <stateDir>/sysman/emd/healthReport.txt.
 */
package oracle.sysman.gcagent.tmmain.healthreport;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.tmmain.AgentStatus;
import oracle.sysman.gcagent.tmmain.TMMain;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.config.SystemProperties;

public class HealthReporter
{
  public static final String DEFAULT_REPORT_FILE = "healthReport.txt";

  private static StringBuilder s_report;

  public static synchronized void createReport()
  {
    s_report = new StringBuilder();
    s_report.append("Agent status: ").append(AgentStatus.getCurrentStatus()).append(StringUtils.NL);
    s_report.append("Started at: ").append(TMMain.getInstance().getStartupTime()).append(StringUtils.NL);
    Set<TMComponent> components = new LinkedHashSet<TMComponent>();
    for (TMComponentSvc.Step step : TMMain.getInstance().getTMComponents().getSteps(TMComponentSvc.TMState.STARTUP_P1))
    {
      s_report.append("Startup step ").append(step).append(": ").append(step.getElapsedMillis())
          .append(" ms").append(StringUtils.NL);
      components.add(step.getComponent());
    }
    for (TMComponent component : components)
    {
      StringWriter problems = new StringWriter();
      TMComponent.HEALTHSTATUS health;
      try
      {
        health = component.healthStatus(problems);
      }
      catch (IOException e)
      {
        health = TMComponent.HEALTHSTATUS.CRITICAL;
        problems.append(e.toString());
      }
      s_report.append("Health of ").append(component.getCompId()).append(": ").append(health);
      if (problems.getBuffer().length() > 0)
        s_report.append(" (").append(problems).append(')');
      s_report.append(StringUtils.NL);
    }
  }

  /**
   * Writes the report to the location (the default file when null); the target type, when given,
   * is named in the report as the one it was asked for.
   */
  public static synchronized void finishReport(String location, String targetType)
      throws IOException
  {
    if (s_report == null)
      createReport();
    if (!StringUtils.isEmpty(targetType))
      s_report.append("Target type: ").append(targetType).append(StringUtils.NL);
    File file = StringUtils.isEmpty(location)
        ? new File(FileUtils.connect(SystemProperties.getStateDir(), "sysman", "emd", DEFAULT_REPORT_FILE))
        : new File(location);
    FileUtils.setContents(file, s_report.toString(), false);
  }
}
