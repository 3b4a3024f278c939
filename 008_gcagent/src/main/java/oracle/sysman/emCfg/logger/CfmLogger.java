/*
 * The log of one configuration plug-in: a java.util.logging logger that writes to the session's
 * log file only.
 */
package oracle.sysman.emCfg.logger;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class CfmLogger extends Logger
{
  public CfmLogger(String name, File logFile) throws IOException
  {
    super(name, null);
    logFile.getParentFile().mkdirs();
    FileHandler handler = new FileHandler(logFile.getPath(), true);
    handler.setFormatter(new SimpleFormatter());
    addHandler(handler);
    setUseParentHandlers(false);
    // Known to the LogManager, so its handler is closed when the JVM ends.
    java.util.logging.LogManager.getLogManager().addLogger(this);
  }
}
