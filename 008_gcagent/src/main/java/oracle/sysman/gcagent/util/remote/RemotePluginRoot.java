/*
 * The local directories of one plug-in that go to a remote cache. The plug-in's content lands
 * under <cache root>/<plug-in root name>: a directory dir below the local root rootDir goes to
 * <plug-in root name>/<base>/<dir> there.
 */
package oracle.sysman.gcagent.util.remote;

import java.util.Set;
import java.util.List;
import java.util.ArrayList;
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

    /** A local directory of the plug-in, of one kind, and where it goes in the cache. */
    public static class PluginDirectory
    {
        public static enum PluginDirType
        {
            SCRIPTS, ARCHIVE, METRIC_EXTENSION
        }

        private final PluginDirType type;
        private final String remoteDir;
        private final RemotePluginManifest manifest;

        PluginDirectory(PluginDirType type, String remoteDir, RemotePluginManifest manifest)
        {
            this.type = type;
            this.remoteDir = remoteDir;
            this.manifest = manifest;
        }

        public PluginDirType getType()
        {
            return type;
        }

        /** relative to the cache root */
        public String getRemoteDir()
        {
            return remoteDir;
        }

        /** which files of the directory go to the cache; null: all */
        public RemotePluginManifest getManifest()
        {
            return manifest;
        }
    }

    private final List<PluginDirectory> pluginDirectories = new ArrayList<PluginDirectory>();
    private Set<String> remotableFetchletIDs;

    /**
     * As addDirectory(rootDir, dir, base), and records the directory's kind and manifest.
     */
    public void addDirectory(String rootDir, String dir, String base, PluginDirectory.PluginDirType type,
                             RemotePluginManifest manifest)
    {
        addDirectory(rootDir, dir, base);
        String local = StringUtils.isEmpty(dir) ? rootDir : FileUtils.connect(rootDir, dir);
        pluginDirectories.add(new PluginDirectory(type, directories.get(local), manifest));
    }

    public void addDirectories(String rootDir, List<String> dirs, String base, PluginDirectory.PluginDirType type,
                               RemotePluginManifest manifest)
    {
        for (String dir : dirs)
            addDirectory(rootDir, dir, base, type, manifest);
    }

    public List<PluginDirectory> getPluginDirectories()
    {
        return pluginDirectories;
    }

    /** the first directory of the kind (relative to the cache root), or null */
    public String getRemoteDirectory(PluginDirectory.PluginDirType type)
    {
        for (PluginDirectory dir : pluginDirectories)
        {
            if (dir.getType() == type)
                return dir.getRemoteDir();
        }
        return null;
    }

    /** the manifest of the directory that goes to remoteDir (relative to the cache root), or null: all */
    public RemotePluginManifest getManifest(String remoteDir)
    {
        for (PluginDirectory dir : pluginDirectories)
        {
            if (dir.getRemoteDir().equals(remoteDir))
                return dir.getManifest();
        }
        return null;
    }

    public void setRemotableFetchletIDs(Set<String> remotableFetchletIDs)
    {
        this.remotableFetchletIDs = remotableFetchletIDs;
    }

    public Set<String> getRemotableFetchletIDs()
    {
        return remotableFetchletIDs;
    }
}
