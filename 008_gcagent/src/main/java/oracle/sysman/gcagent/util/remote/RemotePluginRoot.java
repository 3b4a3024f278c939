/*
 * The local directories of one plug-in that go to a remote cache, each with the directory it
 * takes under the cache root.
 */
package oracle.sysman.gcagent.util.remote;

import java.util.LinkedHashMap;
import java.util.Map;

public class RemotePluginRoot
{
    private final Map<String, String> directories = new LinkedHashMap<String, String>();

    /**
     * localDir's content goes to remoteDir (relative to the cache root).
     */
    public void addDirectory(String localDir, String remoteDir)
    {
        directories.put(localDir, remoteDir);
    }

    /** local directory to remote directory */
    public Map<String, String> getDirectories()
    {
        return directories;
    }
}
