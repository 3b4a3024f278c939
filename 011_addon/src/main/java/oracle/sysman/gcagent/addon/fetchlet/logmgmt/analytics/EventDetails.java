/*
 * A target event the log monitoring fetchlet acts on: the target and whether it entered a
 * blackout.
 */
package oracle.sysman.gcagent.addon.fetchlet.logmgmt.analytics;

public class EventDetails
{
  private String  targetName;
  private String  targetType;
  private boolean blackoutEntry;

  public String getTargetName()
  {
    return targetName;
  }

  public void setTargetName(String targetName)
  {
    this.targetName = targetName;
  }

  public String getTargetType()
  {
    return targetType;
  }

  public void setTargetType(String targetType)
  {
    this.targetType = targetType;
  }

  public boolean isBlackoutEntry()
  {
    return blackoutEntry;
  }

  public void setBlackoutEntry(boolean blackoutEntry)
  {
    this.blackoutEntry = blackoutEntry;
  }
}
