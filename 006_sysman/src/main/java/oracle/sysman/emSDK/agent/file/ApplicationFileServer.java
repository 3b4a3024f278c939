/*
 * Serves the files of the agent's application areas by application id: the area's directory, one
 * file, the files whose names match a pattern, and when files were last put into or removed from
 * the area.
 */
package oracle.sysman.emSDK.agent.file;

import java.io.FileNotFoundException;
import java.util.Collection;

public interface ApplicationFileServer
{
  /** The absolute path of the named directory of the area, or of the area itself for null. */
  String getApplicationDirectoryPath(String applicationId, String directoryName)
      throws NoSuchApplicationException;

  ApplicationFile getApplicationFile(String applicationId, String fileName)
      throws FileNotFoundException, NoSuchApplicationException;

  /** The area's files whose names match the regular expression as a whole. */
  Collection<ApplicationFile> listApplicationFiles(String applicationId, String filterRegexp)
      throws NoSuchApplicationException;

  Collection<ApplicationFile> listApplicationFiles(String applicationId)
      throws NoSuchApplicationException;

  /** When files were last put into the area (milliseconds since the epoch), 0 if never. */
  long lastPutTime(String applicationId) throws NoSuchApplicationException;

  /** When files were last removed from the area (milliseconds since the epoch), 0 if never. */
  long lastRemoveTime(String applicationId) throws NoSuchApplicationException;
}
