/*
 * Keeps track of the agent's long operations; LONGOP_CATEGORY tells which kind of work a task
 * is, so the agent can report its long operations by kind.
 */
package oracle.sysman.gcagent.tmmain.execution;

public class LongOpManager
{
  public static enum LONGOP_CATEGORY
  {
    COLLECTION_TASK, SYSTEM_TASK
  }
}
