/*
 * The command line of an internal command: its program and its arguments, to which the arguments
 * of the request are appended.
 */
package oracle.sysman.gcagent.util.jobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InternalCommand
{
  private final String       command;

  private final List<String> arguments;

  public InternalCommand(String command, String... arguments)
  {
    this.command = command;
    this.arguments = Arrays.asList(arguments);
  }

  public String getCommand()
  {
    return command;
  }

  /**
   * The command's own arguments followed by those of the request (none for null).
   */
  public List<String> getArguments(List<String> requestArguments)
  {
    List<String> args = new ArrayList<String>(arguments);
    if (requestArguments != null)
      args.addAll(requestArguments);
    return args;
  }
}
