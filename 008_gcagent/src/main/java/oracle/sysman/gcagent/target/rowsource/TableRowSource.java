/*
 * Returns rows of a table.
 */
package oracle.sysman.gcagent.target.rowsource;

public abstract class TableRowSource extends Rowsource
{
}
