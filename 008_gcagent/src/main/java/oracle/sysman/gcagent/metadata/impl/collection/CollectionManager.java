/*
 * Schedules and runs the collections of every target.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

public class CollectionManager
{
  public static class CollectionTaskName
  {
  }
}
