/*
 * A file of an application's area as the agent's file service hands it out: its name and a stream
 * of its contents.
 */
package oracle.sysman.emSDK.agent.file;

import java.io.InputStream;

public interface ApplicationFile
{
  /** The file's name within its application area. */
  String getName();

  /** A new stream of the file's contents, which the caller closes; null when it cannot be read. */
  InputStream getRawContents();
}
