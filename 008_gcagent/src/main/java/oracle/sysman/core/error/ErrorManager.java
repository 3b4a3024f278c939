/*
 * Keeps the error facilities that the process has set up; a program initializes the facilities
 * whose errors it reports (the agent: EMA) at start.
 */
package oracle.sysman.core.error;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ErrorManager
{
  private static final ErrorManager s_instance = new ErrorManager();

  private final Set<String> facilities = new CopyOnWriteArraySet<String>();

  public static ErrorManager getInstance()
  {
    return s_instance;
  }

  public void initFacility(String facility)
  {
    facilities.add(facility);
  }

  public boolean isFacilityInitialized(String facility)
  {
    return facilities.contains(facility);
  }
}
