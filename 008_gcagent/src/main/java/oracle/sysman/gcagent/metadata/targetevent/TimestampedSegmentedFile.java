/*
 * A log kept in a directory as a number of segment files (NAME.0, NAME.1, ...) of at most a
 * segment size each. Opening it makes the directory; the writing members come with the code that
 * writes the log.
 */
package oracle.sysman.gcagent.metadata.targetevent;

import java.io.File;
import java.io.IOException;

public class TimestampedSegmentedFile
{
  private final File directory;
  private final String name;
  private final int segments;
  private final int segmentSize;

  public TimestampedSegmentedFile(File directory, String name, int segments, int segmentSize) throws IOException
  {
    if (!directory.isDirectory() && !directory.mkdirs())
    {
      throw new IOException("Cannot create " + directory);
    }
    this.directory = directory;
    this.name = name;
    this.segments = Math.max(1, segments);
    this.segmentSize = segmentSize;
  }
}
