/*
 * File helpers of the agent's state storage: names washed so that any target name or type can be
 * a file name (and unwashed back), directory creation and clean-up. A washed name too long for a
 * file name becomes "~" and the MD5 of the name; such names are kept in the wash mapping
 * (washMapping.properties of the directory given to init), which loadWashMapping reads back.
 */
package oracle.sysman.gcagent.util.resource.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.util.logging.Logger;

public class FileOperations
{
  /** Characters that may not stand in a file name; each is written as '%' and two hex digits. */
  private static final String UNSAFE = "%/\\:*?\"<>|~";

  /** Longer washed names are replaced by "~" and the name's MD5. */
  private static final int MAX_WASHED_LENGTH = 200;
  public static final String WASH_MAPPING_FILE = "washMapping.properties";

  private static File s_dir;
  private static final Properties s_mapping = new Properties();

  /** The directory whose wash mapping is used. */
  public static synchronized void init(File dir)
  {
    s_dir = dir;
  }

  /** Reads the wash mapping of the directory given to init (none when the file is not there). */
  public static synchronized void loadWashMapping()
  {
    s_mapping.clear();
    File file = (s_dir == null) ? null : new File(s_dir, WASH_MAPPING_FILE);
    if (file == null || !file.isFile())
      return;
    try (InputStream in = new FileInputStream(file))
    {
      s_mapping.load(in);
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Unable to read the wash mapping " + file, e);
    }
  }

  private static synchronized String hashed(String name)
  {
    String key = "~" + StringUtils.calcTargetGUID(name, "");
    if (!name.equals(s_mapping.getProperty(key)))
    {
      s_mapping.setProperty(key, name);
      if (s_dir != null)
      {
        try (OutputStream out = new FileOutputStream(new File(s_dir, WASH_MAPPING_FILE)))
        {
          s_mapping.store(out, null);
        }
        catch (IOException e)
        {
          throw new IllegalStateException("Unable to write the wash mapping in " + s_dir, e);
        }
      }
    }
    return key;
  }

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
    return (sb.length() > MAX_WASHED_LENGTH) ? hashed(name) : sb.toString();
  }

  public static String unwash(String washed)
  {
    synchronized (FileOperations.class)
    {
      String name = s_mapping.getProperty(washed);
      if (name != null)
        return name;
    }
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
