/*
 * Hands out the loggers of code shared by the agent and its companion processes.
 */
package oracle.sysman.common.services.logging;

public class LoggingService
{
  public static Logger getLogger(Class<?> cls)
  {
    return new Logger(org.apache.log4j.Logger.getLogger(cls.getName()));
  }
}
