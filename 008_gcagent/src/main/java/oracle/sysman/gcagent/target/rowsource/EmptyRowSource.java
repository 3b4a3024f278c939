/*
 * A row source with no rows.
 */
package oracle.sysman.gcagent.target.rowsource;

public class EmptyRowSource extends Rowsource
{
}
