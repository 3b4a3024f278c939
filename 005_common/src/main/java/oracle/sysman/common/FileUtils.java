/*
 * File helpers shared by the agent and its plug-ins; the agent's gcagent.common.FileUtils
 * extends this class with the rest of its file helpers.
 */
package oracle.sysman.common;

import java.io.File;

public class FileUtils
{
  /** Deletes the file, or the directory with everything below it; true when all is gone. */
  public static boolean recursiveDelete(File file)
  {
    File[] children = file.isDirectory() ? file.listFiles() : null;
    if (children != null)
    {
      for (File child : children)
        recursiveDelete(child);
    }
    return file.delete() || !file.exists();
  }
}
