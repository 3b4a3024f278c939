/*
 * Small helpers shared by the metric tools and the fetchlet: XML escaping, path clean-up,
 * temporary directories and reading a password from the user.
 */
package oracle.sysman.gcagent.addon.cli.muws.util;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import oracle.sysman.emctl.util.passwd.PasswordException;
import oracle.sysman.gcagent.addon.cli.muws.util.console.InputConsole;

public class MuwsUtil
{
  public static String escapeXML(String text)
  {
    if (text == null)
      return "";
    StringBuilder buf = new StringBuilder(text.length());
    for (char c : text.toCharArray())
    {
      switch (c)
      {
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '&': buf.append("&amp;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&apos;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  /** Uses forward slashes and collapses repeated separators. */
  public static String fixPath(String path)
  {
    return path.replace('\\', '/').replaceAll("/{2,}", "/");
  }

  /** Creates a new, empty directory under parentDir and returns its path. */
  public static String createTempDirectory(String parentDir) throws IOException
  {
    File parent = new File(parentDir);
    parent.mkdirs();
    return fixPath(Files.createTempDirectory(parent.toPath(), "mea").toString());
  }

  /** Reads a password without echo from the terminal, or as a line of input when there is none. */
  public static String readPassword(String username, String prompt) throws PasswordException
  {
    Console console = System.console();
    try {
      if (console != null) {
        char[] password = console.readPassword("%s", prompt);
        return password == null ? null : new String(password);
      }
      InputConsole.print(prompt);
      return InputConsole.readLine();
    } catch (Exception e) {
      throw new PasswordException("Could not read the password of " + username, e);
    }
  }
}
