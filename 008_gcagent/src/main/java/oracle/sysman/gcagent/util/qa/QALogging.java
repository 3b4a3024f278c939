/*
 * Loggers for quality checks: named QA.<name>, so that one log setting (e.g. the QA category at
 * DEBUG) turns on what the agent reports for testing.
 */
package oracle.sysman.gcagent.util.qa;

import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class QALogging
{
  public static final String QA_PREFIX = "QA.";

  public static Logger getQALogger(String name)
  {
    return LoggingManager.getLogger(QA_PREFIX + name);
  }
}
