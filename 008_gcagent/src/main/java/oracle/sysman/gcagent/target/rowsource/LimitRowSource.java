/*
 * Limits its child's rows.
 */
package oracle.sysman.gcagent.target.rowsource;

public class LimitRowSource extends Rowsource
{
}
