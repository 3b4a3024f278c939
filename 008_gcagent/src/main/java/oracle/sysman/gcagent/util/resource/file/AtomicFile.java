/*
 * A file that is replaced as a whole: atomicWrite hands out a temporary file beside it
 * (<name>.atomictmp) to write, atomicClose moves that over the file in one step, so a reader sees
 * the old contents or the new, never a part. atomicOpen prepares reading the file; a temporary
 * file left by an interrupted update is never read (isAtomicTemp tells such files apart).
 */
package oracle.sysman.gcagent.util.resource.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AtomicFile
{
  public static final String TEMP_SUFFIX = ".atomictmp";

  private final File file;
  private final File temp;
  private boolean writing;

  public AtomicFile(String path)
  {
    this.file = new File(path);
    this.temp = new File(path + TEMP_SUFFIX);
  }

  /** Whether the file name is that of a temporary file of an update. */
  public static boolean isAtomicTemp(String name)
  {
    return name.endsWith(TEMP_SUFFIX);
  }

  /** Prepares reading: getFile is then the file itself. */
  public synchronized void atomicOpen()
  {
    writing = false;
  }

  /** Starts an update: getFile is then the temporary file to write (its directory is made). */
  public synchronized void atomicWrite()
  {
    writing = true;
    temp.getAbsoluteFile().getParentFile().mkdirs();
  }

  /** Completes the update: the temporary file replaces the file. */
  public synchronized void atomicClose()
      throws IOException
  {
    if (!writing)
      return;
    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    writing = false;
  }

  /** The file to read, or during an update the temporary file to write. */
  public synchronized File getFile()
  {
    return writing ? temp : file;
  }

  /** Deletes the file and any temporary file of it. */
  public synchronized boolean delete()
  {
    temp.delete();
    return file.delete() || !file.exists();
  }
}
