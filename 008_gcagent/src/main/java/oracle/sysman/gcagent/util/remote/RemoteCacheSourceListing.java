/*
 * The local content meant for a remote cache: entries keyed by their path relative to the
 * cache root, with the plug-in or application area they belong to. A full listing stands for
 * all content of its owner, so what the host has beyond it may be removed.
 */
package oracle.sysman.gcagent.util.remote;

import java.io.File;
import java.util.List;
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

    /**
     * As addDirectory, filtered by the manifest (null: all). With the root included everything
     * below localDir is taken, else only the inclusions (a directory with all below it); an
     * exclusion leaves out what its pattern matches (a directory with all below it). Names and
     * patterns are paths relative to localDir.
     */
    public void addDirectory(File localDir, String remoteDir, RemotePluginManifest manifest)
    {
        RemoteCacheSourceListing all = new RemoteCacheSourceListing();
        all.addDirectory(localDir, remoteDir);
        String prefix = StringUtils.isEmpty(remoteDir) ? "" : remoteDir + "/";
        for (Map.Entry<String, FileStats> entry : all.get().entrySet())
        {
            String path = entry.getKey().startsWith(prefix) ? entry.getKey().substring(prefix.length()) : "";
            if (manifest == null || ((manifest.isRootIncluded() || matches(manifest.getInclusionSpecs(), path))
                                     && !matches(manifest.getExclusionSpecs(), path)))
                listing.put(entry.getKey(), entry.getValue());
        }
    }

    /** whether a spec names the path, or a directory spec a directory above it */
    private static boolean matches(List<?> specs, String path)
    {
        if (specs == null || path.isEmpty())
            return false;
        for (Object spec : specs)
        {
            boolean exclusion = spec instanceof RemotePluginManifest.ExclusionSpec;
            boolean directory = exclusion ? ((RemotePluginManifest.ExclusionSpec) spec).isDirectory()
                                          : ((RemotePluginManifest.InclusionSpec) spec).isDirectory();
            for (String part = path; part != null; part = directory ? parent(part) : null)
            {
                if (exclusion ? part.matches(((RemotePluginManifest.ExclusionSpec) spec).getRegex())
                              : part.equals(((RemotePluginManifest.InclusionSpec) spec).getName()))
                    return true;
            }
        }
        return false;
    }

    private static String parent(String path)
    {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? null : path.substring(0, slash);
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
