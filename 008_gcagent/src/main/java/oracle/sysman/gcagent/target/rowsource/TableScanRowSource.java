/*
 * Scans a table of rows.
 */
package oracle.sysman.gcagent.target.rowsource;

public class TableScanRowSource extends Rowsource
{
}
