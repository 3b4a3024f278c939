/*
 * The agent's application file service as fetchlets see it: the server of the application areas'
 * files. The agent's ApplicationMetadataManager is the implementation.
 */
package oracle.sysman.emSDK.agent.file;

import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.gcagent.app.ApplicationMetadataManager;

public interface FileService
{
  public static FileService getInstance()
  {
    return ApplicationMetadataManager.getInstance();
  }

  /** The file server for a fetchlet running in the given context. */
  ApplicationFileServer getApplicationFileServer(FetchletContext context);
}
