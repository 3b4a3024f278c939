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

    public synchronized void addPluginRoot(String pluginID, String pluginVersion, RemotePluginRoot root)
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
    public synchronized RemotePluginRoot getRemotePluginRoot(String pluginID, String pluginVersion)
    {
        return pluginRoots.get(RemoteCacheUtils.generatePluginKey(pluginID, pluginVersion));
    }

    /** what was pushed of the plug-in; when not known yet, what the manager's persistent state holds (keyed by plug-in and host) */
    public synchronized Map<String, FileStats> getPluginCacheState(String pluginID, String pluginVersion) throws IOException
    {
        Map<String, FileStats> state = pluginCacheState.get(RemoteCacheUtils.generatePluginKey(pluginID, pluginVersion));
        RemoteCacheState.RemoteCachePersistentStateMgr stateMgr = RemoteCacheManager.getInstance().getStateMgr();
        if (state == null && stateMgr != null)
            state = stateMgr.fetchState(RemoteCacheUtils.generatePluginKeyForHost(onHost, pluginID, pluginVersion));
        return state == null ? new TreeMap<String, FileStats>() : new TreeMap<String, FileStats>(state);
    }

    public synchronized void setPluginCacheState(String pluginID, String pluginVersion, Map<String, FileStats> state) throws IOException
    {
        pluginCacheState.put(RemoteCacheUtils.generatePluginKey(pluginID, pluginVersion), new TreeMap<String, FileStats>(state));
        RemoteCacheState.RemoteCachePersistentStateMgr stateMgr = RemoteCacheManager.getInstance().getStateMgr();
        if (stateMgr != null)
            stateMgr.writeState(RemoteCacheUtils.generatePluginKeyForHost(onHost, pluginID, pluginVersion), state);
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

    /** Listings of all application metadata areas to keep on the host (the agent's application areas). */
    public List<RemoteCacheSourceListing> buildAllAppMetadataListing()
    {
        return RemoteCacheManager.getInstance().buildAllAppMetadataListing();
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

    private final Map<String, String> discoveryRoots = new TreeMap<String, String>();
    private RemoteCacheOperation activeOperation;

    /** the plug-ins (ID and version) whose roots the cache has */
    public synchronized List<String[]> getPlugins()
    {
        List<String[]> plugins = new ArrayList<String[]>();
        for (String key : pluginRoots.keySet())
        {
            int sep = key.lastIndexOf(RemoteCacheUtils.PLUGIN_KEY_SEPARATOR);
            if (sep > 0)
                plugins.add(new String[] { key.substring(0, sep), key.substring(sep + RemoteCacheUtils.PLUGIN_KEY_SEPARATOR.length()) });
        }
        return plugins;
    }

    /** the plug-in's scripts directory on the host */
    public String getPluginScriptsDir(String pluginID, String pluginVersion)
    {
        return getPluginDir(pluginID, pluginVersion, RemotePluginRoot.PluginDirectory.PluginDirType.SCRIPTS);
    }

    /** the plug-in's archives directory on the host */
    public String getPluginArchivesDir(String pluginID, String pluginVersion)
    {
        return getPluginDir(pluginID, pluginVersion, RemotePluginRoot.PluginDirectory.PluginDirType.ARCHIVE);
    }

    private String getPluginDir(String pluginID, String pluginVersion, RemotePluginRoot.PluginDirectory.PluginDirType type)
    {
        RemotePluginRoot root = getRemotePluginRoot(pluginID, pluginVersion);
        String dir = root == null ? null : root.getRemoteDirectory(type);
        return dir == null ? null : FileUtils.connect(rootDir, dir);
    }

    /** the agent's own scripts on the host */
    public String getCoreScriptsDir()
    {
        return FileUtils.connect(remoteEmdRoot, "sysman", "admin", "scripts");
    }

    /** where remote fetchlets keep their state on the host */
    public String getFetchletStateDir()
    {
        return FileUtils.connect(remoteAgentStateDir, "sysman", "emd", "state");
    }

    /** the value of a system property of the host for the plug-in, or null when it has none */
    public String getPropertyValue(RemoteSystemProperty property, String pluginID, String pluginVersion)
    {
        switch (property)
        {
        case SCRIPTSDIR:
            return getPluginScriptsDir(pluginID, pluginVersion);
        case PERLBIN:
            return defaultPerlBin;
        case EMDROOT:
            return remoteEmdRoot;
        case AGENTSTATEDIR:
            return remoteAgentStateDir;
        case PLUGIN_ROOT:
            return getPluginRoot(pluginID, pluginVersion);
        case PLUGIN_ARCHIVE:
            return getPluginArchivesDir(pluginID, pluginVersion);
        case CORE_SCRIPTSDIR:
        case SDK_SCRIPTSDIR:
            return getCoreScriptsDir();
        default:
            return null;
        }
    }

    public synchronized void addDiscoveryRoot(String name, String root)
    {
        discoveryRoots.put(name, root);
    }

    public synchronized Map<String, String> getDiscoveryRoots()
    {
        return new TreeMap<String, String>(discoveryRoots);
    }

    /** whether the plug-in was pushed to the host before */
    public boolean isInitialized(String pluginID, String pluginVersion)
    {
        try
        {
            return !getPluginCacheState(pluginID, pluginVersion).isEmpty();
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** whether the plug-in's local content differs from what was pushed; true when that cannot be told */
    public boolean requiresContentPushedFromCache(String pluginID, String pluginVersion)
    {
        try
        {
            return new RemoteCacheUpdater(this).computePushDirectivesFromCache(pluginID, pluginVersion).requiresPush();
        }
        catch (RemoteCacheListingException e)
        {
            return true;
        }
    }

    public synchronized boolean isAppAreaInitialized()
    {
        return !appCacheState.isEmpty();
    }

    public boolean requiresAppMetadataContentPushedFromCache()
    {
        try
        {
            return new RemoteCacheUpdater(this).computeApplicationPushDirectivesFromCache().requiresPush();
        }
        catch (RemoteCacheListingException e)
        {
            return true;
        }
    }

    /** Queues a push of the plug-in; the returned operation is committed when it is done. */
    public RemoteCacheOperation submitPushPluginRequest(String pluginID, String pluginVersion)
    {
        return submit(new RemoteCacheOperation.RemoteCachePluginOperation(pluginID, pluginVersion));
    }

    /** Queues a push of all application areas; the returned operation is committed when it is done. */
    public RemoteCacheOperation submitPushApplicationAreas()
    {
        List<RemoteCacheOperation.RemoteCacheAppMetadataOperation> ops = new ArrayList<RemoteCacheOperation.RemoteCacheAppMetadataOperation>();
        for (RemoteCacheSourceListing area : buildAllAppMetadataListing())
        {
            ops.add(new RemoteCacheOperation.RemoteCacheAppMetadataOperation(area.getApplicationArea(), area.get().keySet(), true,
                RemoteCacheOperation.RemoteCacheAppMetadataOperation.OPER_TYPE.ADD));
        }
        return submit(new RemoteCacheOperation.RemoteCacheCompositeOperation(null, ops, false));
    }

    private synchronized RemoteCacheOperation submit(RemoteCacheOperation operation)
    {
        activeOperation = RemoteCacheManager.getInstance().submit(onHost, operation);
        return activeOperation;
    }

    public synchronized RemoteCacheOperation getActiveOperation()
    {
        return activeOperation;
    }

    public synchronized void clearActiveOperation()
    {
        activeOperation = null;
    }

    /** Pushes the listed content with the cache's update credentials; returns the host's listing after it. */
    public RemoteCacheListing pushContent(List<RemoteCacheSourceListing> sourceListings)
        throws RemoteCacheListingException, IOException, RemoteCacheUpdater.RemoteCacheUpdateException
    {
        return new RemoteCacheUpdater(this).pushContent(updateCredentials, adminCredentials, sourceListings);
    }

    public void removeContent(List<RemoteCacheSourceListing> sourceListings) throws RemoteCacheUpdater.RemoteCacheUpdateException
    {
        new RemoteCacheUpdater(this).removeContent(updateCredentials, sourceListings);
    }
}
