/*
 * Logger of the web service fetchlets; debug output (FINE) is on when the logger is loggable at
 * FINE.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.core;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FetchletLogger extends Logger
{
  public FetchletLogger(String name)
  {
    super(name, null);
    setParent(Logger.getLogger(""));
  }

  public boolean isDebugOn()
  {
    return isLoggable(Level.FINE);
  }
}
