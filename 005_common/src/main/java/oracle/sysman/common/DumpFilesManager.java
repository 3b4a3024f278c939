/*
 * Hands out the files that a kind of dump is written to, <dir>/<prefix>_<n><suffix>, keeping at
 * most maxNumOfFiles of them. The first numOfRestrictFiles dumps are kept for good; after that the
 * oldest of the others is reused. With a maximum of 0 no file is handed out.
 */
package oracle.sysman.common;

import java.io.File;

public class DumpFilesManager
{
  private final File dir;
  private final String prefix;
  private final String suffix;
  private int maxNumOfFiles;
  private int numOfRestrictFiles;
  /** How many dumps were handed out. */
  private int count;

  public DumpFilesManager(int maxNumOfFiles, int numOfRestrictFiles, File dir, String prefix, String suffix)
  {
    this.maxNumOfFiles = maxNumOfFiles;
    this.numOfRestrictFiles = numOfRestrictFiles;
    this.dir = dir;
    this.prefix = prefix;
    this.suffix = suffix;
  }

  public synchronized void setMaxNumOfFiles(int maxNumOfFiles)
  {
    this.maxNumOfFiles = maxNumOfFiles;
  }

  public synchronized void setNumOfRestrictFiles(int numOfRestrictFiles)
  {
    this.numOfRestrictFiles = numOfRestrictFiles;
  }

  /** The file for the next dump, or null when no dump may be written. */
  public synchronized File getDumpFile()
  {
    int max = Math.max(0, maxNumOfFiles);
    int kept = Math.max(0, Math.min(numOfRestrictFiles, max));
    if (max == 0 || (count >= kept && max == kept))
      return null;
    int index = (count < kept) ? count : kept + (count - kept) % (max - kept);
    count++;
    return new File(dir, prefix + "_" + index + suffix);
  }
}
