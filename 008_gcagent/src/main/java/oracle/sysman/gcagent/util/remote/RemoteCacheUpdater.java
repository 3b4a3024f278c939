/*
 * Synchronizes agent content onto a monitored host over SSH and keeps a record of what the host
 * holds. RemoteCacheUpdateDirectives compares a local source listing with a remote listing, taken
 * either from the host or from stored state, and splits the differences into push and remove maps.
 * For a push, the caller's RemoteCacheUpdater creates the remote root, builds one local zip of the
 * push map, and copies both the zip and an unzip binary to the host. It then streams a perl
 * unzipper script with its placeholders filled in, and may run a shell script that sets up sbin
 * ownership. Afterwards it re-fetches the remote listing, stores per-plugin or per-application
 * state, and deletes the temporary files at both ends. Every step appends to the shared
 * zipDiagnostics buffer, stamped with a per-call session ID drawn from a static counter.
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

/**
 * Manages the update of remote resource content, e.g agent scripts (emd root etc) for a monitored host.
 */
public class RemoteCacheUpdater
{
  private static final Logger logger = LoggingManager.getLogger(RemoteCacheUpdater.class);

  /**
   * Script file names, resolved under SystemProperties.getScriptsDir(); each script is read as
   * text, its placeholders are filled in, and it is streamed to the remote interpreter.
   */
  private static final String FILEREMOVER_SCRIPT="emd_remote_fileremover.pl";

  private static final String UNZIPPER_SCRIPT="emd_remote_unzipper.pl";

  private static final String SBIN_CREATESCRIPT = "emd_remote_createsbin.sh";

  /**
   * Separator placed between paths when files and directories are joined into the single string
   * that replaces the file-list placeholder of the remover script.
   */
  private static final String SUBS_FILE_LIST_DELIMITTER="_-_-_";

  /**
   * Placeholders replaced with plain String.replace, so every occurrence in a script gets the same
   * value.
   */
  private static final String SUBS_PATTERN_INPUT_FILELIST="#####INPUT_FILE_LIST#####";

  public static final String SUBS_PATTERN_INPUT_SBINROOT = "#####INPUT_SBINROOT#####";

  public static final String SUBS_PATTERN_INPUT_DIR = "#####INPUT_DIR#####";

  private static final String SUBS_PATTERN_INPUT_TZ = "#####INPUT_TZ#####";

  private static final String SUBS_PATTERN_INPUT_ZIPFILE = "#####INPUT_ZIPFILE#####";

  private static final String SUBS_PATTERN_UNZIP_CMD = "#####INPUT_UNZIP#####";

  /**
   * Suffix appended to a zip file name to form the name of the permissions entry inside the zip
   * and of the extracted file that cleanup removes.
   */
  public static final String PERMISSIONS_DIRECTIVES_FILE = "remote_permissions.txt";

  /**
   * Placeholders in the sbin creation script, filled with the remote bin dir, the sbin dir, its
   * parent and grandparent, and the user that must own the sbin content.
   */
  public static final String SUBS_PATTERN_SBINSCRIPT_BINDIR="%%%%%REMOTE_BINDIR%%%%%";

  public static final String SUBS_PATTERN_SBINSCRIPT_SBINDIR="%%%%%REMOTE_SBINDIR%%%%%";

  public static final String SUBS_PATTERN_SBINSCRIPT_SBINDIR_PARENT="%%%%%REMOTE_PARENT%%%%%";

  public static final String SUBS_PATTERN_SBINSCRIPT_SBINDIR_GPARENT="%%%%%REMOTE_GPARENT%%%%%";

  public static final String SUBS_PATTERN_SBINSCRIPT_PRIVUSER="%%%%%REMOTE_PRIV_USER%%%%%";

  /**
   * Static, so session IDs are unique across all updater instances in the process; getAndIncrement
   * hands out 0, 1, 2 and so on, one per push or remove call.
   */
  private static final AtomicLong sessionID = new AtomicLong(0);

  /**
   * Tolerance for comparing local and remote modification times in computeDirectives; the default
   * is TimeUnit.SECONDS.toMillis(5), which is 5000 ms.
   */
  private static final ConfigProperty<Long> ACCEPTABLE_MOD_TS_VARIANCE_MS = Config.newLongProperty("_remoteCacheModTimestampVariance", TimeUnit.SECONDS.toMillis(5));

  /**
   * Accumulates the diagnostics of every call on this instance; only pushContent clears it, and
   * only when nothing was pushed or synced.
   */
  private final StringBuilder zipDiagnostics;

  /**
   * Plain concatenation: for a zip named x.zip the permissions entry is named
   * x.zipremote_permissions.txt.
   */
  public static String getPermissionsDirectiveFile(final String zipFileName)
  {
    return zipFileName + PERMISSIONS_DIRECTIVES_FILE;
  }

  /**
   * Per-session name of the copied unzip binary, for example unzip_7 for session 7, so the push,
   * unzip and cleanup steps of one session all refer to the same remote file.
   */
  private static String getUnzipCommand(final long currentSessionID)
  {
    return  String.format("unzip_%d", currentSessionID);
  }

  private final RemoteCache remoteCache;

  /**
   * Session ID of the last push or remove call, as text; it is null until one of them runs.
   */
  private String diagSessionID;

  /**
   * A null cache is rejected at once, because every path, user and stored state used later is read
   * from it.
   */
  public RemoteCacheUpdater(final RemoteCache remoteCache)
  {
    GeneralUtils.checkNullArg(remoteCache, "RemoteCache cannot be null");
    this.remoteCache = remoteCache;
    this.zipDiagnostics = new StringBuilder();
  }

  public String getZipDiagnostics()
  {
    return zipDiagnostics.toString();
  }

  public String getZipDiagSessionID() { return diagSessionID; }

  /**
   * Needs no SSH: the source listing comes from the manager's cache (rebuilt and persisted when
   * missing or empty), and the remote side comes from the plugin state stored after the last push.
   */
  public RemoteCacheUpdateDirectives computePushDirectivesFromCache(final String pluginID, final String pluginVersion)
  throws RemoteCacheListingException
  {
    RemoteCacheSourceListing sourceListing = getSourceListing(pluginID, pluginVersion, FetchDirective.CACHE);
    RemoteCacheListing remoteListing = getRemoteListingFromCache(pluginID, pluginVersion);

    return new RemoteCacheUpdateDirectives(sourceListing, remoteListing, false);
  }

  /**
   * computes push directives for all the application metadata areas
   * @return push directives for application metadata content
   */
  public RemoteCacheUpdateDirectives computeApplicationPushDirectivesFromCache () throws RemoteCacheListingException
  {
    // No application metadata means nothing to compare, so null is returned instead of an empty
    // directive set.
    List<RemoteCacheSourceListing> sourceListing = remoteCache.buildAllAppMetadataListing();
    if (sourceListing == null || sourceListing.isEmpty())
    {
      return null;
    }
    // The remote side merges the stored state of all application areas, so the comparison covers
    // every area at once.
    RemoteCacheListing remoteListing = getAllRemoteAppListingFromCache();

    return new RemoteCacheUpdateDirectives(sourceListing, remoteListing, false);
  }

  /**
   * @param sshAuthScheme      ssh auth scheme
   * @param remoteListing       remote listing
   * @return push directives for all agent application metadata
   */
  public RemoteCacheUpdateDirectives computeApplicationPushDirectives (final TMSSHAuthScheme sshAuthScheme, final RemoteCacheListing remoteListing)
  throws RemoteCacheListingException
  {
    RemoteCacheListing remoteListingToUse = remoteListing;
    // Returns null before any SSH call when no application metadata exists, so the host is
    // contacted only when there is something to compare.
    List<RemoteCacheSourceListing> sourceListing = remoteCache.buildAllAppMetadataListing();
    if (sourceListing == null || sourceListing.isEmpty())
    {
      return null;
    }

    // A supplied listing is reused as is; only a null one causes a fresh fetch over SSH.
    if (remoteListingToUse == null)
    {
      remoteListingToUse = getRemoteListingFromHost(sshAuthScheme);
    }

    return new RemoteCacheUpdateDirectives(sourceListing, remoteListingToUse, false);
  }

  public RemoteCacheUpdateDirectives computePushDirectives(final TMSSHAuthScheme sshAuthScheme, final String pluginID, final String pluginVersion,
                                                           final RemoteCacheListing remoteListing)
  throws RemoteCacheListingException
  {
    RemoteCacheListing remoteListingToUse = remoteListing;
    // REBUILD bypasses the cached source listing, and persist=false keeps the rebuilt listing from
    // being stored.
    RemoteCacheSourceListing sourceListing = getSourceListing(pluginID, pluginVersion, FetchDirective.REBUILD, false);
    if (remoteListingToUse == null)
    {
      remoteListingToUse = getRemoteListingFromHost(sshAuthScheme);
    }

    return new RemoteCacheUpdateDirectives(sourceListing, remoteListingToUse, false);
  }

  /**
   * Runs the comparison with fullListing=true, so remote entries that match no source entry become
   * remove directives; the result wraps that map as a source listing that removeContent can
   * consume.
   */
  public RemoteCacheSourceListing computeRemovalDirectives(final TMSSHAuthScheme sshAuthScheme, final List<RemoteCacheSourceListing> fullSourceListings, final RemoteCacheListing remoteListing)
  throws RemoteCacheListingException
  {
    RemoteCacheSourceListing listingToRemove = null;
    RemoteCacheListing remoteListingToUse = remoteListing;
    if (remoteListingToUse == null)
    {
      remoteListingToUse = getRemoteListingFromHost(sshAuthScheme);
    }

    // When the remote listing is empty, computeDirectives never creates the remove map, so
    // getRemoveDirectives is null and this method returns null.
    RemoteCacheUpdateDirectives updateDirectives = new RemoteCacheUpdateDirectives(fullSourceListings, remoteListingToUse, true);
    if (updateDirectives != null)
    {
      Map<String, FileStats> removalDirectives = updateDirectives.getRemoveDirectives();
      if (removalDirectives != null)
      {
        listingToRemove = new RemoteCacheSourceListing(removalDirectives);
      }
    }
    return listingToRemove;
  }

  public void removeContent (final TMSSHAuthScheme sshAuthScheme, final List<RemoteCacheSourceListing> sourceListings)
  throws RemoteCacheUpdateException
  {
    GeneralUtils.checkNullArg(sshAuthScheme, "SSHAuthScheme must be provided");

    // Each call takes a fresh session ID and publishes it through getZipDiagSessionID.
    long currentSessionID = sessionID.getAndIncrement();
    diagSessionID = Long.toString(currentSessionID);
    // Delete failures are recorded in zipDiagnostics and not rethrown, so callers learn of them
    // only through getZipDiagnostics.
    removeContentInternal(currentSessionID, sshAuthScheme, sourceListings);
  }

  /**
   * Order: create the remote root, list the host, compute directives, zip and push, optionally run
   * the sbin sync, then store the new state; the finally block removes the zip and helper files at
   * both ends whenever a zip was built. The returned listing is null when nothing changed.
   */
  public RemoteCacheListing pushContent (final TMSSHAuthScheme updateCreds, final TMSSHAuthScheme opUserCreds, final List<RemoteCacheSourceListing> sourceListings)
  throws RemoteCacheListingException, IOException, RemoteCacheUpdateException
  {
    GeneralUtils.checkNullArg(updateCreds, "SSHAuthScheme for updating cache must be provided");
    // When admin credentials are required, opUserCreds is the identity that runs the sbin sync, so
    // it must be present before any work starts.
    if (RemoteCacheUtils.REMOTE_HOST_REQUIRE_ADMIN_CREDS.get()) // if accessing the host as opuser is requred , then opuser authscheme must be provided
    {
      GeneralUtils.checkNullArg(opUserCreds, "SSHAuthScheme for sbin content management must be provided");
    }

    RemoteCacheListing remoteListing;
    RemoteCacheListing finalRemoteListing = null;
    long currentSessionID = sessionID.getAndIncrement();
    diagSessionID = Long.toString(currentSessionID);

    try
    {
      // The root must exist before listing the host and before copying files into it; a failure
      // here is rethrown as a listing exception naming the host.
      createRemoteRootDir(currentSessionID, updateCreds);
    }
    catch (RemoteCacheUpdateException e)
    {
      throw new RemoteCacheListingException("Failed to create root directory on host: " + remoteCache.getOnHost(), e);
    }
    // The comparison always uses a live listing, never stored state, and is not a full listing, so
    // nothing on the host is marked for removal.
    remoteListing = getRemoteListingFromHost(updateCreds);
    RemoteCacheUpdateDirectives updateDirectives = new RemoteCacheUpdateDirectives(sourceListings, remoteListing, false);

    String zipFile = null;
    boolean createdZip = false;
    boolean listingUpdated = false;
    try
    {
      // The session number keeps zip names distinct between concurrent or repeated pushes, e.g.
      // composite12 for session 12.
      String zipID = "composite" + currentSessionID;
      // buildZip returns null when there is nothing to push or no entry was written, so the flag
      // below is set only when a zip file really exists.
      zipFile = buildZip(currentSessionID, zipID, updateDirectives);
      if (!StringUtils.isEmpty(zipFile))
      {
        createdZip = true;
        pushExtractZip(currentSessionID, updateCreds, zipFile);
      }

      // The two flags never hold together: the normal-user sync needs admin creds not required,
      // the admin sync needs them required.
      final boolean sbinWithNormalUser = !RemoteCacheUtils.REMOTE_HOST_REQUIRE_ADMIN_CREDS.get() && RemoteCacheUtils.REMOTE_HOST_SBIN_WITH_NORMAL_USER.get();
      final boolean sbinWithAdminUser = RemoteCacheUtils.REMOTE_HOST_REQUIRE_ADMIN_CREDS.get();

      // Execute sbin resources isolation only if
      //  1. Content for sbin resources have changed
      //  2. Remote host isolation is enabled.
      //
      if ((sbinWithNormalUser || sbinWithAdminUser) && requiresRootContentUpdates(updateDirectives))
      {
        // Set before the sync runs, so state is refreshed even if only root content changed and no
        // zip was built.
        listingUpdated = true;
        if (sbinWithNormalUser)
        {
          executeSbinSync(currentSessionID, updateCreds, remoteCache.getUpdateUser());
        }
        else
        {
          if (sbinWithAdminUser)
          {
            executeSbinSync(currentSessionID, opUserCreds, remoteCache.getAdminUser());
          }
        }
      }

      // If push or sync content were not done, avoid listing update.
      if (!createdZip && !listingUpdated)
      {
        // we did not update anything. So, clear diagnostics so that no log messages are printed
        zipDiagnostics.delete(0, zipDiagnostics.length());
      }
      else
      {
        // A fresh fetch captures the host after the unzip and sync, and only the entries also in
        // the source listings are stored as plugin or application state.
        finalRemoteListing = updatePluginState(updateCreds, sourceListings);
      }
    }
    catch (RemoteCacheUpdateException rcue)
    {
      // Failures are recorded with the session ID and rethrown unchanged; the finally block still
      // cleans up.
      zipDiagnostics.append(currentSessionID).append(":RemoteCacheUpdateException:" + ExceptionUtils.stackedMessage(rcue));
      throw rcue;
    }
    finally
    {
      // cleanup any push related files
      if (createdZip)
      {
        RemoteCacheUtils.SSHResult result = null;
        try
        {
            zipDiagnostics.append(currentSessionID).append(":Executing cleanup\n");
            // A cleanup failure is logged and recorded but not thrown, so it never hides the
            // result or the exception of the push itself.
            result = executeCleanupCommand(currentSessionID, updateCreds, zipFile);
            if (result != null)
            {
              zipDiagnostics.append(result.toString()).append(StringUtils.NL);
              zipDiagnostics.append(currentSessionID).append(":Done\n");
            }
        }
        catch (Exception e)
        {
          zipDiagnostics.append(currentSessionID).append(":Exception during cleanup: " + ExceptionUtils.stackedMessage(e));
          logger.warn("Failed to cleanup zip:" + ExceptionUtils.stackedMessage(e));
        }
      }
    }
    return finalRemoteListing;
  }

  /**
   * @param updateDirectives      content management push directives
   * @return true, if content management direrctives include changes to agent sbin content
   */
  private boolean requiresRootContentUpdates (final RemoteCacheUpdateDirectives updateDirectives)
  {
    // By the time this runs, computeDirectives has already removed root content from the push map
    // and recorded its presence in hasRootContent.
    boolean requiresUpdates = false;
    Map<String, FileStats> pushDirectives = updateDirectives.getPushDirectives();

    // An empty push map means the only possible change is root content, so the answer is just
    // whether any was filtered out.
    if (pushDirectives.isEmpty() && !updateDirectives.hasRootContent()) // push directives empty => root content update relevant only.
    {
      return false;
    }

    if (pushDirectives.isEmpty() && updateDirectives.hasRootContent())
    {
      return true;
    }

    // if no content source pushed for sbin rearrangement include sbin metadata resources , then verify
    // if secure executables from source section are found in the directives push
    // if so, then we know that underlying others | root owner user pushes are happening
    Collection<String> secureExecutablesSrc = remoteCache.getSecureExecutableNamesFromSource();
    boolean found = false;
    // A secure executable among the pushed names means sbin content must be rearranged even when
    // no root-flagged entry changed.
    for(String secureExecutable : secureExecutablesSrc)
    {
      if (pushDirectives.containsKey(secureExecutable))
      {
        found = true;
        break;
      }
    }
    if (found)
    {
      requiresUpdates = true;
    }
    else // directive does not include secure executables.
    {
      // Otherwise fall back to whether root content was filtered out of the push map.
      requiresUpdates = updateDirectives.hasRootContent();
    }

    return requiresUpdates;
  }

  /**
   * Splits the listings into files and directories and runs one remote perl delete for all of
   * them; paths under the agent state root are skipped unless they lie in the application state or
   * ME areas.
   */
  private void removeContentInternal (final long currentSessionID, final TMSSHAuthScheme sshAuthScheme, final List<RemoteCacheSourceListing> sourceListings)
  {
    assert sshAuthScheme != null;

    // find directories and files.
    // Now issue perl calls to get rid of the directory contents as well to clean up.
    List<String> fileList = new LinkedList<>();
    List<String> dirList  = new LinkedList<>();
    Map<String, FileStats> removeListing = null;

    // Only the last path element is used, e.g. /a/b/state gives state, because listing names are
    // relative to the remote root.
    final String agentStateRoot = new File(remoteCache.getRemoteAgentStateDir()).getName();
    final String appStateDir = RemoteCache.Roots.AGENT_APPLICATION_STATE.buildPath(agentStateRoot);
    final String meDir = RemoteCache.Roots.AGENT_ME_BASE.buildPath(agentStateRoot);

    final StringBuilder diagBuilder = new StringBuilder(256);

    for (RemoteCacheSourceListing listing : sourceListings)
    {
      removeListing = listing.get();
      String filePath = null;

      for (FileStats stats : removeListing.values())
      {
        // double check if the path has agent state diectory
        filePath = stats.getName();
        // An entry under the state root but outside both allowed areas is kept on the host; the
        // skip is only noted in the local diagnostics.
        if (RemoteCacheUtils.pathMatches(agentStateRoot, filePath) &&
           !(RemoteCacheUtils.pathMatches(appStateDir, filePath) || RemoteCacheUtils.pathMatches(meDir, filePath)))
        {
          // filePath matched agent state root, but not plugin metadata or me, then ignore.
          diagBuilder.append(currentSessionID).append(":Ignoring Remove listing: ").append(stats).append(StringUtils.NL);
          continue;
        }
        // Directories go to their own list, since they must be removed after the files they hold.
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

    try
    {
      // A null result means both lists were empty and no command ran; in that case the ignore
      // notes are not copied into zipDiagnostics.
      RemoteCacheUtils.SSHResult result = executeDeleteCommand(currentSessionID, sshAuthScheme, fileList, dirList);
      if (result != null)
      {
        zipDiagnostics.append(diagBuilder.toString());
        zipDiagnostics.append("Command execution result:").append(result).append(StringUtils.NL);
      }
    }
    catch (RemoteCacheUpdateException e)
    {
      // The exception is swallowed here, so removeContent returns normally even when the remote
      // delete failed.
      zipDiagnostics.append(diagBuilder.toString());
      zipDiagnostics.append(currentSessionID).append("Exception:").append(ExceptionUtils.stackedMessage(e)).append(StringUtils.NL);
    }
  }

  private void createRemoteRootDir (final long currentSessionID, final TMSSHAuthScheme authScheme)
  throws RemoteCacheUpdateException
  {
      try
      {
        // Any failure, whether SSH or otherwise, becomes a RemoteCacheUpdateException after it is
        // recorded.
        RemoteCacheUtils.SSHResult result = RemoteCacheUtils.mkdir(authScheme, remoteCache.getRootDir());
        zipDiagnostics.append(currentSessionID).append("Created rootDir: " + remoteCache.getRootDir());
        if (result != null)
        {
          zipDiagnostics.append(result);
        }
        zipDiagnostics.append(StringUtils.NL); // new lines
      }
      catch (Exception e)
      {
        zipDiagnostics.append(currentSessionID).append(": Create RemoteRootDir failure:").append(ExceptionUtils.stackedMessage(e)).append(StringUtils.NL);
        throw new RemoteCacheUpdateException("Failed to create remote root directory:" + remoteCache.getRootDir(), e);
      }
  }

  /**
   * An empty name means buildZip produced nothing, so nothing is copied.
   */
  private void pushExtractZip (final long currentSessionID, TMSSHAuthScheme authScheme, final String zipFile)
  throws RemoteCacheUpdateException
  {
    assert authScheme != null;
    if (StringUtils.isEmpty(zipFile))
    {
      return ; //nothing to push
    }
    // The local emdRoot/bin/unzip is copied under the session name with mode 711, and the zip with
    // mode 640, both into the remote root.
    SSHFileTransferOperations.SSHTransferFileInfo zipUtilTransferInfo = new SSHFileTransferOperations.SSHTransferFileInfo(FileUtils.connect(SystemProperties.getEmdRoot(), "bin", "unzip"),
                                                                                                                          getDestFullPath(getUnzipCommand(currentSessionID)), "711");
    SSHFileTransferOperations.SSHTransferFileInfo zipFileTransferInfo = new SSHFileTransferOperations.SSHTransferFileInfo(FileUtils.connect(RemoteCacheUtils.getZipLocation(), zipFile),
                                                                                                                          getDestFullPath(zipFile), "640");
    try
    {
      zipDiagnostics.append(currentSessionID).append("Pushing zipfile and unzip");
      // Both files are sent in one call; the unzipper script that follows refers to the copied
      // binary by the same session name.
      RemoteCacheUtils.pushFiles(authScheme, new SSHFileTransferOperations.SSHTransferFileInfo[] {zipUtilTransferInfo, zipFileTransferInfo});
      zipDiagnostics.append(": Done\n");
      zipDiagnostics.append(currentSessionID).append("Executing Unzip\n");
      // Failures of the unzip run surface as RemoteCacheUpdateException from executeCommand; only
      // SSHException from the transfer is caught here.
      RemoteCacheUtils.SSHResult result = executeUnzipCommand(currentSessionID, authScheme, zipFile);
      if (result != null)
      {
        zipDiagnostics.append(result.toString()).append(StringUtils.NL);
        zipDiagnostics.append(currentSessionID).append("Done\n");
      }
    }
    catch (SSHException e)
    {
      zipDiagnostics.append(currentSessionID).append("Exception during push and extract: " + ExceptionUtils.stackedMessage(e));
      throw new RemoteCacheUpdateException("Zip push failed for file" + zipFile, e);
    }
  }

  /**
   * Executes remote script to rearrange sbin / top level file permissions.
   * @param currentSessionID     session ID for the push cache
   * @param creds                        credentials which need to be used.
   * @param userName                     username which should own the core resources under sbin.
   * @return result of the script execution
   */
  private RemoteCacheUtils.SSHResult executeSbinSync(final long currentSessionID, final TMSSHAuthScheme creds, final String userName)
  throws RemoteCacheUpdateException
  {
    // The script is fed as stream content to the shell command, so no script file is left on the
    // host.
    String command = OSCommands.getInstance().getShellCommand();
    if (StringUtils.isEmpty(userName))
    {
      // Checked before reading the script; this is an unchecked exception, unlike the other
      // failures of this method.
      throw new IllegalStateException("Admin user is null");
    }
    LinkedList<String> cmdAndArgs = new LinkedList<>();
    cmdAndArgs.add(command);

    RemoteCacheUtils.SSHResult result = null;
    try
    {
      // An unreadable script surfaces as IOException and is wrapped below.
      String script = FileUtils.getFileAsString(new File(SystemProperties.getScriptsDir(), SBIN_CREATESCRIPT));
      String agentBinDir = RemoteCache.Roots.BIN_DIR.buildPath(remoteCache.getRemoteEmdRoot());
      script  = script.replace(SUBS_PATTERN_SBINSCRIPT_BINDIR, agentBinDir);
      if (logger.isDebugEnabled())
      {
        logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s",SUBS_PATTERN_SBINSCRIPT_BINDIR, agentBinDir));
      }
      // Parent and grandparent are taken from the sbin path text, e.g. /u01/sbin/x gives /u01/sbin
      // and /u01.
      String sbinDirParent = new File(remoteCache.getSbinDir()).getParent();

      script = script.replace(SUBS_PATTERN_SBINSCRIPT_SBINDIR_PARENT, sbinDirParent);
      if (logger.isDebugEnabled())
      {
        logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s",SUBS_PATTERN_SBINSCRIPT_SBINDIR_PARENT, sbinDirParent));
      }

      String sbinDirGParent = new File(sbinDirParent).getParent();
      script = script.replace(SUBS_PATTERN_SBINSCRIPT_SBINDIR_GPARENT, sbinDirGParent);
      if (logger.isDebugEnabled())
      {
        logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s",SUBS_PATTERN_SBINSCRIPT_SBINDIR_GPARENT, sbinDirGParent));
      }

      script = script.replace(SUBS_PATTERN_SBINSCRIPT_SBINDIR, remoteCache.getSbinDir());
      if (logger.isDebugEnabled())
      {
        logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s",SUBS_PATTERN_SBINSCRIPT_SBINDIR, remoteCache.getSbinDir()));
      }

      script = script.replace(SUBS_PATTERN_SBINSCRIPT_PRIVUSER, userName);
      if (logger.isDebugEnabled())
      {
        logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s",SUBS_PATTERN_SBINSCRIPT_PRIVUSER, userName));
      }
      zipDiagnostics.append("Executing script to update sbinContent\n");
      // Any nonzero exit code throws from executeCommand, so a returned result always means
      // success.
      result = executeCommand(creds, cmdAndArgs, script);
      zipDiagnostics.append(result);
      return result;
    }
    catch (IOException e)
    {
      zipDiagnostics.append(ExceptionUtils.stackedMessage(e));
      throw new RemoteCacheUpdateException("Could not execute " + SBIN_CREATESCRIPT + " command", e);
    }
  }

  private RemoteCacheUtils.SSHResult executeDeleteCommand(final long currentSessionID, final TMSSHAuthScheme authScheme, List<String> files, final List<String> directories)
  throws RemoteCacheUpdateException
  {
    // Nothing to delete: returns null without contacting the host, which callers treat as no
    // command run.
    if ((files == null || files.isEmpty()) && (directories == null || directories.isEmpty()))
    {
      return null;
    }

    // Reverses the list in place; when the listing yields parents before children, as sorted path
    // order does, children are removed before their parents.
    if (directories != null && !directories.isEmpty())
     Collections.reverse(directories); /// ordering for directories is important.
    zipDiagnostics.append(currentSessionID).append(":Executing Remove listing\n");

    List<String> cmdAndArgs = new ArrayList<>(1);
    // Uses the perl under the cache's default perl location; the script arrives as stream content,
    // not as an argument.
    cmdAndArgs.add(FileUtils.connect(remoteCache.getDefaultPerlBin(), "perl"));
    RemoteCacheUtils.SSHResult result = null;
    try
    {
      String script = FileUtils.getFileAsString(new File(SystemProperties.getScriptsDir(), FILEREMOVER_SCRIPT));
      // replace input dir in that script
      script = script.replace(SUBS_PATTERN_INPUT_DIR, remoteCache.getRootDir());
      if (logger.isDebugEnabled())
      {
        logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s",SUBS_PATTERN_INPUT_DIR, remoteCache.getRootDir()));
      }
      // Files come first, then directories, e.g. files [a, b] and reversed dirs [d2, d1] give
      // a_-_-_b_-_-_d2_-_-_d1.
      String delimitedFileList = StringUtils.join(files, SUBS_FILE_LIST_DELIMITTER);
      String delimitedDirsList = StringUtils.join(directories, SUBS_FILE_LIST_DELIMITTER);
      String delimitedList = delimitedFileList + SUBS_FILE_LIST_DELIMITTER + delimitedDirsList;

      script = script.replace(SUBS_PATTERN_INPUT_FILELIST, delimitedList);
      if (logger.isDebugEnabled())
      {
        logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s",SUBS_PATTERN_INPUT_FILELIST, delimitedList));
      }
      // Runs with the caller's credentials; a nonzero exit throws RemoteCacheUpdateException.
      result = executeCommand(authScheme, cmdAndArgs, script);
      return result;
    }
    catch (IOException e)
    {
      throw new RemoteCacheUpdateException("Could not execute delete command", e);
    }
  }

  /**
   * Streams the unzipper script to remote perl; the script is told the root dir, the local
   * timezone, the zip name and the session's copied unzip binary.
   */
  private RemoteCacheUtils.SSHResult executeUnzipCommand(final long currentSessionID, final TMSSHAuthScheme authScheme, final String zipFile)
  throws RemoteCacheUpdateException
  {
    List<String> cmdAndArgs = new ArrayList<>(1);
    cmdAndArgs.add(FileUtils.connect(remoteCache.getDefaultPerlBin(), "perl"));
    RemoteCacheUtils.SSHResult result = null;
    try
    {
      String script = FileUtils.getFileAsString(new File(SystemProperties.getScriptsDir(), UNZIPPER_SCRIPT));
      script  = script.replace(SUBS_PATTERN_INPUT_DIR, remoteCache.getRootDir());
      if (logger.isDebugEnabled())
      {
        logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s",SUBS_PATTERN_INPUT_DIR, remoteCache.getRootDir()));
      }

      // The timezone is passed so the remote side gets this agent's timezone along with the
      // entries, whose times buildZip set from local modification times.
      script = script.replace(SUBS_PATTERN_INPUT_TZ, SystemProperties.getTimezone());
      if (logger.isDebugEnabled())
      {
        logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s",SUBS_PATTERN_INPUT_TZ, SystemProperties.getTimezone()));
      }

      script = script.replace(SUBS_PATTERN_INPUT_ZIPFILE, zipFile);
      if (logger.isDebugEnabled())
      {
        logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s",SUBS_PATTERN_INPUT_ZIPFILE,zipFile));
      }

      // Must match the name pushExtractZip used when copying the binary, which is why both derive
      // it from the same session ID.
      String unzipCmd = getUnzipCommand(currentSessionID);
      script = script.replace(SUBS_PATTERN_UNZIP_CMD, unzipCmd);
      if (logger.isDebugEnabled())
      {
        logger.debug(String.format("RemoteCacheUpdater: replaced %s with %s",SUBS_PATTERN_UNZIP_CMD, unzipCmd));
      }

      result = executeCommand(authScheme, cmdAndArgs, script);
      return result;
    }
    catch (IOException e)
    {
      throw new RemoteCacheUpdateException("Could not execute unzip command", e);
    }
  }

  /**
   * Removes the local zip first, then one remote rm for the zip, the session's unzip binary and
   * the extracted permissions file.
   */
  private RemoteCacheUtils.SSHResult executeCleanupCommand(final long currentSessionID, final TMSSHAuthScheme authScheme, final String zipFile)
  throws RemoteCacheUpdateException
  {
    if (StringUtils.isEmpty(zipFile))
    {
      return null;
    }

    // The local deletion result is not checked, so a zip that cannot be deleted stays behind
    // silently.
    File srcZipFile = new File(FileUtils.connect(RemoteCacheUtils.getZipLocation(), zipFile));
    if (srcZipFile.exists())
    {
      srcZipFile.delete();
    }

    List<String> cmdAndArgs = new ArrayList<>(4);
    cmdAndArgs.add("rm");
    cmdAndArgs.add(getDestFullPath(zipFile));
    cmdAndArgs.add(getDestFullPath(getUnzipCommand(currentSessionID))); // delete
    cmdAndArgs.add(getDestFullPath(getPermissionsDirectiveFile(zipFile)));

    // No stream content; a nonzero exit from rm throws, which pushContent catches and logs.
    return executeCommand(authScheme, cmdAndArgs, null);
  }

  /**
   * Fetches a fresh remote listing and records, for each source listing, the remote stats of its
   * own entries as stored state, so later cache-based comparisons need no SSH.
   */
  private RemoteCacheListing updatePluginState(final TMSSHAuthScheme sshAuthScheme, final List<RemoteCacheSourceListing> sourceListings)
  throws RemoteCacheListingException
  {
    RemoteCacheListing remoteListing =  new RemoteCacheListing(remoteCache.getOnHost(), remoteCache.getRootDir(), remoteCache.getSbinRoot(),
                                                               remoteCache.getUpdateUser(), remoteCache.getAdminUser());
    remoteListing.fetch(sshAuthScheme, remoteCache.getDefaultPerlBin());

    // Every source listing is handled on its own against the same remote listing.
    for (RemoteCacheSourceListing srcListing : sourceListings)
    {
      updatePluginAndApplicationState(srcListing, remoteListing);
    }

    return remoteListing;
  }

  /**
   * @param sourceListing     source listing for the push/fetch session
   * @param remoteListing     remote listing after the push
   */
  private void updatePluginAndApplicationState(final RemoteCacheSourceListing sourceListing, final RemoteCacheListing remoteListing)
  {
    // A listing carries either a plugin ID or an application area; the plugin ID takes precedence
    // when both are set.
    RemoteCacheUtils.PluginID pluginID = sourceListing.getPluginID();
    String appMetadataArea = sourceListing.getApplicationArea();

    // Only keys present both locally and on the host are kept, so files the push skipped or lost
    // are absent and will be pushed again next time.
    Map<String, FileStats> state = new TreeMap<>();
    Map<String, FileStats> cacheListing = remoteListing.get();
    // An empty remote listing leaves the state empty, and the empty map is still stored.
    if (cacheListing != null && !cacheListing.isEmpty()) // cache listing exists
    {
      for (String sourceKey : sourceListing.get().keySet())
      {
        if (cacheListing.containsKey(sourceKey))
        {
          state.put(sourceKey, cacheListing.get(sourceKey));
        }
      }
    }
    try
    {
      if (pluginID != null)
      {
        if(logger.isDebugEnabled())
        {
          logger.debug("RemoteCacheUpdater: Updating state for plugin:"+ pluginID);
        }
        // Plugin state is always replaced, even by a partial listing.
        remoteCache.setPluginCacheState(pluginID.getPluginID(), pluginID.getPluginVersion(), state);
      }
      else if (appMetadataArea != null)
      {
        // only a full listing replaces the stored application state
        if (sourceListing.isFullListing())
        {
          if(logger.isDebugEnabled())
          {
            logger.debug("RemoteCacheUpdater: Updating state for application metadata area:"+ appMetadataArea);
          }
          remoteCache.setApplicationCacheState(appMetadataArea, state);
        }
        else
        {
          if(logger.isDebugEnabled())
          {
            logger.debug("RemoteCacheUpdater: SKIPPED: Updating partial state for application metadata area:"+ appMetadataArea);
          }
        }
      }
    }
    catch (IOException ioe)
    {
      // A storage failure is only logged, so the push still counts as done and the returned
      // listing is unaffected.
      logger.warn("Failed to update cache listing state:"+ExceptionUtils.stackedMessage(ioe));
    }
  }


  /**
   * Turns a null result or a nonzero exit code into RemoteCacheUpdateException, so callers can
   * treat any returned result as success.
   */
  private RemoteCacheUtils.SSHResult executeCommand(final TMSSHAuthScheme authScheme, final List<String> cmdAndArgs, final String streamContent)
  throws RemoteCacheUpdateException
  {
    RemoteCacheUtils.SSHResult result = null;
    try
    {
       result = RemoteCacheUtils.executeCommand(authScheme, cmdAndArgs, streamContent);
       if (result == null || result.getExitCode() != 0) // not success
       {
          String diag = (result == null ? "exited without producing results." : String.format("exitCode=%s, error=%s", result.getExitCode(), result.getError()));
          if (logger.isDebugEnabled())
          {
            logger.debug("execute Command:"+ (result != null ? result.toString() : "no result"));
          }
          throw new RemoteCacheUpdateException("Command execution failed: " + diag);
       }
       return result;
    }
    catch (Exception e)
    {
      // Exceptions thrown above pass through unchanged; anything else from the remote call is
      // wrapped once.
      if (e instanceof  RemoteCacheUpdateException)
      {
        throw (RemoteCacheUpdateException)e;
      }
      throw new RemoteCacheUpdateException("command execution failed", e);
    }
  }

  /**
   * @param name       shortname for the resource
   * @return full path -getRootDir() + name. ; name itself if rootDir is not defined
   */
  private String getDestFullPath(final String name)
  {
    // With root /r and name unzip_3 the path is /r joined with unzip_3; an empty root leaves the
    // bare name.
    String fullPath = name;
    if (!StringUtils.isEmpty(remoteCache.getRootDir()))
    {
      fullPath = FileUtils.connect(remoteCache.getRootDir(), name);
    }
    return fullPath;
  }

  /**
   * Opens the zip under RemoteCacheUtils.getZipLocation() only on the first entry, so no file is
   * created when nothing gets written.
   */
  private ZipOutputStream checkCreate(final String zipFileName, final ZipOutputStream zos)
  throws FileNotFoundException
  {
    ZipOutputStream retOS = zos;
    if (retOS == null)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Creating a zip file:"+zipFileName);
      }
      retOS = new ZipOutputStream(new FileOutputStream(new File(RemoteCacheUtils.getZipLocation(),zipFileName)));
    }
    return retOS;
  }

  /**
   * Writes the permissions entry and then the push directives into one zip, and returns its name,
   * or null when no entry was written.
   */
  private String buildZip (final long currentSessionID, final String id, final RemoteCacheUpdateDirectives directives)
  throws IOException
  {
    String zipFileName;
    // Returns before any file is created, so pushContent skips the push entirely.
    if (directives == null || !directives.requiresPush()) // nothing to push
    {
      if (logger.isDebugEnabled())
      {
        logger.debug(Long.toString(currentSessionID) + ":RemoteCacheUpdater Skipped: " + (directives == null ? "no directives" : directives.toString()));
      }
      return null;
    }

    // The name depends on the host, the id and whether the directives are a full listing.
    zipFileName = RemoteCacheUtils.getZipFileName(remoteCache.getOnHost(),id, directives.isFullListing());
    ZipEntry zipEntry;
    ZipOutputStream zos = null;
    try
    {
      FileStats stats;
      String name = null;

      // Permissions need to be written before all the files are added to zip.
      final Map<String, FileStats> pushDirectives = directives.getPushDirectives();

      // The permissions text goes in first, under the zip name plus the permissions suffix, ahead
      // of every content entry.
      String permissionsDirectives = directives.getPermissionsDirectives();
      if (!StringUtils.isEmpty(permissionsDirectives))
      {
        zipDiagnostics.append(currentSessionID).append("Adding permissionsDirective:").append(getPermissionsDirectiveFile(zipFileName));
        zipEntry = new ZipEntry(getPermissionsDirectiveFile(zipFileName));
        zos = checkCreate(zipFileName, zos);
        RemoteCacheUtils.putNextZipEntry(zipEntry, permissionsDirectives, zos);
        zipDiagnostics.append(": Done\n");
      }

      for (Map.Entry<String, FileStats> entry : pushDirectives.entrySet())
      {
         stats = entry.getValue();
         // A trailing slash marks a directory entry in a zip, so one is added when the name lacks
         // it, e.g. bin becomes bin/.
         if (stats.isDirectory())// add a name to zip mainting directory structure.
         {
           name = (stats.getName().endsWith("/") ? stats.getName() : stats.getName() + "/");
           zipDiagnostics.append(currentSessionID).append("Adding directory:").append(name).append(": ").append(stats);
           zipEntry = new ZipEntry(name);
           zos = checkCreate(zipFileName, zos);
           RemoteCacheUtils.putNextZipEntry(zipEntry, (File) null, zos);
           zipDiagnostics.append(": Done\n");
         }
         else
         {
           // Missing source files are skipped and noted rather than failing the whole zip; if
           // every entry is skipped, no zip is produced.
           File srcFile = new File(stats.getAbsolutePath());
           if (srcFile.exists())
           {
             name = stats.getName();
             zipDiagnostics.append(currentSessionID).append("Adding file:").append(name).append(": ").append(stats);
             zipEntry = new ZipEntry(name);
             // Entry time is the source modification time, which computeDirectives later compares
             // against the remote time within the variance.
             zipEntry.setTime(stats.getLastModified());
             zos = checkCreate(zipFileName, zos);
             RemoteCacheUtils.putNextZipEntry(zipEntry, srcFile, zos);
             zipDiagnostics.append(": Done\n");
           }
           else
           {
             zipDiagnostics.append(currentSessionID).append("SKIPPED: ").append(stats).append(StringUtils.NL);
             if (logger.isDebugEnabled())
             {
               logger.debug(String.format("%d: RemoteCacheUpdater: zipFile=%s: Skipped file:%s as it does not exist.", currentSessionID, zipFileName, srcFile.getAbsoluteFile()));
             }
           }
         }
      }
    }
    catch (IOException ioe)
    {
      zipDiagnostics.append(currentSessionID).append(": ").append(ExceptionUtils.stackedMessage(ioe));
      throw ioe; // no choice.
    }
    finally
    {
      zipDiagnostics.append(currentSessionID).append("Closed ZipFile").append(zipFileName).append(StringUtils.NL);
      FileUtils.silentClose(zos);
    }
    // zos stays null when no entry was written, so callers get null and treat it as nothing to
    // push.
    return (zos == null ? null : zipFileName);
  }

  private enum FetchDirective {CACHE, REBUILD } //cache - fetch from cache; rebuild- do not refer to cache.

  /**
   * Delegates with persist=true, so a listing rebuilt on a cache miss is stored.
   */
  private RemoteCacheSourceListing getSourceListing(final String pluginID, final String pluginVersion, final FetchDirective fetchDirective)
  throws RemoteCacheListingException
  {
    return getSourceListing(pluginID, pluginVersion, fetchDirective, true);
  }

  private RemoteCacheSourceListing getSourceListing(final String pluginID, final String pluginVersion, final FetchDirective fetchDirective, final boolean persist)
  throws RemoteCacheListingException
  {
    RemoteCacheSourceListing sourceListing = null;

    // Only CACHE consults the manager's cache; REBUILD goes straight to building.
    if (fetchDirective == FetchDirective.CACHE)
    {
      sourceListing = RemoteCacheManager.getInstance().getCachedSourceListing(pluginID, pluginVersion);
    }

    // A missing, null or empty cached listing falls through to a rebuild.
    if (sourceListing == null || sourceListing.get() == null || sourceListing.get().isEmpty())
    {
      try
      {
        // One plugin operation is expected to give exactly one listing; the assert checks this
        // only when assertions are enabled.
        List<RemoteCacheSourceListing> srcListings = RemoteCacheManager.getInstance().buildSourceContent(remoteCache, new RemoteCacheOperation.RemoteCachePluginOperation(pluginID, pluginVersion), persist);
        assert srcListings != null && srcListings.size() == 1;
        sourceListing = srcListings.get(0);
      }
      catch (IOException e)
      {
        throw new RemoteCacheListingException("Source listing failed for pluginID=" + pluginID, e);
      }
    }
    return sourceListing;
  }

  /**
   * @return all application cache state in one listing - finds all common application cache areas and merges the full listing together.
   * @throws RemoteCacheListingException
   */
  private RemoteCacheListing getAllRemoteAppListingFromCache()
    throws RemoteCacheListingException
  {
    // Returns null only when the cache gives no area list; with no areas recorded the listing is
    // empty, so all application content is to push.
    RemoteCacheListing allListing = null;
    List<String> appAreas = remoteCache.getAllAppAreas();
    if (appAreas != null)
    {
      Map<String, FileStats> listingMap = new TreeMap<>();
      for(String appArea : appAreas)
      {
        RemoteCacheListing listing = getRemoteAppListingFromCache(appArea);
        if (listing != null && listing.get() != null)
        {
          // Areas are merged in the given order, so a path present in two areas keeps the stats of
          // the later one.
          listingMap.putAll(listing.get());
        }
      }
      // The merged map is wrapped with the same host, root, sbin root and users as a live listing,
      // so it compares just like one.
      allListing = new RemoteCacheListing(remoteCache.getOnHost(), remoteCache.getRootDir(), remoteCache.getSbinRoot(), listingMap,
                                          remoteCache.getUpdateUser(), remoteCache.getAdminUser());
    }
    return allListing;
  }
  /**
   * Gets remote application cache state listing generated from cache for an application metadata area
   * @param appArea       application metadata area
   * @return remote application cache listing
   * @throws RemoteCacheListingException
   */
  private RemoteCacheListing getRemoteAppListingFromCache(final String appArea)
  throws RemoteCacheListingException
  {
    RemoteCacheListing remoteListing = null;
    try
    {
      // Builds the listing from stored state alone; a read failure becomes
      // RemoteCacheListingException.
      Map<String, FileStats> cachedListing = remoteCache.getApplicationCacheState(appArea);
      remoteListing = new RemoteCacheListing(remoteCache.getOnHost(), remoteCache.getRootDir(), remoteCache.getSbinRoot(), cachedListing,
                                             remoteCache.getUpdateUser(), remoteCache.getAdminUser());
    }
    catch (IOException e)
    {
      throw new RemoteCacheListingException("Failed to get cached remote listing", e);
    }
    return remoteListing;
  }

  /**
   * Same as the application variant, but reads the state stored for one plugin ID and version.
   */
  private RemoteCacheListing getRemoteListingFromCache(final String pluginID, final String plguinVersion)
  throws RemoteCacheListingException
  {
    RemoteCacheListing remoteListing = null;
    try
    {
      Map<String, FileStats> cachedListing = remoteCache.getPluginCacheState(pluginID, plguinVersion);
      remoteListing = new RemoteCacheListing(remoteCache.getOnHost(), remoteCache.getRootDir(), remoteCache.getSbinRoot(), cachedListing,
                                             remoteCache.getUpdateUser(), remoteCache.getAdminUser());
    }
    catch (IOException e)
    {
      throw new RemoteCacheListingException("Failed to get cached remote listing", e);
    }
    return remoteListing;
  }

  /**
   * Always contacts the host over SSH with the given credentials and the cache's default perl
   * location.
   */
  protected RemoteCacheListing getRemoteListingFromHost(final TMSSHAuthScheme sshAuthScheme)
  throws RemoteCacheListingException
  {
     RemoteCacheListing remoteListing = new RemoteCacheListing(remoteCache.getOnHost(), remoteCache.getRootDir(), remoteCache.getSbinRoot(),
                                                               remoteCache.getUpdateUser(), remoteCache.getAdminUser());
    remoteListing.fetch(sshAuthScheme, remoteCache.getDefaultPerlBin());
    return remoteListing;
  }

  /**
   * Raised for failed SSH transfers, failed remote commands and zip failures during a push or
   * remove.
   */
  public static class RemoteCacheUpdateException extends RemoteCacheException
  {
    public RemoteCacheUpdateException(final String msg)
    {
      super(msg);
    }

    public RemoteCacheUpdateException(final String msg, final Throwable t)
    {
      super(msg, t);
    }
  }

  /**
   * Holds what must be pushed and, for full listings, what must be removed; everything is computed
   * once in the constructor.
   */
  public static class RemoteCacheUpdateDirectives
  {
    /**
     * True means the comparison covers the whole remote side, so unmatched remote entries become
     * remove directives.
     */
    private final boolean fullListing;

    /**
     * Path to local stats; never null after construction, and never holds root content, which
     * filterRootContent strips out.
     */
    private Map<String, FileStats> pushDirectives;

    /**
     * Stays null unless fullListing is true and the remote listing was not empty.
     */
    private Map<String, FileStats> removeDirectives;

    /**
     * True when root content differed and was filtered out of the push map.
     */
    private boolean rootContentUpdate = false;

    public RemoteCacheUpdateDirectives (final RemoteCacheSourceListing sourceListing, final RemoteCacheListing remoteListing, final boolean fullListing)
    {
      this.fullListing = fullListing; // full listing is when we must include all elements.
      computeDirectives(sourceListing, remoteListing);
    }

    /**
     * Source listings are merged into one via updateListing before the comparison, so the result
     * is one set of directives for all of them.
     */
    public RemoteCacheUpdateDirectives (final List<RemoteCacheSourceListing> sourceListings, final RemoteCacheListing remoteListing, final boolean fullListing)
    {
      this.fullListing = fullListing; // full listing is when we must include all elements.
      RemoteCacheSourceListing combinedListing = new RemoteCacheSourceListing();
      for(RemoteCacheSourceListing srcListing  : sourceListings)
      {
        combinedListing.updateListing(srcListing);
      }
      computeDirectives(combinedListing, remoteListing);
    }

    @Override
    public String toString()
    {
      return "RemoteCacheUpdateDirectives[" + "requiresPush=" + requiresPush() + ",requiresRemoval=" + requiresRemoval() + ",fullListing=" + isFullListing() + ",rootContentUpdate=" + rootContentUpdate + "]";
    }

    public boolean hasRootContent ()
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
     * These checks treat a null map the same as an empty one.
     */
    public boolean requiresPush()
    {
      return pushDirectives != null && !pushDirectives.isEmpty();
    }

    public boolean requiresRemoval()
    {
      return removeDirectives != null && !removeDirectives.isEmpty();
    }

    public boolean isFullListing()
    {
      return fullListing;
    }
               /**
     * @return permissions directives
     */
    public String getPermissionsDirectives()
    {
      // One line per pushed entry that has an octal permission, as name,permission; null when no
      // entry has one.
      StringBuilder permissionsDirectives = null;

      if (pushDirectives != null && !pushDirectives.isEmpty())
      {
        for (FileStats stats : pushDirectives.values())
        {
          if (!StringUtils.isEmpty(stats.getOctalPermission()))
          {
            if (permissionsDirectives == null)
            {
              permissionsDirectives = new StringBuilder();
            }
            permissionsDirectives.append(stats.getName()).append(",").append(stats.getOctalPermission()).append(StringUtils.NL);
          }
        }
      }
      return (permissionsDirectives == null ? null : permissionsDirectives.toString());
    }

    private void initPushDirectives ()
    {
      if (this.pushDirectives == null)
      {
        this.pushDirectives = new TreeMap<String,FileStats>();
      }
    }

    private void initRemoveDirectives ()
    {
      if (this.removeDirectives == null)
      {
        this.removeDirectives = new TreeMap<String,FileStats>();
      }
    }

    /**
     * Removes root-flagged entries from the given map in place through the iterator and reports
     * whether any were removed.
     */
    private boolean filterRootContent(final Map<String, FileStats> directives)
    {
      if (directives != null && !directives.isEmpty())
      {
        boolean filteredRootContent = false;
        Iterator<Map.Entry<String, FileStats>> it = directives.entrySet().iterator();

        while(it.hasNext())
        {
          final Map.Entry<String, FileStats> entry = it.next();
          if (entry.getValue().isRootContent())
          {
            filteredRootContent = true;
            it.remove();
            if (logger.isDebugEnabled())
            {
              logger.debug("RemoteCacheUpdater: removed sbin content:" + entry.getValue());
            }
          }
        }
        return filteredRootContent;
      }
      return false;
    }

    /**
     * An empty remote side pushes every source entry; otherwise each source entry is checked
     * against its remote match.
     */
    private void computeDirectives(final RemoteCacheSourceListing sourceListing, final RemoteCacheListing remoteListing)
    {
      initPushDirectives();
      Map<String, FileStats> remoteList = remoteListing.get();

      // No remove map is made in this branch, even for a full listing.
      if (remoteList.isEmpty())
      {
        pushDirectives.putAll(sourceListing.get()); // push everything.
      }
      else
      {
        Map<String, FileStats> remoteListToCheck = remoteList;

        // The copy lets matched keys be removed without touching the remote listing's own map.
        if (fullListing)
        {
          initRemoveDirectives();
          // copy the remote list so that matched entries can be removed; the rest become remove directives
          remoteListToCheck = new TreeMap<>();
          remoteListToCheck.putAll(remoteList);
        }

        long acceptableVariance = ACCEPTABLE_MOD_TS_VARIANCE_MS.get();

        for (Map.Entry<String, FileStats> entry : sourceListing.get().entrySet())
        {
          // For a full listing the match is removed from the copy, so whatever is left at the end
          // has no source counterpart.
          FileStats remoteFileStats = (fullListing ? remoteListToCheck.remove(entry.getKey()) : remoteList.get(entry.getKey()));
          FileStats localFileStats = entry.getValue();

          boolean addToPushDirectives = false;

          // An entry with no remote match or with differing stats, as far as equals decides, is
          // pushed.
          if (!localFileStats.equals(remoteFileStats))
          {
            addToPushDirectives = true;
          }
          else
          {
            // Root content is compared by equals alone; only other content also needs modification
            // times within the variance.
            if (!localFileStats.isRootContent())
            {
              // modification times are compared approximately: a push happens only when
              // they differ by more than the acceptable variance
              long diff = localFileStats.getLastModified() - remoteFileStats.getLastModified();
              // With the default 5000 ms, local 10000 and remote 16000 give 6000, so the entry is
              // pushed; remote 13000 gives 3000, so it is not.
              long absDiff = (diff >= 0 ? diff : -diff); // take absolute
              if (absDiff > acceptableVariance) // if modTs is higher than the accepptableVariance then push to be done
              {
                addToPushDirectives = true;
              }
            }
          }

          if (addToPushDirectives)
          {
            pushDirectives.put(entry.getKey(), localFileStats);
          }
        }

        if (fullListing)
        {
          // Leftover remote entries are those with no source entry, and they become the remove
          // directives.
          removeDirectives.putAll(remoteListToCheck);
        }
      }
      // Runs after all push entries are chosen, so root content is never zipped and is handled
      // only through the sbin sync.
      rootContentUpdate = filterRootContent(pushDirectives);
    }
  }
}
