/*
 * Filters its child's rows.
 */
package oracle.sysman.gcagent.target.rowsource;

public class FilterRowSource extends Rowsource
{
}
