/*
 * Traces row sources.
 */
package oracle.sysman.gcagent.target.rowsource;

public class RowSourceTrace
{
}
