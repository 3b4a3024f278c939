/*
 * Internal metric of how long each startup step of the agent took: one row per step, with the
 * component, the step id and the milliseconds.
 */
package oracle.sysman.gcagent.tmmain.lifecycle;

import oracle.sysman.emSDK.diagkit.ColTypes.COLTYPES;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.tmmain.TMMain;

/**
 * Publishes an internal metric with one row per STARTUP_P1 step, in the order the lifecycle runs
 * them: the component id's name, the step id and the elapsed milliseconds, all as strings.
 */
public class AgentStartupPerfMetrics extends MetricProjection
{
  /**
   * The order of these columns must match the order of the values in each row that metricValues
   * writes.
   */
  private final MetricColDefn[] columns = {
      new MetricColDefn("Component", COLTYPES.STRING_TYPE.getInstance()),
      new MetricColDefn("Step", COLTYPES.STRING_TYPE.getInstance()),
      new MetricColDefn("ElapsedMs", COLTYPES.STRING_TYPE.getInstance()) };

  @Override
  public MetricColDefn[] metricColumnNames()
  {
    return columns;
  }

  @Override
  public String metricName()
  {
    return "AgentStartupPerf";
  }

  @Override
  public String metricComment()
  {
    return "Time taken by each startup step of the agent";
  }

  @Override
  public void metricValues(FetchWriter fetch)
  {
    // getSteps returns a copy, so this loop does not hold the driver's lock. A step that has not
    // run yet reports -1 ms, and before buildLifecycleStepList the list is empty, so there are no
    // rows.
    for (TMComponentSvc.Step step : TMMain.getInstance().getTMComponents().getSteps(TMComponentSvc.TMState.STARTUP_P1))
      fetch.row(new Object[] { step.getComponent().getCompId().name(), Integer.toString(step.getStepId()),
          Long.toString(step.getElapsedMillis()) });
  }
}
