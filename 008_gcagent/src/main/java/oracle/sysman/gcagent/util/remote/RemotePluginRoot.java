/*
 * The local directories of one plug-in that go to a remote cache. The plug-in's content lands
 * under <cache root>/<plug-in root name>: a directory dir below the local root rootDir goes to
 * <plug-in root name>/<base>/<dir> there.
 */
package oracle.sysman.gcagent.util.remote;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.StringUtils;

public class RemotePluginRoot
{
    private final Map<String, String> directories = new LinkedHashMap<String, String>();
    private String cacheRoot;
    private String pluginRoot = "";

    public void setCacheRoot(String cacheRoot)
    {
        this.cacheRoot = cacheRoot;
    }

    /** the name of the plug-in's directory under the cache root */
    public void setPluginRoot(String pluginRoot)
    {
        this.pluginRoot = pluginRoot;
    }

    public String getPluginRoot()
    {
        return pluginRoot;
    }

    /** the plug-in's directory on the host */
    public String getRemotePluginRoot()
    {
        return FileUtils.connect(cacheRoot, pluginRoot);
    }

    /**
     * rootDir/dir goes to <plug-in root>/base/dir (relative to the cache root); empty parts are
     * left out.
     */
    public void addDirectory(String rootDir, String dir, String base)
    {
        StringBuilder remote = new StringBuilder();
        for (String part : new String[] { pluginRoot, base, dir })
        {
            if (!StringUtils.isEmpty(part))
                remote.append(remote.length() > 0 ? "/" : "").append(part);
        }
        directories.put(StringUtils.isEmpty(dir) ? rootDir : FileUtils.connect(rootDir, dir), remote.toString());
    }

    /** local directory to remote directory (relative to the cache root) */
    public Map<String, String> getDirectories()
    {
        return directories;
    }
}
