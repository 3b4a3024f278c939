/*
 * Logger of code shared by the agent and its companion processes, in java.util.logging's terms
 * (severe, warn, info, fine, finer); it writes to the program's log4j log: finer as TRACE, fine
 * as DEBUG, severe as ERROR.
 */
package oracle.sysman.common.services.logging;

import org.apache.log4j.Level;

public class Logger
{
  private final org.apache.log4j.Logger log;

  Logger(org.apache.log4j.Logger log)
  {
    this.log = log;
  }

  public boolean isFinerEnabled()
  {
    return log.isEnabledFor(Level.TRACE);
  }

  public boolean isFineEnabled()
  {
    return log.isDebugEnabled();
  }

  public void finer(String msg)
  {
    log.trace(msg);
  }

  public void fine(String msg)
  {
    log.debug(msg);
  }

  public void info(String msg)
  {
    log.info(msg);
  }

  public void warn(String msg)
  {
    log.warn(msg);
  }

  public void warn(String msg, Throwable t)
  {
    log.warn(msg, t);
  }

  public void severe(String msg)
  {
    log.error(msg);
  }

  public void severe(String msg, Throwable t)
  {
    log.error(msg, t);
  }
}
