/*
 * The local content meant for a remote cache: entries keyed by their path relative to the
 * cache root, with the plug-in or application area they belong to. A full listing stands for
 * all content of its owner, so what the host has beyond it may be removed.
 */
package oracle.sysman.gcagent.util.remote;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import oracle.sysman.gcagent.common.FileStats;
import oracle.sysman.gcagent.common.StringUtils;

public class RemoteCacheSourceListing
{
    private final Map<String, FileStats> listing = new TreeMap<String, FileStats>();
    private RemoteCacheUtils.PluginID pluginID;
    private String applicationArea;
    private boolean fullListing = true;

    public RemoteCacheSourceListing()
    {
    }

    public RemoteCacheSourceListing(Map<String, FileStats> entries)
    {
        listing.putAll(entries);
    }

    public RemoteCacheSourceListing(RemoteCacheUtils.PluginID pluginID)
    {
        this.pluginID = pluginID;
    }

    public RemoteCacheSourceListing(String applicationArea, boolean fullListing)
    {
        this.applicationArea = applicationArea;
        this.fullListing = fullListing;
    }

    public Map<String, FileStats> get()
    {
        return listing;
    }

    public boolean isEmpty()
    {
        return listing.isEmpty();
    }

    public RemoteCacheUtils.PluginID getPluginID()
    {
        return pluginID;
    }

    public String getApplicationArea()
    {
        return applicationArea;
    }

    public boolean isFullListing()
    {
        return fullListing;
    }

    /**
     * Takes in the entries of another listing (its entries win on the same name).
     */
    public void updateListing(RemoteCacheSourceListing other)
    {
        listing.putAll(other.get());
    }

    /**
     * Adds localDir and everything below it, named under remoteDir (relative to the cache root).
     */
    public void addDirectory(File localDir, String remoteDir)
    {
        if (!localDir.isDirectory())
            return;
        if (!StringUtils.isEmpty(remoteDir))
            listing.put(remoteDir, new FileStats(remoteDir, localDir.getAbsolutePath(), true, localDir.lastModified(), 0, null, null));
        File[] children = localDir.listFiles();
        if (children == null)
            return;
        for (File child : children)
        {
            String name = StringUtils.isEmpty(remoteDir) ? child.getName() : remoteDir + "/" + child.getName();
            if (child.isDirectory())
                addDirectory(child, name);
            else
                listing.put(name, new FileStats(name, child.getAbsolutePath(), false, child.lastModified(), child.length(),
                        child.canExecute() ? "750" : null, null));
        }
    }

    @Override
    public String toString()
    {
        return "RemoteCacheSourceListing[" + (pluginID != null ? pluginID : applicationArea) + ",entries=" + listing.size() + "]";
    }

    /** the latest modification time of the listed files, 0 for an empty listing */
    public long getListingTimestamp()
    {
        long latest = 0;
        for (FileStats stats : listing.values())
            latest = Math.max(latest, stats.getLastModified());
        return latest;
    }
}
