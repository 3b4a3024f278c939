/*
 * Base of a plug-in that the configuration framework runs in its own JVM. The framework builds it
 * from a context, calls invoke for an action and abort to stop it; reports go to the context.
 */
package oracle.sysman.emCfg.common;

import oracle.sysman.emCfg.logger.CfmLogger;
import oracle.sysman.emCfg.types.Environment;

public abstract class CfmInternalPlugIn
{
  protected CfmLogger plugInLogger;
  protected Aggregate aggregate;
  private final IInternalPlugInContext context;

  public CfmInternalPlugIn(IInternalPlugInContext context)
  {
    this.context = context;
    plugInLogger = context.getLogger();
    aggregate = context.getAggregate();
  }

  public abstract boolean invoke(String actionID, int stepIndex, int microStepIndex, String[] args) throws Exception;

  public abstract void abort();

  public abstract int getWeight();

  public void reportProgress(String report)
  {
    context.reportProgress(report);
  }

  public void reportError(String report)
  {
    context.reportError(report);
  }

  public Environment getEnv()
  {
    return context.getEnv();
  }
}
