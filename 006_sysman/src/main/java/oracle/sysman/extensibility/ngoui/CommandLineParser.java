/*
 * Parses -<name> <value> pairs for the options added with addOption. An option is either required
 * or optional, and either must carry a non-empty value or may be given empty. A missing required
 * option, an empty value where one is needed, or an unknown option prints the message and the
 * usage and ends the JVM with status 1.
 */
package oracle.sysman.extensibility.ngoui;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandLineParser {
  private final Map<Argument, boolean[]> options = new LinkedHashMap<Argument, boolean[]>();
  private final Map<Argument, String> values = new HashMap<Argument, String>();

  public void addOption(Argument argument, boolean required, boolean needsValue) {
    options.put(argument, new boolean[] { required, needsValue });
  }

  public void parse(String[] args) {
    for (int i = 0; i < args.length; i++) {
      Argument argument = find(args[i]);
      if (argument == null)
        fail("Unknown option: " + args[i]);
      String value = i + 1 < args.length && find(args[i + 1]) == null ? args[++i] : "";
      values.put(argument, value);
    }
    for (Map.Entry<Argument, boolean[]> option : options.entrySet()) {
      String value = values.get(option.getKey());
      if (value == null && option.getValue()[0])
        fail("Missing required option: -" + option.getKey().getArgName());
      if (value != null && value.trim().length() == 0 && option.getValue()[1])
        fail("Option -" + option.getKey().getArgName() + " needs a value");
    }
  }

  public String getString(Argument argument) {
    return values.get(argument);
  }

  private Argument find(String arg) {
    for (Argument argument : options.keySet()) {
      if (arg.equals("-" + argument.getArgName()))
        return argument;
    }
    return null;
  }

  private void fail(String message) {
    System.err.println(message);
    StringBuilder usage = new StringBuilder("Usage:");
    for (Map.Entry<Argument, boolean[]> option : options.entrySet()) {
      String text = " -" + option.getKey().getArgName() + " <value>";
      usage.append(option.getValue()[0] ? text : " [" + text.trim() + "]");
    }
    System.err.println(usage);
    System.exit(1);
  }
}
