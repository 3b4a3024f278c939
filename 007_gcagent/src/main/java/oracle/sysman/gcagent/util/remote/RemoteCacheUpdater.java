/*
 * Keeps a remote host's cache directory in step with local plugin and application content over
 * SSH. Callers first build directives by comparing a source listing with a remote listing, which
 * comes either from stored cache state or from a live fetch from the host;
 * RemoteCacheUpdateDirectives turns that comparison into push and remove maps. pushContent zips
 * the push set locally, copies the zip and an unzip binary to the host, runs a perl unzip script,
 * may run a shell script for root content, records the new cache state and finally deletes the
 * temporary files on both sides. removeContent runs a perl removal script instead. Each push or
 * removal takes a new session number from a static counter, and every step appends progress to one
 * diagnostics buffer that the instance keeps between calls.
 */
package oracle.sysman.gcagent.util.remote;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.sysman.emSDK.agent.auth.TMSSHAuthScheme;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.common.ExceptionUtils;
import oracle.sysman.gcagent.common.FileStats;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.sshclient.SSHException;
import oracle.sysman.gcagent.sshclient.SSHFileTransferOperations;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class RemoteCacheUpdater
{
	private static final Logger			logger						= LoggingManager.getLogger(RemoteCacheUpdater.class);

	/**
	 * Script names are resolved under the local scripts directory. Each script's text has the
	 * tokens below substituted and is then streamed to the remote interpreter as input, not copied
	 * to the host as a file.
	 */
	private static final String			FILEREMOVER_SCRIPT			= "emd_remote_fileremover.pl";
	private static final String			UNZIPPER_SCRIPT				= "emd_remote_unzipper.pl";
	private static final String			SBIN_CREATESCRIPT			= "emd_remote_createsbin.sh";
	/**
	 * Separator used to join many paths into the single value that replaces the file-list token in
	 * the removal script.
	 */
	private static final String			SUBS_FILE_LIST_DELIMITTER	= "_-_-_";
	/**
	 * Placeholder tokens that String.replace swaps for real values in the script text before
	 * execution. Every occurrence is replaced, and a token that is absent leaves the script
	 * unchanged.
	 */
	private static final String			SUBS_PATTERN_INPUT_FILELIST	= "#####INPUT_FILE_LIST#####";
	public static final String			SUBS_PATTERN_INPUT_SBINROOT	= "#####INPUT_SBINROOT#####";
	public static final String          SUBS_PATTERN_INPUT_DIR              = "#####INPUT_DIR#####";
	private static final String			SUBS_PATTERN_INPUT_TZ				= "#####INPUT_TZ#####";
	private static final String			SUBS_PATTERN_INPUT_ZIPFILE				= "#####INPUT_ZIPFILE#####";
	private static final String			SUBS_PATTERN_UNZIP_CMD				= "#####INPUT_UNZIP#####";
	
	/**
	 * Suffix used to name the permissions entry inside a zip. It also names the extracted file
	 * that the cleanup step deletes on the host.
	 */
	public static final String          PERMISSIONS_DIRECTIVES_FILE         = "remote_permissions.txt";

	/**
	 * Appends the suffix directly, with no separator: a zip named "x.zip" gives
	 * "x.zipremote_permissions.txt".
	 */
	public static String getPermissionsDirectiveFile(String zipFileName)
	{
	    return zipFileName+PERMISSIONS_DIRECTIVES_FILE;
	}
	
	/**
	 * Builds a per-session name for the unzip binary on the host, so session 7 gets "unzip_7".
	 * pushExtractZip, the unzip script and the cleanup step all derive the same name from the same
	 * sid.
	 */
	private static String getUnzipCommand(long sessionID)
	{
	    return String.format("unzip_%d", sessionID);
	}
	
// String Value will be substituted for the token:"%%%%%REMOTE_BINDIR%%%%%"
	public static final String          SUBS_PATTERN_SBINSCRIPT_BINDIR      = "%%%%%REMOTE_BINDIR%%%%%";
 // String Value will be substituted for the token:"%%%%%REMOTE_SBINDIR%%%%%"
	public static final String          SUBS_PATTERN_SBINSCRIPT_SBINDIR      = "%%%%%REMOTE_SBINDIR%%%%%";
 // String Value will be substituted for the token:"%%%%%REMOTE_PARENT%%%%%"
	public static final String          SUBS_PATTERN_SBINSCRIPT_SBINDIR_PARENT     = "%%%%%REMOTE_PARENT%%%%%";
 // String Value will be substituted for the token:"%%%%%REMOTE_GPARENT%%%%%"
	public static final String          SUBS_PATTERN_SBINSCRIPT_SBINDIR_GPARENT     = "%%%%%REMOTE_GPARENT%%%%%";
	public static final String          SUBS_PATTERN_SBINSCRIPT_PRIVUSER     = "%%%%%REMOTE_PRIV_USER%%%%%";

	/**
	 * Shared by all instances. getAndIncrement hands each push or removal a distinct number within
	 * the JVM, and that number prefixes the diagnostics lines and names the zip and the unzip
	 * binary.
	 */
	private static final AtomicLong  sessionID = new AtomicLong(0);
	
	/**
	 * Maximum difference in modification time, in milliseconds, that still counts as unchanged.
	 * The default is 5 seconds, which is 5000 ms.
	 */
	private static final ConfigProperty<Long>    ACCEPTABLE_MOD_TS_VARIANCE_MS = Config.newLongProperty("_remoteCacheModTimestampVariance", TimeUnit.SECONDS.toMillis(5));
	
	private final RemoteCache		remoteCache;
	/**
	 * Accumulates a text trace of every push, removal and cleanup step done through this instance.
	 * It is cleared only when pushContent finds nothing to push, so otherwise it grows across
	 * calls.
	 */
	private final StringBuilder     zipDiagnostics;
	/**
	 * Holds the session number of the most recent removeContent or pushContent call as text, for
	 * callers that want to match it against the diagnostics.
	 */
	private String diagSessionID;
	
	/**
	 * CACHE tries the stored source listing first. REBUILD always builds a fresh source listing.
	 */
	private static enum FetchDirective
	{
		CACHE,
		REBUILD
	}

	/**
	 * Construct an updater for the given cache
	 * 
	 * @param cache
	 */
	public RemoteCacheUpdater(RemoteCache cache)
	{
		// Fails fast, because every method reads host, directory and user settings from this
		// cache.
		GeneralUtils.checkNullArg(cache, "RemoteCache cannot be null");
		this.remoteCache = cache;
		this.zipDiagnostics = new StringBuilder();
	}

	/**
	 * Returns a snapshot of the diagnostics buffer. Later calls on this instance keep appending to
	 * the same buffer.
	 */
	public String getZipDiagnostics()
	{
	    return zipDiagnostics.toString();
	}
	
	public String getZipDiagSessionID()
	{
	    return diagSessionID;
	}
	
	/**
	 * Precomputed and cached listings will be used for calculation of push directives.</br>
	 * 
	 * @param pluginID
	 *            Plugin ID.
	 * @param pluginVersion
	 *            Plugin version.
	 * @return Computed Remote cache files listing of content that needs to be pushed to host.
	 * @throws RemoteCacheListingException
	 */
	public RemoteCacheUpdateDirectives computePushDirectivesFromCache(String pluginID, String pluginVersion)
			throws RemoteCacheListingException
	{
		// Uses the stored source listing if one exists. Otherwise the listing is built and
		// persisted, through the three-argument overload that passes persist=true.
		RemoteCacheSourceListing sourceListing = getSourceListing(pluginID, pluginVersion, FetchDirective.CACHE);

		// Now get remote listing from cache
		RemoteCacheListing remoteListing = getRemoteListingFromCache(pluginID, pluginVersion);

		// Compares against the remembered remote state only, so no SSH connection is made. Passing
		// false means only push directives are produced and no removals.
		RemoteCacheUpdateDirectives updateDirectives = new RemoteCacheUpdateDirectives(sourceListing, remoteListing, false);
		return updateDirectives;
	}

	/**
	 * Cached remote listings of all application areas will be used for calculation of push directives.</br>
	 * 
	 * @return Computed Remote cache files listing of content that needs to be pushed to host, or null if there is no application metadata.
	 * @throws RemoteCacheListingException
	 */
	public RemoteCacheUpdateDirectives computeApplicationPushDirectivesFromCache()
			throws RemoteCacheListingException
	{
	    // build source listing of application metadata
        List<RemoteCacheSourceListing> sourceListing = remoteCache.buildAllAppMetadataListing();
        // With no application metadata there is nothing to compare, and callers receive null
        // instead of empty directives.
        if(sourceListing == null || sourceListing.isEmpty()) return null;
        // Merges the stored state of every application area into one remote listing.
        RemoteCacheListing remoteListing = getAllRemoteAppListingFromCache();
        RemoteCacheUpdateDirectives updateDirectives = new RemoteCacheUpdateDirectives(sourceListing, remoteListing, false);
		return updateDirectives;
	}

	   /**
     * Computes push directives for application metadata.</br>
     * 
     * @param sshAuthScheme
     *            SSHAuthScheme used for fetching remote host listing.
     * @param remoteListing
     *            Pre-computed remote listing. If not provided it is fetched from remote host.
     * @return Computed Remote cache files listing of content that needs to be pushed to host, or null if there is no application metadata.
     * @throws RemoteCacheListingException
     */
    public RemoteCacheUpdateDirectives computeApplicationPushDirectives(TMSSHAuthScheme sshAuthScheme, RemoteCacheListing remoteListing)
            throws RemoteCacheListingException
    {
        // The host listing is fetched only after confirming there is metadata to compare, so no
        // SSH round trip is spent when the method returns null.
        RemoteCacheListing remoteListingToUse = remoteListing;
        
        // build source listing of application metadata
        List<RemoteCacheSourceListing> sourceListing = remoteCache.buildAllAppMetadataListing();
        if(sourceListing == null || sourceListing.isEmpty()) return null;
        
        
        if(remoteListingToUse == null)
        {
            remoteListingToUse = getRemoteListingFromHost(sshAuthScheme);
        }
        RemoteCacheUpdateDirectives updateDirectives = new RemoteCacheUpdateDirectives(sourceListing, remoteListingToUse, false);
        return updateDirectives;
    }
	
	/**
	 * Computes push directives based on supplied plugin id and plugin version.</br>
	 * 
	 * @param sshAuthScheme
	 *            SSHAuthScheme used for fetching remote host listing.
	 * @param pluginID
	 *            Plugin ID.
	 * @param pluginVersion
	 *            Plugin version.
	 * @param remoteListing
	 *            Pre-computed remote listing. If not provided it is fetched from remote host.
	 * @throws RemoteCacheListingException
	 *            if an error occurs.
	 */
	public RemoteCacheUpdateDirectives computePushDirectives(TMSSHAuthScheme sshAuthScheme, String pluginID,
			String pluginVersion, RemoteCacheListing remoteListing)
			throws RemoteCacheListingException
	{
		RemoteCacheListing remoteListingToUse = remoteListing;

		// rebuild source listing
		RemoteCacheSourceListing sourceListing = getSourceListing(pluginID, pluginVersion, FetchDirective.REBUILD, false);

		if (remoteListingToUse == null)
		{
			remoteListingToUse = getRemoteListingFromHost(sshAuthScheme);
		}
		RemoteCacheUpdateDirectives updateDirectives = new RemoteCacheUpdateDirectives(sourceListing, remoteListingToUse, false);
		return updateDirectives;
	}

	/**
	 * Computes removal directives based on supplied source listings and remote listing (fetched from host, if not supplied) </br>
	 * 
	 * @param sshAuthScheme
	 *            SSHAuthScheme used for fetching remote host listing.
	 * @param fullSourceListings
	 *            Listings that needs to be checked.
	 * @param remoteListing
	 *            Remote listing. If not provided it is fetched from remote host.
	 * @throws RemoteCacheListingException
	 *            if an error occurs.
	 */
	public RemoteCacheSourceListing computeRemovalDirectives(TMSSHAuthScheme sshAuthScheme,
			List<RemoteCacheSourceListing> fullSourceListings, RemoteCacheListing remoteListing)
			throws RemoteCacheListingException
	{
		// Stays null when the remote listing is empty or nothing is left over to remove.
		RemoteCacheSourceListing listingToRemove = null;
		RemoteCacheListing remoteListingToUse = remoteListing;

		if (remoteListingToUse == null)
		{
			remoteListingToUse = getRemoteListingFromHost(sshAuthScheme);
		}
		// Passing true makes computeDirectives collect every remote entry that no source listing
		// claims as a removal directive.
		RemoteCacheUpdateDirectives updateDirectives = new RemoteCacheUpdateDirectives(fullSourceListings,
				remoteListingToUse, true);
		if (updateDirectives != null)
		{
			Map<String, FileStats> removalDirectives = updateDirectives.getRemoveDirectives();
			// The remove map is created only when the remote listing is non-empty, so an empty
			// host listing yields null here and from the method.
			if (removalDirectives != null)
			{
				listingToRemove = new RemoteCacheSourceListing(removalDirectives);
			}
		}
		return listingToRemove;
	}

	/**
	 * Remove content for the given source listings.
	 * 
	 * @param sshAuthScheme
	 *            SSHAuthScheme used for executing the removal on the remote host.
	 * @param sourceListings
	 *            Listings to remove
	 * @throws RemoteCacheUpdateException
	 *             if an error occurs.
	 */
    public void removeContent(TMSSHAuthScheme sshAuthScheme, List<RemoteCacheSourceListing> sourceListings) throws RemoteCacheUpdateException
	{
		GeneralUtils.checkNullArg(sshAuthScheme, "SSHAuthScheme must be provided");
		// Starts a new session, and records its number so diagnostics can be matched with this
		// call.
		long sid = sessionID.getAndIncrement();
		diagSessionID = Long.toString(sid);
		// Failures of the remote removal do not reach the caller. They are recorded only in the
		// diagnostics.
		removeContentInternal(sid, sshAuthScheme, sourceListings);
	}

	/**
	 * Push content for the given source listings.</br>
	 * 
	 * @param updateCreds
	 *            SSHAuthScheme used for fetching remote host listing and updating cache content.
	 * @param adminCreds
	 *            SSHAuthScheme used for updating sbin content, if admin credentials are required.
	 * @param sourceListings
	 *            Precomputed source listings
	 * @throws RemoteCacheListingException
	 *             if a remote cache listing error occurs.
	 * @throws IOException
	 *             if an IO error occurs.
	 * @throws RemoteCacheUpdateException
	 *             if the update fails.
	 */
    public RemoteCacheListing pushContent(TMSSHAuthScheme updateCreds, TMSSHAuthScheme adminCreds,
            List<RemoteCacheSourceListing> sourceListings) throws RemoteCacheListingException, IOException,
            RemoteCacheUpdateException
	{
		GeneralUtils.checkNullArg(updateCreds, "SSHAuthScheme for updating cache must be provided");
		// Admin credentials are needed only when the configuration says root content must be
		// managed by the admin user.
		if(RemoteCacheUtils.REMOTE_HOST_REQUIRE_ADMIN_CREDS.get())
		{
		    GeneralUtils.checkNullArg(adminCreds, "SSHAuthScheme for sbin content management must be provided");
		}
        RemoteCacheListing finalRemoteListing = null;
		long sid = sessionID.getAndIncrement();
		diagSessionID = Long.toString(sid);
		try
		{
			// The root directory must exist before the listing fetch and the unzip can work there.
			// A failure is rethrown as a listing exception, so callers see this step as part of
			// obtaining the listing.
			createRemoteRootDir(sid, updateCreds);
		}
		catch (RemoteCacheUpdateException e1)
		{
			throw new RemoteCacheListingException("Failed to create root directory on host: " + remoteCache.getOnHost(), e1);
		}
		// Always fetches a live listing here, whatever listing the caller used to plan the push,
		// so the directives reflect the host as it is now.
		RemoteCacheListing remoteListing = getRemoteListingFromHost(updateCreds);
		RemoteCacheUpdateDirectives updateDirectives = new RemoteCacheUpdateDirectives(sourceListings, remoteListing, false);
		String zipFile = null;
		boolean createdZip    = false;
		boolean listingUpdated  = false;
		try
		{
			// Session 12 gives the zip id "composite12", which keeps zip names of different
			// sessions apart.
			String zipID = "composite" + sid;
			zipFile = buildZip(sid, zipID, updateDirectives);
			// buildZip returns null when there was nothing to push or nothing could be written. In
			// that case no transfer happens and no cleanup is needed.
			if(!StringUtils.isEmpty(zipFile))
			{
			 createdZip = true;
			// push zip contents
			 pushExtractZip(sid, updateCreds, zipFile);
			}
			// The two modes exclude each other: requiring admin credentials wins, and the
			// normal-user mode applies only when admin credentials are not required and its own
			// flag is set. When neither applies, root content that was filtered out of the zip is
			// not applied by this method.
			boolean sbinWithNormalUser = !RemoteCacheUtils.REMOTE_HOST_REQUIRE_ADMIN_CREDS.get() && RemoteCacheUtils.REMOTE_HOST_SBIN_WITH_NORMAL_USER.get();
			boolean sbinWithAdminUser = RemoteCacheUtils.REMOTE_HOST_REQUIRE_ADMIN_CREDS.get();
			if(sbinWithNormalUser || sbinWithAdminUser)
			{
			    // Root content is never in the zip, because filterRootContent strips it, so it
			    // reaches the host only through this script.
			    if(requiresRootContentUpdates(updateDirectives))
			    {
			        listingUpdated = true;
			        // run generated script to update root content with appropriate privileges
	                if(sbinWithNormalUser)
	                {
	                    executeSbinSync(sid, updateCreds, remoteCache.getUpdateUser());
	                }
	                else if(sbinWithAdminUser)
	                {
	                    executeSbinSync(sid, adminCreds, remoteCache.getAdminUser());
	                }
			    }
			}
			// if no content updated, we don't update the listing
			if(!createdZip && !listingUpdated)
			{
			    // nothing was pushed, so the diagnostics are reset
			    zipDiagnostics.delete(0, zipDiagnostics.length());
			}
			else
			{
			    // Re-fetches the host listing after the push and stores, per plugin or application
			    // area, what actually landed there.
			    finalRemoteListing = updatePluginState(updateCreds, sourceListings);
			}
		}
		catch(RemoteCacheUpdateException rcue)
		{
		    // Records the failure, then rethrows it unchanged. The finally block still cleans up
		    // the zip.
		    zipDiagnostics.append(sid).append(":RemoteCacheUpdateException:" + ExceptionUtils.stackedMessage(rcue));
		    throw rcue;
		}
		finally
		{
			// Runs on success and on failure, but only when a zip was made. Cleanup errors are
			// logged and recorded but not thrown, so they never replace an exception already
			// propagating.
			if(createdZip)
			{
				RemoteCacheUtils.SSHResult result    = null;
				try
				{
				    zipDiagnostics.append(sid).append(":Executing cleanup\n");
					result    = executeCleanupCommand(sid, updateCreds, zipFile);
					if(result != null)
					{
						zipDiagnostics.append(result.toString()).append(StringUtils.NL);
						zipDiagnostics.append(sid).append(":Done\n");
					}
				}
				catch(Exception e)
				{
				    zipDiagnostics.append(sid).append(":Exception during cleanup: " +ExceptionUtils.stackedMessage(e));
					logger.warn("Failed to cleanup zip:" + ExceptionUtils.stackedMessage(e));
				}
			}
		}
		return finalRemoteListing;
	}
	
	/**
	 * Check if root contents were updated. The criteria used is </br>
	 * <ul>
	 *      <li>There is no push directive but updateDirectives mark that we require sbin content update. This can be thought of as optimization. 
	 *      <li>If any secure executable from the source is among the push directives, or there is root content, we return true else we return false.</li>
	 * </ul>
	 */
	private boolean requiresRootContentUpdates(RemoteCacheUpdateDirectives updateDirectives)
	{
	   // Never null here, because computeDirectives always creates the push map before filtering
	   // it.
	   Map<String, FileStats> pushDirectives = updateDirectives.getPushDirectives();
	   
       boolean requiresUpdates = false;
       
       // Nothing to push and no root content means there is nothing for the root script to do.
       if(pushDirectives.isEmpty() && ! updateDirectives.hasRootContent()) return false;
       // All push entries may have been root content that filterRootContent removed, leaving the
       // map empty but the flag set. The script must still run in that case.
       if(pushDirectives.isEmpty() && updateDirectives.hasRootContent()) return true;
       // Otherwise the script runs when a secure executable name from the source is among the
       // remaining push keys, and falls back to the root-content flag when none is.
       Collection<String> secureExecutablesSrc = remoteCache.getSecureExecutableNamesFromSource();
       boolean found = false;
       for(String secureExecutable : secureExecutablesSrc)
       {
           if(pushDirectives.containsKey(secureExecutable))
           {
               found = true;
               break;
           }
       }
       if(found) requiresUpdates = true;
       else requiresUpdates = updateDirectives.hasRootContent();
       return requiresUpdates;
	}

	private void removeContentInternal(long sid, TMSSHAuthScheme sshAuthScheme, List<RemoteCacheSourceListing> sourceListings)
	{
		// Only an assertion. The public removeContent has already rejected a null scheme.
		assert (sshAuthScheme != null);

		List<String> fileList = new LinkedList<String>();
		List<String> dirList = new LinkedList<String>();

		// Only the last path component is kept, so "/x/y/state" gives "state". Listing names are
		// matched against it and against the two area paths built from it.
		String agentStateRoot = new File(remoteCache.getRemoteAgentStateDir()).getName();
		String appStateDir = RemoteCache.Roots.AGENT_APPLICATION_STATE.buildPath(agentStateRoot);
		String meDir = RemoteCache.Roots.AGENT_ME_BASE.buildPath(agentStateRoot);
		StringBuilder diagBuilder = new StringBuilder(256);
		
		
		for (RemoteCacheSourceListing listing : sourceListings)
		{
		    Map< String, FileStats> removeListing = listing.get();
			for (FileStats stats : removeListing.values())
			{
				// agent state content is kept, except the application state and ME areas
				String filePath = stats.getName();
				// Anything under the agent state root is kept on the host, except entries inside
				// the application state area or the ME area, which are removed like other content.
				if ( RemoteCacheUtils.pathMatches(agentStateRoot,filePath)
							&& !(RemoteCacheUtils.pathMatches(appStateDir,filePath))
							&& !(RemoteCacheUtils.pathMatches(meDir,filePath)))
				{
					diagBuilder.append(sid).append(":Ignoring Remove listing: ").append(stats).append(StringUtils.NL);
					continue;
				}
				
    			// Directories go to a separate list, so the removal script can handle them after
    			// the files.
    			if (stats.isDirectory())
    			{
    				dirList.add(filePath);
    			}
    			else
    			{
    				fileList.add(filePath);
    			}
			}
		}
		// fileRemover will also delete the directories
		try
		{
			// Returns null without running anything when both lists are empty, and then nothing is
			// appended to the diagnostics.
			RemoteCacheUtils.SSHResult result = executeDeleteCommand(sid, sshAuthScheme, fileList, dirList);
			if (result != null)
			{
			    zipDiagnostics.append(diagBuilder.toString());
				zipDiagnostics.append("Command execution result:").append(result).append(StringUtils.NL);
			}
		}
		catch (RemoteCacheUpdateException e)
		{
		    // The exception is swallowed after being recorded, so removeContent returns normally
		    // even when the remote command failed.
		    zipDiagnostics.append(diagBuilder.toString());
		    zipDiagnostics.append(sid).append("Exception:").append(ExceptionUtils.stackedMessage(e)).append(StringUtils.NL);
		}
		// errors are only recorded in the diagnostics

	}

	private void createRemoteRootDir(long sid, TMSSHAuthScheme authScheme) throws RemoteCacheUpdateException
	{
		try
		{
			// The result may be null. Only a thrown exception is treated as failure here.
			RemoteCacheUtils.SSHResult result = RemoteCacheUtils.mkdir(authScheme, remoteCache.getRootDir());
			zipDiagnostics.append(sid).append("Created rootDir: " + remoteCache.getRootDir());
			if (result != null)
			{
			    zipDiagnostics.append(result);
			}
			zipDiagnostics.append(StringUtils.NL);
		}
		catch (Exception e)
		{
		    zipDiagnostics.append(sid).append(": Create RemoteRootDir failure:").append(ExceptionUtils.stackedMessage(e)).append(StringUtils.NL);
			// Any exception, checked or not, becomes an update exception that names the root
			// directory.
			throw new RemoteCacheUpdateException("Failed to create remote root directory:" + remoteCache.getRootDir(),
					e);
		}
	}

	private void pushExtractZip(long sid, TMSSHAuthScheme authScheme, String zipFile) throws RemoteCacheUpdateException
	{
		assert (authScheme != null);

		// Guards direct callers. pushContent already checks for an empty name.
		if(StringUtils.isEmpty(zipFile)) return;
		
		// get unzip binary.
		SSHFileTransferOperations.SSHTransferFileInfo zipUtilTransferInfo = new SSHFileTransferOperations.SSHTransferFileInfo(FileUtils.connect(SystemProperties.getEmdRoot(),
				"bin", "unzip"), getDestFullPath(getUnzipCommand(sid)), "711");
		// The zip is read from the local zip location, where buildZip wrote it, and placed
		// directly under the remote root directory.
		SSHFileTransferOperations.SSHTransferFileInfo zipFileTransferInfo = new SSHFileTransferOperations.SSHTransferFileInfo(FileUtils.connect(
		        RemoteCacheUtils.getZipLocation(), zipFile), getDestFullPath(zipFile), "640");

		try
		{
		    zipDiagnostics.append(sid).append("Pushing zipfile and unzip");
			// Both files are transferred in one call, and the unzip script runs only after that
			// call returns.
			RemoteCacheUtils.pushFiles(authScheme,
					new SSHFileTransferOperations.SSHTransferFileInfo[]{zipUtilTransferInfo, zipFileTransferInfo});
			zipDiagnostics.append(": Done\n");
			zipDiagnostics.append(sid).append("Executing Unzip\n");
			RemoteCacheUtils.SSHResult result = executeUnzipCommand(sid, authScheme, zipFile);
			if(result != null)
			{
			    zipDiagnostics.append(result.toString()).append(StringUtils.NL);
			    zipDiagnostics.append(sid).append("Done\n");
			}
		}
		catch (SSHException e)
		{
		    // Only SSH transfer errors are caught here. An update exception from the unzip step
		    // propagates unchanged.
		    zipDiagnostics.append(sid).append("Exception during push and extract: " +ExceptionUtils.stackedMessage(e));
			throw new RemoteCacheUpdateException("Zip push failed for file" + zipFile, e);
		}
	}

	private RemoteCacheUtils.SSHResult executeSbinSync(long sid, TMSSHAuthScheme creds, String userName) throws RemoteCacheUpdateException
   {
         // The shell runs with no arguments and reads the filled-in script from its input.
         String command = OSCommands.getInstance().getShellCommand();
         // Checked before any file is read, so a missing user name stops the run before anything
         // reaches the host.
         if(StringUtils.isEmpty(userName))
         {
             throw new IllegalStateException("Admin user is null");
         }
         // will simply execute the created script
         LinkedList<String> cmdAndArgs = new LinkedList<String>();
         cmdAndArgs.add(command);
        RemoteCacheUtils.SSHResult result = null;
         try
         {
             String script = FileUtils.getFileAsString(new File(SystemProperties.getScriptsDir(), RemoteCacheUpdater.SBIN_CREATESCRIPT));
             
             // Bin directory under the remote emd root, built by the BIN_DIR rule.
             String agentBinDir = RemoteCache.Roots.BIN_DIR.buildPath(remoteCache.getRemoteEmdRoot());
             script = script.replace(SUBS_PATTERN_SBINSCRIPT_BINDIR, agentBinDir);
             if(logger.isDebugEnabled())
             {
                 logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s", SUBS_PATTERN_SBINSCRIPT_BINDIR, agentBinDir));
             }
             // For a path with no parent, getParent returns null, and String.replace then throws
             // NullPointerException, which the IOException handler below does not catch.
             String sbinDirParent = new File(remoteCache.getSbinDir()).getParent();
             script = script.replace(SUBS_PATTERN_SBINSCRIPT_SBINDIR_PARENT, sbinDirParent);
             if(logger.isDebugEnabled())
             {
                 logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s", SUBS_PATTERN_SBINSCRIPT_SBINDIR_PARENT, sbinDirParent));
             }
             // Grandparent of the sbin directory, derived from the parent found above.
             String sbinDirGParent = new File(sbinDirParent).getParent();
             script = script.replace(SUBS_PATTERN_SBINSCRIPT_SBINDIR_GPARENT, sbinDirGParent);
             if(logger.isDebugEnabled())
             {
                 logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s", SUBS_PATTERN_SBINSCRIPT_SBINDIR_GPARENT, sbinDirGParent));
             }
             script = script.replace(SUBS_PATTERN_SBINSCRIPT_SBINDIR, remoteCache.getSbinDir());
             if(logger.isDebugEnabled())
             {
                 logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s", SUBS_PATTERN_SBINSCRIPT_SBINDIR, remoteCache.getSbinDir()));
             }
             script = script.replace(SUBS_PATTERN_SBINSCRIPT_PRIVUSER, userName);
             if(logger.isDebugEnabled())
             {
                 logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s", SUBS_PATTERN_SBINSCRIPT_PRIVUSER, userName));
             }
             zipDiagnostics.append("Executing script to update sbinContent\n");
             // A non-zero exit or a missing result becomes a RemoteCacheUpdateException inside
             // executeCommand and propagates without passing the IOException handler.
             result = executeCommand(creds, cmdAndArgs, script);
             zipDiagnostics.append(result);
         }
         catch(IOException e)
         {
             zipDiagnostics.append(ExceptionUtils.stackedMessage(e));
             // Only failures to read the local script template land here.
             throw new RemoteCacheUpdateException("Could not execute "+SBIN_CREATESCRIPT+" command",e);
         }
         return result;
   }

	private RemoteCacheUtils.SSHResult executeDeleteCommand(long sid, TMSSHAuthScheme authScheme, List<String> files,
			List<String> directories) throws RemoteCacheUpdateException
	{
	    // Returns before any diagnostics or remote call when there is nothing to delete.
	    if((files == null || files.isEmpty()) && (directories == null || directories.isEmpty())) return null;
	    // This method will also remove the directories. So the list needs to be
		// processed
		// in reverse

		if (directories != null && !directories.isEmpty())
		{
			// Reverses the caller's list in place. Given a parent-first order such as "a, a/b", it
			// becomes "a/b, a", so children are removed before their parents.
			Collections.reverse(directories);
		}
		
		zipDiagnostics.append(sid).append(":Executing Remove listing\n");

		List<String> cmdAndArgs = new ArrayList<String>(1);
		// Runs perl from the cache's default perl directory, and the filled-in script arrives on
		// its input.
		cmdAndArgs.add(FileUtils.connect(remoteCache.getDefaultPerlBin(), "perl"));

		RemoteCacheUtils.SSHResult result = null;
		try
		{
			String script = FileUtils.getFileAsString(new File(SystemProperties.getScriptsDir(),
					RemoteCacheUpdater.FILEREMOVER_SCRIPT));
			
		    // Tells the script which root directory the listed paths sit under.
		    script = script.replace(SUBS_PATTERN_INPUT_DIR, remoteCache.getRootDir());
            if(logger.isDebugEnabled())
            {
               logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s", SUBS_PATTERN_INPUT_DIR, remoteCache.getRootDir()));
            }

			// Files and directories are each joined with the separator, and then joined to each
			// other with it again. The script therefore gets one list with the files first and the
			// directories after them.
			String delimitedFileList = StringUtils.join(files, SUBS_FILE_LIST_DELIMITTER);
			String delimitedDirsList = StringUtils.join(directories, SUBS_FILE_LIST_DELIMITTER);
			String delimitedList = delimitedFileList + SUBS_FILE_LIST_DELIMITTER + delimitedDirsList;
			script = script.replace(SUBS_PATTERN_INPUT_FILELIST, delimitedList);
			if(logger.isDebugEnabled())
			{
	             logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s", SUBS_PATTERN_INPUT_FILELIST, delimitedList));	
			}
			// Same failure rule as every remote step: a missing result or non-zero exit becomes an
			// exception.
			result = executeCommand(authScheme, cmdAndArgs, script);
		}
		catch (IOException e)
		{
			// Only a failure to read the local script template is wrapped here.
			throw new RemoteCacheUpdateException("Could not execute delete command", e);
		}
		return result;
	}
	
	private RemoteCacheUtils.SSHResult executeUnzipCommand(long sid, TMSSHAuthScheme authScheme, String zipFile)
			throws RemoteCacheUpdateException
	{
		List<String> cmdAndArgs = new ArrayList<String>(1);
		cmdAndArgs.add(FileUtils.connect(remoteCache.getDefaultPerlBin(), "perl"));

		RemoteCacheUtils.SSHResult result = null;
		try
		{
			String script = FileUtils.getFileAsString(new File(SystemProperties.getScriptsDir(),
			        RemoteCacheUpdater.UNZIPPER_SCRIPT));
			
			// The unzip script extracts into the remote root directory.
			script = script.replace(SUBS_PATTERN_INPUT_DIR, remoteCache.getRootDir());
			
            if(logger.isDebugEnabled())
            {
               logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s", SUBS_PATTERN_INPUT_DIR, remoteCache.getRootDir()));
            }
			
            // Passes the local timezone setting, which the script can use when it interprets the
            // zip entry times that buildZip set from source modification times.
            script = script.replace(SUBS_PATTERN_INPUT_TZ, SystemProperties.getTimezone());
            if(logger.isDebugEnabled())
            {
               logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s", SUBS_PATTERN_INPUT_TZ, SystemProperties.getTimezone()));
            }
            
            script = script.replace(SUBS_PATTERN_INPUT_ZIPFILE, zipFile);
            if(logger.isDebugEnabled())
            {
               logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s", SUBS_PATTERN_INPUT_ZIPFILE, zipFile));
            }
            // Must match the name pushExtractZip gave the transferred unzip binary for this same
            // session.
            String unzipCmd = getUnzipCommand(sid);
            script = script.replace(SUBS_PATTERN_UNZIP_CMD, unzipCmd);
            if(logger.isDebugEnabled())
            {
               logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s", SUBS_PATTERN_UNZIP_CMD, unzipCmd));
            }
			result = executeCommand(authScheme, cmdAndArgs, script);
		}
		catch (IOException e)
		{
			throw new RemoteCacheUpdateException("Could not execute unzip command", e);
		}
		return result;
	}

	private RemoteCacheUtils.SSHResult executeCleanupCommand(long sid, TMSSHAuthScheme authScheme, String zipFile)
			throws RemoteCacheUpdateException
	{
	    // With no zip name there is nothing to clean up, and null tells pushContent that no
	    // command ran.
	    if(StringUtils.isEmpty(zipFile)) return null;
	    
	    File srcZipFile = new File(FileUtils.connect(
                RemoteCacheUtils.getZipLocation(), zipFile));
	    // The local zip is deleted before the remote step runs, so it is removed even if the
	    // remote removal fails.
	    if(srcZipFile.exists())
	    {
	    	srcZipFile.delete();
	    }
		// A single rm removes the remote zip, the per-session unzip binary and the extracted
		// permissions file. A non-zero exit from rm becomes an exception in executeCommand, which
		// pushContent only logs.
		List<String> cmdAndArgs = new ArrayList<String>(4);
		cmdAndArgs.add("rm");
		cmdAndArgs.add(getDestFullPath(zipFile));
		cmdAndArgs.add(getDestFullPath(getUnzipCommand(sid)));
		cmdAndArgs.add(getDestFullPath(getPermissionsDirectiveFile(zipFile)));

		// Nothing is streamed. The command and its arguments carry everything.
		return executeCommand(authScheme, cmdAndArgs, null);
	}

	/*
	 * Fetches the current remote listing and records the cache state
	 * of every plugin and application area in the given source listings.
	 */
	private RemoteCacheListing updatePluginState(TMSSHAuthScheme sshAuthScheme, List<RemoteCacheSourceListing> sourceListings)
			throws RemoteCacheListingException
	{
		// A fresh listing, so the stored state reflects what is actually on the host after the
		// push, not what was planned.
		RemoteCacheListing remoteListing = new RemoteCacheListing(remoteCache.getOnHost(),
				remoteCache.getRootDir(),
				remoteCache.getSbinRoot(),
				remoteCache.getUpdateUser(),
				remoteCache.getAdminUser());
		remoteListing.fetch(sshAuthScheme, remoteCache.getDefaultPerlBin());
		// Each source listing records its own slice of the same fetched listing.
		for(RemoteCacheSourceListing srcListing : sourceListings)
		{
			updatePluginAndApplicationState(srcListing, remoteListing);
		}
		return remoteListing;
	}

	private void updatePluginAndApplicationState(RemoteCacheSourceListing sourceListing, RemoteCacheListing remoteListing)
	{
		// Go through every file inside plugin  directory and plugin application directory
		RemoteCacheUtils.PluginID pluginID = sourceListing.getPluginID();
		String appMetadataArea = sourceListing.getApplicationArea();
		// TreeMap keeps the stored state sorted by path.
		Map<String, FileStats> state = new TreeMap<String, FileStats>();
		Map<String, FileStats> cacheListing = remoteListing.get();
		// If the host listing is empty, the state stays empty and is still stored, which clears
		// the previous state for that plugin.
		if (cacheListing != null && !cacheListing.isEmpty())
		{
			// Keeps only the host entries whose keys appear in this source listing. For example,
			// source keys {a, b} against host keys {a, c} store only a, with the host's stats.
			for(String sourceKey : sourceListing.get().keySet())
			{
				if(cacheListing.containsKey(sourceKey))
				{
					state.put(sourceKey,cacheListing.get(sourceKey));
				}
			}
		}
		// now set the listing for plugin in remote cache state
		try
		{
			// A plugin ID takes precedence. Application areas are updated only from full listings,
			// since a partial listing would replace the stored state with a subset.
			if(pluginID != null)
			{
			    if(logger.isDebugEnabled()) logger.debug("RemoteCacheUpdater: Updating state for plugin:"+pluginID);
				remoteCache.setPluginCacheState(pluginID.getPluginID(), pluginID.getPluginVersion(), state);
			}
			else if(appMetadataArea != null)
			{
				if(sourceListing.isFullListing())
				{
				    if(logger.isDebugEnabled()) logger.debug("RemoteCacheUpdater: Updating state for application metadata area:"+appMetadataArea);
					remoteCache.setApplicationCacheState(appMetadataArea, state);
				}
				else
				{
				     if(logger.isDebugEnabled()) logger.debug("RemoteCacheUpdater: SKIPPED: Updating partial state for application metadata area:"+appMetadataArea);
				}
			}
		}
		catch (IOException ioe)
		{
			// the old listing state is kept
		    logger.warn("Failed to update cache listing state:"+ExceptionUtils.stackedMessage(ioe));
		}
	}

	/**
	 * Executes the command on the remote host, streaming the given content to it.
	 * A missing result or a non-zero exit code is reported as failure.
	 */
	private RemoteCacheUtils.SSHResult executeCommand(TMSSHAuthScheme authScheme, List<String> cmdAndArgs,
			String streamContent) throws RemoteCacheUpdateException
	{
		RemoteCacheUtils.SSHResult result = null;
		try
		{
			// Any exception from the SSH call, and the failure built below, are all reported as
			// RemoteCacheUpdateException.
			result = RemoteCacheUtils.executeCommand(authScheme, cmdAndArgs, streamContent);
			if (result == null || result.getExitCode() != 0)
			{
			    // Builds the failure text, which gives either the missing result or the exit code
			    // and the error output.
			    String diag = result == null ? "exited without producing results." : String.format("exitCode=%s, error=%s", result.getExitCode(),result.getError());
			    if(logger.isDebugEnabled())
			    {
			        logger.debug("execute Command:" + (result != null ? result.toString() : "no result"));
			    }
				throw new RemoteCacheUpdateException("Command execution failed: " + diag);
			}
		}
		catch (Exception e)
		{
			// Rethrows the failure built above as it is, so its message is not wrapped a second
			// time.
			if (e instanceof RemoteCacheUpdateException) throw (RemoteCacheUpdateException) e;
			throw new RemoteCacheUpdateException("command execution failed", e);
		}
		return result;
	}

	private String getDestFullPath(String name)
	{
		// Without a root dir the name is used as a bare remote path.
		String fullPath = name; 
		// without a root dir the name is used as is.
		if(!StringUtils.isEmpty(remoteCache.getRootDir()))
		{
			fullPath = FileUtils.connect(remoteCache.getRootDir(), name);
		}
		return fullPath;
	}

	private ZipOutputStream checkCreate(String zipFileName, ZipOutputStream zos) throws FileNotFoundException
	{
		// Opens the zip stream lazily on the first entry, so no file is created when every
		// candidate entry is skipped.
		ZipOutputStream retOS = zos;
		if(retOS == null)
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("Creating a zip file:"+zipFileName);
			}
			// Writes under the local zip location. A FileNotFoundException propagates out of
			// buildZip.
			retOS = new ZipOutputStream(
		            new FileOutputStream(new File(RemoteCacheUtils.getZipLocation(), zipFileName)));
		}
		return retOS;
	}
	private String buildZip(long sid, String id, RemoteCacheUpdateDirectives directives) throws IOException
	{
		// Directives with an empty or missing push map produce no zip, and the method returns
		// null.
		if(directives != null && directives.requiresPush())
		{
			String name;
			// The name depends on the host, the session-based id and whether the directives are
			// full listings.
			String zipFileName = RemoteCacheUtils.getZipFileName(remoteCache.getOnHost(),id ,directives.isFullListing());
			ZipOutputStream zos = null;
			try
			{
				FileStats stats = null;
				ZipEntry zipEntry = null;
				name = null;
				Map<String, FileStats> pushDirectives = directives.getPushDirectives();
				String permissionsDirectives = directives.getPermissionsDirectives();
				// The permissions text goes in as the first entry, named from the zip name, so it
				// is extracted next to the zip on the host.
				if(!StringUtils.isEmpty(permissionsDirectives))
				{
				    zipDiagnostics.append(sid).append("Adding permissionsDirective:").append(getPermissionsDirectiveFile(zipFileName));
				    zipEntry = new ZipEntry(getPermissionsDirectiveFile(zipFileName));
				    zos = checkCreate(zipFileName, zos);
				    RemoteCacheUtils.putNextZipEntry(zipEntry, permissionsDirectives, zos);
				    zipDiagnostics.append(": Done\n");
				}
				for (Map.Entry<String, FileStats> entry : pushDirectives.entrySet()) 
				{
					stats = entry.getValue();
					if(stats.isDirectory())
					{
						// A trailing "/" marks a directory entry in the zip format. Names that
						// already end with it are kept as they are.
						name = stats.getName().endsWith("/") ? stats.getName() : stats.getName() + "/";
						zipDiagnostics.append(sid).append("Adding directory:").append(name).append(": ").append(stats);
						zipEntry = new ZipEntry(name);
						zos = checkCreate(zipFileName, zos);
						// Directory entries carry no content, so no source file is passed.
						RemoteCacheUtils.putNextZipEntry(zipEntry,(File)null,zos);
						zipDiagnostics.append(": Done\n");
					}
					else
					{
						File srcFile = new File(stats.getAbsolutePath());
						// A file that vanished locally after the listing was built is skipped and
						// recorded, not treated as an error.
						if(srcFile.exists())
						{
							name = stats.getName();
							zipDiagnostics.append(sid).append("Adding file:").append(name).append(": ").append(stats);
							zipEntry = new ZipEntry(name);
							// Sets the entry time to the source modification time, which
							// computeDirectives later compares with the remote copy within the
							// allowed variance.
							zipEntry.setTime(stats.getLastModified());
							zos = checkCreate(zipFileName, zos);
							RemoteCacheUtils.putNextZipEntry(zipEntry,srcFile,zos);
							zipDiagnostics.append(": Done\n");
						}
						else
						{
						    zipDiagnostics.append(sid).append("SKIPPED: ").append(stats).append(StringUtils.NL);
							if(logger.isDebugEnabled())
							{
								logger.debug(String.format("%d: RemoteCacheUpdater: zipFile=%s: Skipped file:%s as it does not exist.",sid,zipFileName,srcFile.getAbsoluteFile()));
							}
						}
					}
				}
			}
			catch(IOException ioe)
			{
			    // Records the failure and rethrows it. pushContent then skips cleanup, because
			    // createdZip is still false.
			    zipDiagnostics.append(sid).append(": ").append(ExceptionUtils.stackedMessage(ioe));
				throw ioe;
			}
			finally
			{
			    zipDiagnostics.append(sid).append("Closed ZipFile").append(zipFileName).append(StringUtils.NL);
				// The stream, which may still be null if nothing was added, is passed to
				// silentClose on every path.
				FileUtils.silentClose(zos);
			}
			// Null when nothing was written, and pushContent takes that to mean no transfer is
			// needed.
			return zos == null ? null : zipFileName;
		}
		else
		{
			if(logger.isDebugEnabled())
			{
				logger.debug(Long.toString(sid) + ":RemoteCacheUpdater Skipped: " + (directives != null ? directives.toString() :  "no directives"));
			}
			return null;
		}
	}
	
	private RemoteCacheSourceListing getSourceListing(String pluginID, String pluginVersion,
			FetchDirective fetchDirective) throws RemoteCacheListingException
			{
		// The short form always persists a rebuilt listing.
		return getSourceListing(pluginID, pluginVersion, fetchDirective, true);
			}

	private RemoteCacheSourceListing getSourceListing(String pluginID, String pluginVersion,
			FetchDirective fetchDirective, boolean persist) throws RemoteCacheListingException
			{
		RemoteCacheSourceListing sourceListing = null;

		// get computed listing from cache
		if (fetchDirective == FetchDirective.CACHE)
		{
			// It will be null if not cached.
			sourceListing = RemoteCacheManager.getInstance().getCachedSourceListing(pluginID, pluginVersion);
		}
		// If not cached or remote listing must be rebuilt, then generate it
		if (sourceListing == null || sourceListing.get() == null || sourceListing.get().isEmpty())
		{
			try
			{
				List<RemoteCacheSourceListing> srcListings = RemoteCacheManager.getInstance().buildSourceContent(remoteCache,
						new RemoteCacheOperation.RemoteCachePluginOperation(pluginID, pluginVersion), persist);
				// Building for a single plugin operation is expected to yield exactly one listing,
				// and only its first element is used.
				assert (srcListings != null && srcListings.size() == 1);
				sourceListing = srcListings.get(0);
			}
			catch (IOException e)
			{
				throw new RemoteCacheListingException("Source listing failed for pluginID=" + pluginID, e);
			}
		}
		return sourceListing;
			}
	
    private RemoteCacheListing getAllRemoteAppListingFromCache() throws RemoteCacheListingException
    {
        RemoteCacheListing allListing = null;
        List<String> appAreas = remoteCache.getAllAppAreas();
        // Returns null only when there is no area list; with no areas recorded the listing is
        // empty, so all application content is to push.
        if(appAreas == null)
        {
            return allListing;
        }
        else
        {
           // Merged into one map. A key present in several areas keeps the stats of the last area
           // that putAll copied from.
           Map<String, FileStats> listingMap = new TreeMap<String, FileStats>();
           for(String appArea : appAreas)
           {
               RemoteCacheListing listing = getRemoteAppListingFromCache(appArea);
               if(listing != null && listing.get() != null)
               {
                   listingMap.putAll(listing.get());
               }     
           }
           allListing = new RemoteCacheListing(remoteCache.getOnHost(),
                   remoteCache.getRootDir(),
                   remoteCache.getSbinRoot(),listingMap,
                   remoteCache.getUpdateUser(),
                   remoteCache.getAdminUser());
        }
        return allListing;
    }
    
	private RemoteCacheListing getRemoteAppListingFromCache(String appArea)
			throws RemoteCacheListingException
	{
		RemoteCacheListing remoteListing = null;
		
		try
		{
			// Reads the stored state for the area, with no SSH call. An IOException is wrapped as
			// a listing exception.
			Map<String, FileStats> cachedListing = remoteCache.getApplicationCacheState(appArea);
			remoteListing = new RemoteCacheListing(remoteCache.getOnHost(),
					remoteCache.getRootDir(),
					remoteCache.getSbinRoot(),
					cachedListing,
					remoteCache.getUpdateUser(),
					remoteCache.getAdminUser());
		}
		catch (IOException e)
		{
			throw new RemoteCacheListingException("Failed to get cached remote listing", e);
		}
		return remoteListing;
	}
	private RemoteCacheListing getRemoteListingFromCache(String pluginID, String pluginVersion)
			throws RemoteCacheListingException
	{
		RemoteCacheListing remoteListing = null;
		try
		{
			// Same as the application-area read, but keyed by plugin ID and version.
			Map<String, FileStats> cachedListing = remoteCache.getPluginCacheState(pluginID, pluginVersion);
			remoteListing = new RemoteCacheListing(remoteCache.getOnHost(),
					remoteCache.getRootDir(),
					remoteCache.getSbinRoot(),
					cachedListing,
					remoteCache.getUpdateUser(),
					remoteCache.getAdminUser());
		}
		catch (IOException e)
		{
			throw new RemoteCacheListingException("Failed to get cached remote listing", e);
		}
		return remoteListing;
	}

	/**
	 * Get the remoteCachelisting from host
	 * @param sshAuthScheme
	 *            SSHAuthScheme used for fetching remote host listing.
	 * @throws RemoteCacheListingException
	 */
	protected RemoteCacheListing getRemoteListingFromHost(TMSSHAuthScheme sshAuthScheme)
			throws RemoteCacheListingException
	{
		// get remote listing from host
		RemoteCacheListing remoteListing = new RemoteCacheListing(remoteCache.getOnHost(),
				remoteCache.getRootDir(),
				remoteCache.getSbinRoot(),
				remoteCache.getUpdateUser(),
				remoteCache.getAdminUser());
		// Always fetches over SSH with the cache's perl. Nothing is reused between calls.
		remoteListing.fetch(sshAuthScheme, remoteCache.getDefaultPerlBin());
		return remoteListing;
	}

	/**
	 * Signals a failure of a remote step: root directory creation, transfer, unzip, sbin script,
	 * removal, cleanup or any remote command.
	 */
	public static class RemoteCacheUpdateException extends RemoteCacheException
	{
		public RemoteCacheUpdateException(String msg)
		{
			super(msg);
		}

		public RemoteCacheUpdateException(String msg, Throwable t)
		{
			super(msg, t);
		}
	}

	/**
	 * Compares one source listing with one remote listing and keeps the result: the push map, the
	 * optional remove map and whether root content was found.
	 */
	public static class RemoteCacheUpdateDirectives
	{
		/**
		 * When true, unmatched remote entries are collected for removal.
		 */
		private final boolean		fullListing;
		private Map<String, FileStats>	pushDirectives;
		/**
		 * Stays null unless fullListing is set and the remote listing is non-empty.
		 */
		private Map<String, FileStats>	removeDirectives;
		/**
		 * Set when root content was found among the entries to push and stripped from them.
		 */
		private boolean                 rootContentUpdate = false;
		
		public RemoteCacheUpdateDirectives(RemoteCacheSourceListing sourceListing, RemoteCacheListing remoteListing, boolean fullListing)
		{
			this.fullListing = fullListing;
			computeDirectives(sourceListing, remoteListing);
		}

		public RemoteCacheUpdateDirectives(List<RemoteCacheSourceListing> sourceListings, RemoteCacheListing remoteListing, boolean fullListing)
		{
			this.fullListing = fullListing;
			// Several source listings are merged into one through updateListing before the single
			// comparison runs.
			RemoteCacheSourceListing combinedListing = new RemoteCacheSourceListing();
			for(RemoteCacheSourceListing srcListing : sourceListings)
			{
				combinedListing.updateListing(srcListing);
			}
			computeDirectives(combinedListing, remoteListing);
		}

        @Override
        public String toString()
        {
            return "RemoteCacheUpdateDirectives[requiresPush="+requiresPush()+",requiresRemoval="+requiresRemoval()+",fullListing="+isFullListing()+",rootContentUpdate="+rootContentUpdate+"]";
        }
        
        public boolean hasRootContent()
        {
            return rootContentUpdate;
        }
        
		public Map<String, FileStats> getPushDirectives()
		{
			return pushDirectives;
		}

		public Map<String, FileStats> getRemoveDirectives()
		{
			return removeDirectives;
		}

		/**
		 * A null map counts as nothing to push, so callers need no null check.
		 */
		public boolean requiresPush()
		{
			return (pushDirectives != null ? !pushDirectives.isEmpty() : false);
		}

		public boolean requiresRemoval()
		{
			return (removeDirectives != null ? !removeDirectives.isEmpty() : false);
		}

		public boolean isFullListing()
		{
			return fullListing;
		}

		/**
		 * Emits one "name,permission" line per push entry that has an octal permission, for
		 * example "bin/x,755". Returns null, not an empty string, when no entry has one, and
		 * buildZip then adds no permissions entry.
		 */
		public String getPermissionsDirectives()
		{
		    StringBuilder permissionsDirectives = null;
		    if(pushDirectives != null && ! pushDirectives.isEmpty())
	        {
	            for(FileStats stats : pushDirectives.values())
	            {
	                if(!StringUtils.isEmpty(stats.getOctalPermission()))
	                {
	                    if(permissionsDirectives == null) permissionsDirectives = new StringBuilder();
	                    permissionsDirectives.append(stats.getName()).append(",").append(stats.getOctalPermission()).append(StringUtils.NL);
	                }
	            }
	        }
		    return permissionsDirectives == null ? null : permissionsDirectives.toString();
		}
		private void initPushDirectives()
		{
			if(pushDirectives == null)
			{
				pushDirectives = new TreeMap<String, FileStats>();
			}
		}
		private void initRemoveDirectives()
		{
			if(removeDirectives == null)
			{
				removeDirectives = new TreeMap<String, FileStats>();
			}
		}
		
        /**
         * Removes every entry flagged as root content, in place, and returns true if any was
         * removed. A null or empty map returns false.
         */
        private boolean filterRootContent(Map<String, FileStats> directives)
        {
            if(directives != null && !directives.isEmpty()) {
                boolean filteredRootContent = false;
                Iterator<Map.Entry<String,FileStats>> it =  directives.entrySet().iterator();
                while(it.hasNext())
                {
                    Map.Entry<String, FileStats> entry = it.next();
                    if(entry.getValue().isRootContent())
                    {
                        filteredRootContent = true; 
                        it.remove();
                        if(logger.isDebugEnabled())
                        {
                            logger.debug("RemoteCacheUpdater: removed sbin content:"+entry.getValue());
                        }
                    }
                }
                return filteredRootContent;
            }
            return false;
        }
		private void computeDirectives(RemoteCacheSourceListing sourceListing, RemoteCacheListing remoteListing)
		{
			initPushDirectives();
			// The remote listing and its map must be non-null, since both are used without a
			// check.
			Map<String, FileStats> remoteList = remoteListing.get();

			// if remoteList is empty, put everything in sourceListing to
			// pushDirectives.
			if (remoteList.isEmpty())
			{
				// Everything in the source is pushed when the host has nothing. No remove map is
				// made, even for full listings.
				pushDirectives.putAll(sourceListing.get());
			}
			else
			{
				// remove everything from remoteList which exists in
				// sourceListing. Put remaining local in removeDirectives list
			    Map<String, FileStats> remoteListToCheck = remoteList;
				// A copy is needed because matched keys are removed from it below. The stored
				// remote map is used again to compute other pairs of directives and must stay
				// intact.
				if (fullListing)
				{
					initRemoveDirectives();
					// Making a copy of remoteList as it is itself set in the
					// remoteCache and it will be used for generating each pair
					// of directives separately
					remoteListToCheck = new TreeMap<String, FileStats>();
					remoteListToCheck.putAll(remoteList);
				}
				FileStats remoteFileStats = null;
				long acceptableVariance = ACCEPTABLE_MOD_TS_VARIANCE_MS.get();
				for (Map.Entry<String, FileStats> entry : sourceListing.get().entrySet())
				{
					// Full listings remove each matched key from the copy, so whatever is left at
					// the end exists only on the host. Partial listings just look the key up.
					remoteFileStats = fullListing
							? remoteListToCheck.remove(entry.getKey())
							: remoteList.get(entry.getKey());

					// For root content we can ignore lastModified check given that all elements will be updated
					// at once together.
					// if there is no match between remote stats and local stats then it goes into push list. 
					// root content in the push list is filtered out afterwards by filterRootContent.

					FileStats localFileStats = entry.getValue();
					boolean addToPushDirectives = false;
					// A missing remote entry fails equals, since equals(null) is false, so new
					// files are always pushed.
					if (!localFileStats.equals(remoteFileStats))
					{
					    // stats differ, so the content has to be pushed
					    addToPushDirectives = true;
					}
					else if(!localFileStats.isRootContent())
					{
					    // mod timestamps may differ slightly between hosts; only a difference
					    // beyond the acceptable variance causes a push
					    long diff = localFileStats.getLastModified() - remoteFileStats.getLastModified();
					    
					    // With local 10,000 ms and remote 13,000 ms the difference is 3,000,
					    // within the default 5,000, so nothing is pushed. A remote time of 16,000
					    // gives 6,000, so the file is pushed.
					    long absDiff = (diff >= 0)? diff:-diff;
					    if(absDiff > acceptableVariance)
					    {
					        addToPushDirectives = true;
					    }
					}
					if(addToPushDirectives)
					{
						pushDirectives.put(entry.getKey(), localFileStats);
					}
				}
				if (fullListing)
				{
					// Remote entries that no source listing claimed become removal directives.
					removeDirectives.putAll(remoteListToCheck);
				}
			}
			// Runs last, so root content is never zipped. The flag records that it must be applied
			// by the sbin script.
			rootContentUpdate = filterRootContent(pushDirectives);
		}
	}
}
