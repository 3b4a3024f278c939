/*
 * One collection of a target: a data item collected on a schedule.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

public class CollectionItem
{
  public static class CollectionItemTaskName extends CollectionManager.CollectionTaskName
  {
  }
}
