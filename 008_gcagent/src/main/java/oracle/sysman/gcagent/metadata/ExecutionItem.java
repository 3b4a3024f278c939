/*
 * An item the agent executes for a data item: what kind it is (a fetchlet).
 */
package oracle.sysman.gcagent.metadata;

public class ExecutionItem
{
  public static enum TYPE
  {
    FETCHLET
  }
}
