/*
 * A source of rows of a data item, fetched one at a time; row sources are stacked into a tree.
 */
package oracle.sysman.gcagent.target.rowsource;

public abstract class Rowsource
{
  public static class RowSourceCancelFetchException extends Exception
  {
  }
}
