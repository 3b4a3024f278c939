/*
 * A task built from a template of steps that registers cleanup actions to run when it ends.
 */
package oracle.sysman.gcagent.task;

public abstract class AbstractTemplateTask<T> extends Task<T>
{
  /**
   * Something the task must undo when it ends, whether it succeeded or not.
   */
  public interface CleanupAction
  {
    void doCleanup();

    String getName();
  }

  protected AbstractTemplateTask(String name)
  {
    super(name);
  }
}
