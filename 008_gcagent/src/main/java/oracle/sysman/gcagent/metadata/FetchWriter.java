/*
 * Takes the rows of a metric as a metric projection produces them, one array of column values a
 * row, in the order of the projection's columns.
 */
package oracle.sysman.gcagent.metadata;

public interface FetchWriter
{
  void row(Object[] values);

  /**
   * Whether the rows go to a real-time view of the metric (a browser page, a dump) rather than to
   * its periodic collection; a projection that keeps figures between collections leaves them as
   * they are for a real-time view.
   */
  default boolean isCollectionRTM()
  {
    return true;
  }
}
