/*
 * The agent's cache of plug-in content on one monitored host: where it lives there (root and
 * sbin root, agent home and state), who updates it, the local plug-in roots it is filled from,
 * and the last known remote state of each plug-in and application area.
 */
package oracle.sysman.gcagent.util.remote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.sysman.emSDK.agent.auth.TMSSHAuthScheme;
import oracle.sysman.gcagent.common.FileStats;
import oracle.sysman.gcagent.common.FileUtils;

public class RemoteCache
{
    /**
     * Directories below an agent home or state directory on the host.
     */
    public static enum Roots
    {
        BIN_DIR("bin"),
        AGENT_APPLICATION_STATE("sysman/emd/state/applications"),
        AGENT_ME_BASE("sysman/emd/metricExtLib");

        private final String relativePath;

        Roots(String relativePath)
        {
            this.relativePath = relativePath;
        }

        public String buildPath(String base)
        {
            return FileUtils.connect(base, relativePath);
        }
    }

    private final String onHost;
    private final String rootDir;
    private final String sbinRoot;
    private TMSSHAuthScheme updateCredentials;
    private TMSSHAuthScheme adminCredentials;
    private String defaultPerlBin = "";
    private String remoteEmdRoot;
    private String remoteAgentStateDir;
    private final Map<String, RemotePluginRoot> pluginRoots = new HashMap<String, RemotePluginRoot>();
    private final Map<String, Map<String, FileStats>> pluginCacheState = new HashMap<String, Map<String, FileStats>>();
    private final Map<String, Map<String, FileStats>> appCacheState = new TreeMap<String, Map<String, FileStats>>();

    public RemoteCache(String onHost, String rootDir, String sbinRoot, TMSSHAuthScheme updateCredentials)
    {
        this.onHost = onHost;
        this.rootDir = rootDir;
        this.sbinRoot = sbinRoot;
        this.updateCredentials = updateCredentials;
        this.remoteEmdRoot = rootDir;
        this.remoteAgentStateDir = rootDir;
    }

    public String getOnHost()
    {
        return onHost;
    }

    public String getRootDir()
    {
        return rootDir;
    }

    public String getSbinRoot()
    {
        return sbinRoot;
    }

    public String getSbinDir()
    {
        return FileUtils.connect(sbinRoot, "sbin");
    }

    public TMSSHAuthScheme getUpdateCredentials()
    {
        return updateCredentials;
    }

    public void setUpdateCredentials(TMSSHAuthScheme updateCredentials)
    {
        this.updateCredentials = updateCredentials;
    }

    public TMSSHAuthScheme getAdminCredentials()
    {
        return adminCredentials;
    }

    public void setAdminCredentials(TMSSHAuthScheme adminCredentials)
    {
        this.adminCredentials = adminCredentials;
    }

    public String getUpdateUser()
    {
        return updateCredentials == null ? null : updateCredentials.getUsername();
    }

    public String getAdminUser()
    {
        return adminCredentials == null ? null : adminCredentials.getUsername();
    }

    /** the directory of the host's perl; empty takes perl from the PATH */
    public String getDefaultPerlBin()
    {
        return defaultPerlBin;
    }

    public void setDefaultPerlBin(String defaultPerlBin)
    {
        this.defaultPerlBin = defaultPerlBin == null ? "" : defaultPerlBin;
    }

    public String getRemoteEmdRoot()
    {
        return remoteEmdRoot;
    }

    public void setRemoteEmdRoot(String remoteEmdRoot)
    {
        this.remoteEmdRoot = remoteEmdRoot;
    }

    public String getRemoteAgentStateDir()
    {
        return remoteAgentStateDir;
    }

    public void setRemoteAgentStateDir(String remoteAgentStateDir)
    {
        this.remoteAgentStateDir = remoteAgentStateDir;
    }

    public void addPluginRoot(String pluginID, String pluginVersion, RemotePluginRoot root)
    {
        root.setCacheRoot(rootDir);
        pluginRoots.put(RemoteCacheUtils.generatePluginKey(pluginID, pluginVersion), root);
    }

    /** the plug-in's directory on the host, or null when the plug-in has no root here */
    public String getPluginRoot(String pluginID, String pluginVersion)
    {
        RemotePluginRoot root = getRemotePluginRoot(pluginID, pluginVersion);
        return root == null ? null : root.getRemotePluginRoot();
    }

    /** the local directories of the plug-in and where they go in this cache */
    public RemotePluginRoot getRemotePluginRoot(String pluginID, String pluginVersion)
    {
        return pluginRoots.get(RemoteCacheUtils.generatePluginKey(pluginID, pluginVersion));
    }

    public synchronized Map<String, FileStats> getPluginCacheState(String pluginID, String pluginVersion) throws IOException
    {
        Map<String, FileStats> state = pluginCacheState.get(RemoteCacheUtils.generatePluginKey(pluginID, pluginVersion));
        return state == null ? new TreeMap<String, FileStats>() : new TreeMap<String, FileStats>(state);
    }

    public synchronized void setPluginCacheState(String pluginID, String pluginVersion, Map<String, FileStats> state) throws IOException
    {
        pluginCacheState.put(RemoteCacheUtils.generatePluginKey(pluginID, pluginVersion), new TreeMap<String, FileStats>(state));
    }

    public synchronized Map<String, FileStats> getApplicationCacheState(String appArea) throws IOException
    {
        Map<String, FileStats> state = appCacheState.get(appArea);
        return state == null ? new TreeMap<String, FileStats>() : new TreeMap<String, FileStats>(state);
    }

    public synchronized void setApplicationCacheState(String appArea, Map<String, FileStats> state) throws IOException
    {
        appCacheState.put(appArea, new TreeMap<String, FileStats>(state));
    }

    public synchronized List<String> getAllAppAreas()
    {
        return new ArrayList<String>(appCacheState.keySet());
    }

    /**
     * Listings of all application metadata areas to keep on the host; none are kept locally
     * apart from the plug-ins.
     */
    public List<RemoteCacheSourceListing> buildAllAppMetadataListing()
    {
        return Collections.emptyList();
    }

    /**
     * Names (relative to the cache root) of the executables that must run from the sbin root.
     */
    public Collection<String> getSecureExecutableNamesFromSource()
    {
        return Collections.emptyList();
    }

    @Override
    public String toString()
    {
        return "RemoteCache[" + onHost + ":" + rootDir + "]";
    }
}
