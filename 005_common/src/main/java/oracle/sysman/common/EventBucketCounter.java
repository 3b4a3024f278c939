/*
 * Counts events over a sliding time frame (seconds): incEvents records one and tells whether the
 * events within the last time frame have now passed the limit.
 */
package oracle.sysman.common;

import java.util.LinkedList;

public class EventBucketCounter
{
  private final long durationMS;

  private final int maxEvents;

  private final LinkedList<Long> events = new LinkedList<Long>();

  public EventBucketCounter(int durationInSeconds, int maxEvents)
  {
    this.durationMS = durationInSeconds * 1000L;
    this.maxEvents = maxEvents;
  }

  /**
   * @return true when more than the limit of events fell within the last time frame
   */
  public synchronized boolean incEvents()
  {
    long now = System.currentTimeMillis();
    events.addLast(now);
    while (!events.isEmpty() && events.getFirst() <= now - durationMS)
      events.removeFirst();
    return events.size() > maxEvents;
  }

  /** The events within the last time frame. */
  public synchronized int getCount()
  {
    return events.size();
  }
}
