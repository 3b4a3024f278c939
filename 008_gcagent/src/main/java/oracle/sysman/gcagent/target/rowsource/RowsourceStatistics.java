/*
 * Statistics of row sources.
 */
package oracle.sysman.gcagent.target.rowsource;

public class RowsourceStatistics
{
}
