/*
 * An execution item of a plug-in: something the plug-in provides for collections to run, by the
 * kind of item (a fetchlet) and its name.
 */
package oracle.sysman.gcagent.metadata;

public class ExecutionItem
{
  /** The kinds of execution items. */
  public static enum TYPE
  {
    FETCHLET
  }
}
