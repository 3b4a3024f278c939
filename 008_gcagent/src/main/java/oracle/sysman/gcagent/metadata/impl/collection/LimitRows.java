/*
 * Limits a metric collection's rows to the top rows by a sort column.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

public class LimitRows
{
  public static enum SortOrder { ASCENDING, DESCENDING }
}
