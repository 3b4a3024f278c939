/*
 * File helpers of the agent's state storage: names washed so that any target name or type can be
 * a file name (and unwashed back), directory creation and clean-up.
 */
package oracle.sysman.gcagent.util.resource.file;

import java.io.File;

import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.util.logging.Logger;

public class FileOperations
{
  /** Characters that may not stand in a file name; each is written as '%' and two hex digits. */
  private static final String UNSAFE = "%/\\:*?\"<>|";

  public static String wash(String name)
  {
    StringBuilder sb = new StringBuilder(name.length() + 8);
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (UNSAFE.indexOf(c) >= 0 || c < 0x20)
        sb.append('%').append(String.format("%02X", (int) c));
      else
        sb.append(c);
    }
    return sb.toString();
  }

  public static String unwash(String washed)
  {
    StringBuilder sb = new StringBuilder(washed.length());
    for (int i = 0; i < washed.length(); i++)
    {
      char c = washed.charAt(i);
      if (c == '%' && i + 2 < washed.length())
      {
        sb.append((char) Integer.parseInt(washed.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else
        sb.append(c);
    }
    return sb.toString();
  }

  /** Makes the directory (and its parents) when missing; false, logged, when that fails. */
  public static boolean createDir(String dir, Logger logger)
  {
    File file = new File(dir);
    if (file.isDirectory() || file.mkdirs() || file.isDirectory())
      return true;
    logger.error("Unable to create directory " + dir);
    return false;
  }

  /** Deletes everything below the directory, and the directory itself when removeRoot. */
  public static void cleanup(String dir, boolean removeRoot)
  {
    File root = new File(dir);
    if (removeRoot)
    {
      FileUtils.recursiveDelete(root);
      return;
    }
    File[] children = root.listFiles();
    if (children != null)
    {
      for (File child : children)
        FileUtils.recursiveDelete(child);
    }
  }
}
