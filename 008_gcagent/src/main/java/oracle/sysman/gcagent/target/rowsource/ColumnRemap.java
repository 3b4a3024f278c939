/*
 * Maps columns.
 */
package oracle.sysman.gcagent.target.rowsource;

public class ColumnRemap
{
}
