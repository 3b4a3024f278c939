/*
 * What the framework hands a plug-in when it builds it: its logger, its parameters, the
 * environment for the commands it runs, and the sink for its progress and error reports.
 */
package oracle.sysman.emCfg.common;

import oracle.sysman.emCfg.logger.CfmLogger;
import oracle.sysman.emCfg.types.Environment;

public interface IInternalPlugInContext
{
  CfmLogger getLogger();

  Aggregate getAggregate();

  Environment getEnv();

  void reportProgress(String report);

  void reportError(String report);
}
