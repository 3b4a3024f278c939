/*
 * Path helpers of the metadata loading. getLocationAbsPath resolves a location that a metadata
 * file names against that file's directory; an absolute location stands as it is.
 */
package oracle.sysman.gcagent.metadata.impl;

import java.io.File;

public class MetadataUtils
{
  public static String getLocationAbsPath(File baseDir, String location)
  {
    File file = new File(location);
    return file.isAbsolute() ? file.getPath() : new File(baseDir, location).getAbsolutePath();
  }
}
