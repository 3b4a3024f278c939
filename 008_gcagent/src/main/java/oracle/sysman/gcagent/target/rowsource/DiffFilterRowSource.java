/*
 * Filters rows unchanged since the last collection.
 */
package oracle.sysman.gcagent.target.rowsource;

public class DiffFilterRowSource extends Rowsource
{
}
