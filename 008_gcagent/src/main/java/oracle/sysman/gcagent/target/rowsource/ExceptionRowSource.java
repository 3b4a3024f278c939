/*
 * A row source that raises an exception.
 */
package oracle.sysman.gcagent.target.rowsource;

public class ExceptionRowSource extends Rowsource
{
}
