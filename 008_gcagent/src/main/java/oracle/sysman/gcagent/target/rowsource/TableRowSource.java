/*
 * Returns rows of a table.
 */
package oracle.sysman.gcagent.target.rowsource;

public class TableRowSource extends Rowsource
{
}
