/*
 * Produces a listing of files under a cache directory on a remote host and turns it into a
 * name-keyed map of FileStats. fetch reads a Perl script from the local scripts directory, fills
 * in the cache and sbin directories, runs it over SSH, maps the exit code to an outcome, then
 * hands the output to parseListing. Every listed owner goes through validateOwner, as does every
 * entry of a listing supplied to the protected constructor. The map stays null until fetch or that
 * constructor sets it, and each fetch replaces it wholesale.
 */
package oracle.sysman.gcagent.util.remote;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emSDK.agent.auth.TMSSHAuthScheme;
import oracle.sysman.gcagent.common.FileStats;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class RemoteCacheListing {
    private final static Logger logger = LoggingManager.getLogger(RemoteCacheListing.class);
    // parses a line consisting of something like "a.zip.filepart,/path/a.zip.filepart,F,1393917843,33554432,<owner>"
    // captures name, path, type, last modified time, size, owner
    private static final String LISTING_PATTERN_STR = "([^,]*),([^,]*),([^,]),([\\d]*),([\\d]*),([^,]*)$";
    private static final Pattern LISTING_PATTERN = Pattern.compile(LISTING_PATTERN_STR);
    public static final String REMOTE_CACHE_LISTING_SCRIPT = "emd_remote_cache_listing.pl";
    private static final String REMOTE_CACHE_LISTING_DIR_SUBS_PATTERN = "#####INPUT_DIR#####";
    private static final String REMOTE_CACHE_LISTING_SBINDIR_SUBS_PATTERN = "#####INPUT_SBINROOT#####";
    private static final String LISTING_DIR_TYPE = "D";
    private final String onHost;
    private final String listingDir;
    private final String sbinRootDir;
    private Map<String, FileStats> listing;
    private final String owner;
    private final String adminUser;

    /**
     * An empty cacheRoot falls back to ".", so the script always receives some directory; owner is
     * not checked here, but validateOwner throws IllegalStateException later if it is empty.
     */
    public RemoteCacheListing(String onHost, String cacheRoot, String sbinRoot, String owner, String adminUser) {
        if (StringUtils.isEmpty(onHost))
            throw new IllegalArgumentException("onHost cannot be null or empty");
        this.onHost = onHost;
        listingDir = StringUtils.isEmpty(cacheRoot) ? "." : cacheRoot;
        this.owner = owner;
        this.adminUser = adminUser;
        sbinRootDir = StringUtils.nonNullString(sbinRoot);
    }

    /**
     * Copies the supplied listing into a TreeMap and rejects it on the first entry whose owner
     * fails validateOwner; a null listing leaves get() returning null.
     */
    protected RemoteCacheListing(String onHost, String cacheRoot, String sbinRoot,
                                 Map<String, FileStats> remoteListing, String owner, String adminUser)
            throws RemoteUserValidationException {
        this(onHost, cacheRoot, sbinRoot, owner, adminUser);
        if (remoteListing != null) {
            this.listing = new TreeMap<String, FileStats>();
            this.listing.putAll(remoteListing);
            //validate the remoteListing
            for (FileStats value : this.listing.values()) {
                validateOwner(value.getOwner());
            }
        }
    }

    /**
     * Maps the script's exit status to an outcome, with 57 reserved for ERROR_ROOTDIR_ABSENT.
     */
    static private enum ListingCode {
        SUCCESS(0),
        ERROR_ROOTDIR_ABSENT(57),
        ERROR(-1);
        private int code;

        private ListingCode(int code) {
            this.code = code;
        }

        /**
         * Any code other than 0 or 57 falls back to ERROR, e.g. an exit status of 1 yields ERROR
         * and makes fetch throw.
         */
        static ListingCode fromInt(int code) {
            ListingCode ret = ERROR;
            for (ListingCode l : ListingCode.values()) {
                if (l.code == code) {
                    ret = l;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Returns the raw script output and, as a side effect, rebuilds the map that get() exposes.
     */
    public String fetch(TMSSHAuthScheme authScheme, String perlBin) throws RemoteCacheListingException {
        String strListing = null;
        try {
            List<String> cmdAndArgs = new ArrayList<String>(2);
            cmdAndArgs.add(getCommand(perlBin));
            // The script is read from local disk and its text, not a path, is sent to the remote
            // side, so placeholders must be substituted before executeCommand.
            String script = FileUtils.getFileAsString(new File(getScriptPath()));
            // replace the variables in the script
            script = script.replace(REMOTE_CACHE_LISTING_DIR_SUBS_PATTERN, listingDir);
            if (logger.isDebugEnabled())
                logger.debug(String.format("RemoteCacheListing: replaced %s with %s",
                        REMOTE_CACHE_LISTING_DIR_SUBS_PATTERN, listingDir));
            script = script.replace(REMOTE_CACHE_LISTING_SBINDIR_SUBS_PATTERN, sbinRootDir);
            if (logger.isDebugEnabled())
                logger.debug(String.format("RemoteCacheListing: replaced %s with %s",
                        REMOTE_CACHE_LISTING_SBINDIR_SUBS_PATTERN, sbinRootDir));

            RemoteCacheUtils.SSHResult result = RemoteCacheUtils.executeCommand(authScheme, cmdAndArgs, script);

            int exitCode = result.getExitCode();
            ListingCode listingCode = ListingCode.fromInt(exitCode);

            switch (listingCode) {
                // A missing cache root is not a failure: control falls through to parsing whatever
                // output came back, which still replaces the map.
                case ERROR_ROOTDIR_ABSENT:
                    if (logger.isDebugEnabled())
                        logger.debug(String.format(
                                "Remote Cache listing return no result as the directory is missing: exitCode=%d %s",
                                result.getExitCode(), StringUtils.isEmpty(result.getError()) ? ""
                                        : ("error=" + result.getError())));
                    break;
                case ERROR:
                    throw new RemoteCacheListingException(String.format(
                            "Remote Cache listing failed: exitCode=%d %s", result.getExitCode(),
                            StringUtils.isEmpty(result.getError()) ? "" : ("error=" + result.getError())));
                default:
                    break;
            }
            if (logger.isTraceEnabled())
                logger.trace("Remote Cache Listing: " + result.toString());
            strListing = result.getOutput();
            parseListing(strListing);
        } catch (Exception e) {
            // RemoteUserValidationException is a RemoteCacheListingException and so passes through
            // unchanged; anything else, including NumberFormatException from parsing, is wrapped.
            RemoteCacheListingException rethrow = null;
            if (e instanceof RemoteCacheListingException) {
                rethrow = (RemoteCacheListingException) e;
            } else {
                rethrow = new RemoteCacheListingException("Remote Cache Listing failed", e);
            }
            throw rethrow;
        }
        return strListing;
    }

    /**
     * Null until fetch succeeds, unless the protected constructor was given a listing.
     */
    public Map<String, FileStats> get() {
        return this.listing;
    }

    @Override
    public String toString() {
        StringBuilder sbuilder = new StringBuilder("RemoteCacheListing[");
        sbuilder.append("onHost=").append(onHost);
        sbuilder.append("]");
        return sbuilder.toString();
    }

    /**
     * Non-matching lines are skipped silently; a duplicate name overwrites the earlier entry in
     * the TreeMap.
     */
    private void parseListing(String strListing) throws IOException, RemoteUserValidationException {
        this.listing = new TreeMap<String, FileStats>();
        if (!StringUtils.isEmpty(strListing)) {
            ByteArrayInputStream bis = new ByteArrayInputStream(strListing.getBytes());
            BufferedReader br = new BufferedReader(new InputStreamReader(bis));
            String line = "";
            Matcher matcher = null;
            FileStats stat = null;
            while ((line = br.readLine()) != null) {
                matcher = LISTING_PATTERN.matcher(line);
                if (matcher.matches()) {
                    String name = matcher.group(1);
                    String absPath = matcher.group(2);
                    boolean dir = LISTING_DIR_TYPE.equals(matcher.group(3));
                    // Example: "a.zip.filepart,/path/a.zip.filepart,F,1393917843,33554432,x" gives
                    // dir false, modTime 1393917843000 ms and size 33554432; an empty numeric
                    // field throws NumberFormatException.
                    long modTime = Long.parseLong(matcher.group(4));
                    //the listing has the time as seconds since epoch, converting the same to millis
                    modTime = TimeUnit.SECONDS.toMillis(modTime);
                    long size = Long.parseLong(matcher.group(5));
                    String own = matcher.group(6);
                    // A single bad owner aborts the whole parse, leaving the map partly filled.
                    validateOwner(own);
                    stat = new FileStats(name, absPath, dir, modTime, size, "", own);
                    this.listing.put(name, stat);
                }
            }
        }
    }

    /**
     * Passes when ownerToCheck is empty or equals owner; a mismatch throws only when
     * REMOTE_HOST_REQUIRE_ADMIN_CREDS is true and adminUser is empty or differs. Example: owner
     * "a", adminUser "root", flag true: "root" passes, "b" throws.
     */
    private void validateOwner(String ownerToCheck) throws RemoteUserValidationException {
        if (StringUtils.isEmpty(owner)) throw new IllegalStateException("Owner cannot be null or empty");

        //Nothing to do, if the owner is empty
        if (!StringUtils.isEmpty(ownerToCheck)) {
            if (!owner.equals(ownerToCheck)) {
                //if the property to check for admin user is true and no admin user or admin user doesn't match then throw
                if(RemoteCacheUtils.REMOTE_HOST_REQUIRE_ADMIN_CREDS.get()) {
                    if((StringUtils.isEmpty(adminUser) || !adminUser.equals(ownerToCheck))) {
                        throw new RemoteUserValidationException(
                                String.format("userid does not match:  Expecting (%s) but found (%s)", owner, ownerToCheck));
                    }
                }
            }
        }
    }

    /**
     * Subclass of RemoteCacheListingException, so callers catching the parent type also catch
     * owner mismatches.
     */
    public static class RemoteUserValidationException extends RemoteCacheListingException {
        public RemoteUserValidationException(String msg) {
            super(msg);
        }
    }

    /**
     * An empty perlBin leaves the bare name "perl"; otherwise "perl" is joined onto perlBin with
     * FileUtils.connect.
     */
    private static String getCommand(String perlBin) {
        String cmd = "perl";
        if (!StringUtils.isEmpty(perlBin)) {
            cmd = FileUtils.connect(perlBin, cmd);
        }
        return cmd;
    }

    /**
     * Resolved from SystemProperties.getScriptsDir() on every call, so a change to that directory
     * takes effect on the next fetch.
     */
    private static String getScriptPath() {
        return FileUtils.connect(SystemProperties.getScriptsDir(), REMOTE_CACHE_LISTING_SCRIPT);
    }

}
