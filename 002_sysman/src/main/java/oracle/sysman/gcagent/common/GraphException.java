/*
 * An edge could not be added to a graph (it would close a cycle).
 */
package oracle.sysman.gcagent.common;

public class GraphException extends Exception
{
  private static final long serialVersionUID = 1L;

  public GraphException(String message)
  {
    super(message);
  }
}
