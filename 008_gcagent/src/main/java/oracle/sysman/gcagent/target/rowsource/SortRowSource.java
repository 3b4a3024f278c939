/*
 * Sorts its child's rows.
 */
package oracle.sysman.gcagent.target.rowsource;

public class SortRowSource extends Rowsource
{
}
