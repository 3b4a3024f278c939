/*
 * A file that is replaced as a whole: atomicWrite starts an update, getFile is then the temporary
 * file to write, and atomicClose moves it over the file in one step, so a reader never sees half a
 * value and a crash leaves the old value. atomicOpen starts a read: getFile is the file itself.
 * The temporary file is the file's name with the suffix ".atmp"; isAtomicTemp tells such names.
 */
package oracle.sysman.gcagent.util.resource.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AtomicFile
{
  private static final String TEMP_SUFFIX = ".atmp";

  private final File file;

  private final File temp;

  private boolean writing;

  public AtomicFile(String path)
  {
    this.file = new File(path);
    this.temp = new File(path + TEMP_SUFFIX);
  }

  public static boolean isAtomicTemp(String name)
  {
    return name.endsWith(TEMP_SUFFIX);
  }

  /**
   * Starts a read; an update that was left unfinished is dropped.
   */
  public void atomicOpen()
  {
    writing = false;
    if (temp.exists())
      temp.delete();
  }

  /**
   * Starts an update: the directories of the file are made, getFile is the temporary file.
   */
  public void atomicWrite() throws IOException
  {
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
      throw new IOException("Can't create directory " + dir);
    writing = true;
  }

  /**
   * Ends the update: the temporary file replaces the file.
   */
  public void atomicClose() throws IOException
  {
    if (writing)
    {
      Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      writing = false;
    }
  }

  /**
   * The file to read, or while an update runs, the one to write.
   */
  public File getFile()
  {
    return writing ? temp : file;
  }

  /**
   * Deletes the file and an unfinished update of it.
   */
  public boolean delete()
  {
    temp.delete();
    return file.delete() || !file.exists();
  }

  @Override
  public String toString()
  {
    return file.getPath();
  }
}
