/*
 * Takes the rows of a metric as a metric projection produces them, one array of column values a
 * row, in the order of the projection's columns.
 */
package oracle.sysman.gcagent.metadata;

public interface FetchWriter
{
  void row(Object[] values);
}
