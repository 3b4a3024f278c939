/*
 * The schedule terms of the agent's client interface. TimeUnit is the unit a schedule's duration is
 * given in (a command-line blackout's -day and -hhmm durations), each with its length.
 */
package oracle.sysman.emSDK.agent.client;

public class TMSchedule
{
  public static enum TimeUnit
  {
    MINUTES(60000L), HOURS(3600000L), DAYS(86400000L);

    private final long millis;

    private TimeUnit(long millis)
    {
      this.millis = millis;
    }

    /** The length of count units in milliseconds. */
    public long toMillis(long count)
    {
      return count * millis;
    }
  }
}
