/*
 * The options given to one command, by name (-name), checked against those it requires.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command.data;

import java.util.HashMap;

public class CommandData
{
  private final String[] requiredOptions;
  private HashMap<String, String> data = new HashMap<String, String>();

  public CommandData(String... requiredOptions)
  {
    this.requiredOptions = requiredOptions;
  }

  public void setData(HashMap<String, String> data)
  {
    this.data = data;
  }

  public String get(String option)
  {
    return data.get(option);
  }

  /** True when every required option has a value. */
  public boolean validate()
  {
    for (String option : requiredOptions)
    {
      String value = data.get(option);
      if (value == null || value.trim().length() == 0)
        return false;
    }
    return true;
  }
}
