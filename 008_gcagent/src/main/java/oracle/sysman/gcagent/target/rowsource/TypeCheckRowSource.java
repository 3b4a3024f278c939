/*
 * Checks the types of its child's rows.
 */
package oracle.sysman.gcagent.target.rowsource;

public class TypeCheckRowSource extends Rowsource
{
}
