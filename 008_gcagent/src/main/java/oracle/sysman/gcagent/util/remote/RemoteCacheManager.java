/*
 * Keeps the remote caches of the monitored hosts, one a host, and builds the local source
 * listings of the content each operation pushes.
 */
package oracle.sysman.gcagent.util.remote;

import oracle.sysman.gcagent.app.RemoteCacheApplicationAreaBuilder;
import oracle.sysman.gcagent.common.FileStats;
import java.util.Collection;
import java.util.ArrayList;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sysman.emSDK.agent.auth.TMSSHAuthScheme;

public class RemoteCacheManager
{
    private static final RemoteCacheManager instance = new RemoteCacheManager();
    private final Map<String, RemoteCache> caches = new ConcurrentHashMap<String, RemoteCache>();
    private final Map<String, RemoteCacheSourceListing> sourceListings = new ConcurrentHashMap<String, RemoteCacheSourceListing>();

    public static RemoteCacheManager getInstance()
    {
        return instance;
    }

    public RemoteCache newRemoteCache(String onHost, String remoteCacheRoot, String remoteCacheSbinRoot, TMSSHAuthScheme updateCreds)
    {
        RemoteCache cache = new RemoteCache(onHost, remoteCacheRoot, remoteCacheSbinRoot, updateCreds);
        caches.put(onHost, cache);
        return cache;
    }

    public RemoteCache getRemoteCache(String onHost)
    {
        return caches.get(onHost);
    }

    public void removeRemoteCache(String onHost)
    {
        caches.remove(onHost);
    }

    /**
     * The source listing of the plug-in kept by the last build that persisted it, or null.
     */
    public RemoteCacheSourceListing getCachedSourceListing(String pluginID, String pluginVersion)
    {
        return sourceListings.get(RemoteCacheUtils.generatePluginKey(pluginID, pluginVersion));
    }

    /**
     * Lists the local content the operation pushes to the cache: for a plug-in, every directory of
     * its plug-in root as the directory's manifest filters it; for an application area added, the
     * files of the area it names; a composite operation lists those of each of its operations.
     * persist keeps a plug-in's listing for getCachedSourceListing.
     */
    public List<RemoteCacheSourceListing> buildSourceContent(RemoteCache remoteCache, RemoteCacheOperation operation, boolean persist)
            throws IOException
    {
        List<RemoteCacheOperation.RemoteCachePluginOperation> pluginOps = new ArrayList<RemoteCacheOperation.RemoteCachePluginOperation>();
        List<RemoteCacheOperation.RemoteCacheAppMetadataOperation> appOps = new ArrayList<RemoteCacheOperation.RemoteCacheAppMetadataOperation>();
        if (operation instanceof RemoteCacheOperation.RemoteCachePluginOperation)
            pluginOps.add((RemoteCacheOperation.RemoteCachePluginOperation) operation);
        else if (operation instanceof RemoteCacheOperation.RemoteCacheAppMetadataOperation)
            appOps.add((RemoteCacheOperation.RemoteCacheAppMetadataOperation) operation);
        else if (operation instanceof RemoteCacheOperation.RemoteCacheCompositeOperation)
        {
            pluginOps.addAll(((RemoteCacheOperation.RemoteCacheCompositeOperation) operation).getPluginOperations());
            appOps.addAll(((RemoteCacheOperation.RemoteCacheCompositeOperation) operation).getAppMetadataOperations());
        }
        else
            throw new IllegalArgumentException("Unsupported operation: " + operation);
        List<RemoteCacheSourceListing> listings = new ArrayList<RemoteCacheSourceListing>();
        for (RemoteCacheOperation.RemoteCachePluginOperation pluginOp : pluginOps)
        {
            RemotePluginRoot root = remoteCache.getRemotePluginRoot(pluginOp.getPluginID(), pluginOp.getPluginVersion());
            if (root == null)
                throw new IOException("No plug-in root for " + pluginOp.getName() + " in " + remoteCache);
            RemoteCacheSourceListing listing = new RemoteCacheSourceListing(
                    new RemoteCacheUtils.PluginID(pluginOp.getPluginID(), pluginOp.getPluginVersion()));
            for (Map.Entry<String, String> dir : root.getDirectories().entrySet())
                listing.addDirectory(new File(dir.getKey()), dir.getValue(), root.getManifest(dir.getValue()));
            if (persist)
                sourceListings.put(pluginOp.getName(), listing);
            listings.add(listing);
        }
        for (RemoteCacheOperation.RemoteCacheAppMetadataOperation appOp : appOps)
        {
            RemoteCacheSourceListing listing = appOp.getType() == RemoteCacheOperation.RemoteCacheAppMetadataOperation.OPER_TYPE.ADD
                ? buildAppMetadatSourceContent(remoteCache, appOp, appOp.getType()) : null;
            if (listing != null)
                listings.add(listing);
        }
        return listings;
    }

    private RemoteCacheState.RemoteCachePersistentStateMgr stateMgr;
    private RemoteCacheApplicationAreaBuilder appAreaBuilder;

    /**
     * Sets where the caches' state is kept and how the application areas are listed.
     */
    public void init(RemoteCacheState.RemoteCachePersistentStateMgr stateMgr, RemoteCacheApplicationAreaBuilder appAreaBuilder)
    {
        this.stateMgr = stateMgr;
        this.appAreaBuilder = appAreaBuilder;
    }

    public RemoteCacheState.RemoteCachePersistentStateMgr getStateMgr()
    {
        return stateMgr;
    }

    public List<RemoteCacheSourceListing> buildAllAppMetadataListing()
    {
        return appAreaBuilder == null ? Collections.<RemoteCacheSourceListing>emptyList() : appAreaBuilder.buildAllAppMetadataListing();
    }

    public Collection<RemoteCache> getRemoteCaches()
    {
        return new ArrayList<RemoteCache>(caches.values());
    }

    /**
     * The listing of the files of the operation's application area that the operation names (all
     * of them for a full listing), or null when the area has none.
     */
    public static RemoteCacheSourceListing buildAppMetadatSourceContent(RemoteCache remoteCache,
        RemoteCacheOperation.RemoteCacheAppMetadataOperation operation, RemoteCacheOperation.RemoteCacheAppMetadataOperation.OPER_TYPE type)
    {
        for (RemoteCacheSourceListing area : getInstance().buildAllAppMetadataListing())
        {
            if (!area.getApplicationArea().equals(operation.getAppName()))
                continue;
            RemoteCacheSourceListing listing = new RemoteCacheSourceListing(area.getApplicationArea(), operation.isFullListing());
            for (Map.Entry<String, FileStats> entry : area.get().entrySet())
            {
                if (operation.isFullListing() || operation.getAppMetadataFileList().contains(entry.getValue().getName()))
                    listing.get().put(entry.getKey(), entry.getValue());
            }
            return listing;
        }
        return null;
    }

    /** Takes the operations for the caches to the updater; the updater sets itself when it starts. */
    public static interface HostOperationSubmitter
    {
        /** @return the operation to wait on: the given one, or a waiting one that contains it */
        RemoteCacheOperation submit(String onHost, RemoteCacheOperation operation);
    }

    private volatile HostOperationSubmitter submitter;

    public void setOperationSubmitter(HostOperationSubmitter submitter)
    {
        this.submitter = submitter;
    }

    /** Hands the operation for the host's cache to the updater; without a started updater, an IllegalStateException. */
    public RemoteCacheOperation submit(String onHost, RemoteCacheOperation operation)
    {
        HostOperationSubmitter s = submitter;
        if (s == null)
            throw new IllegalStateException("The remote cache updater is not started");
        return s.submit(onHost, operation);
    }
}
