/*
 * Lists the application metadata areas the agent keeps (the directories below
 * sysman/emd/state/applications of the state directory) as source listings for the remote caches,
 * each named under the same relative path on the host.
 */
package oracle.sysman.gcagent.app;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.remote.RemoteCache;
import oracle.sysman.gcagent.util.remote.RemoteCacheSourceListing;

public class RemoteCacheApplicationAreaBuilder
{
	public List<RemoteCacheSourceListing> buildAllAppMetadataListing()
	{
		List<RemoteCacheSourceListing> listings = new ArrayList<RemoteCacheSourceListing>();
		File base = new File(RemoteCache.Roots.AGENT_APPLICATION_STATE.buildPath(SystemProperties.getStateDir()));
		File[] areas = base.listFiles();
		if (areas == null)
			return listings;
		for (File area : areas)
		{
			if (!area.isDirectory())
				continue;
			RemoteCacheSourceListing listing = new RemoteCacheSourceListing(area.getName(), true);
			listing.addDirectory(area, RemoteCache.Roots.AGENT_APPLICATION_STATE.buildPath("").replaceAll("^/+", "") + "/" + area.getName());
			listings.add(listing);
		}
		return listings;
	}
}
