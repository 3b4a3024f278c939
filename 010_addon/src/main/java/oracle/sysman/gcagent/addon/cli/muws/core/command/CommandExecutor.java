/*
 * Runs one command of a metric tool: makes the data object its options fill, executes it and
 * tells whether it succeeded, keeping the exception when it did not.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command;

import oracle.sysman.gcagent.addon.cli.muws.core.command.data.CommandData;

public abstract class CommandExecutor
{
  private Exception exception;

  public abstract CommandData createDataObject();

  /** Does the command's work; a failure is kept for getException. */
  public void execute(CommandData data)
  {
    exception = null;
    try {
      run(data);
    } catch (Exception e) {
      exception = e;
    }
  }

  protected abstract void run(CommandData data) throws Exception;

  public boolean success()
  {
    return exception == null;
  }

  public Exception getException()
  {
    return exception;
  }
}
