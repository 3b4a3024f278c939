/*
 * Implements remote file operations over a JSch SFTP channel: download, upload with optional
 * chmod, rename, remove, mkdir and recursive directory upload. Every public operation follows the
 * same cycle. connectSftp opens a fresh channel into the shared `channel` field and changes to the
 * base class's current directory. A private helper does the work while that field is set, and
 * releaseSftp quits and clears it in a finally block. SftpException failures become SSHException
 * with an operation-specific code, an SSHException from a helper passes through unchanged, and any
 * other exception is wrapped with code 1. SSHFileTransferProgressMonitor turns JSch progress
 * callbacks into an SftpTransferStatus, which callers check after each get or put returns.
 */
package oracle.sysman.gcagent.sshclient;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.common.DirectoryUtils;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.StringUtils;

public class SSHFileTransferSftp extends SSHFileTransfer {

    private final static Logger logger = LoggerFactory.getLogger(SSHFileTransferSftp.class);

    private final static String JSCH_SFTP_CHANNEL = "sftp";
    /**
     * An existing local target is replaced on download.
     */
    private final static int SFTP_GET_MODE = ChannelSftp.OVERWRITE;
    /**
     * Also OVERWRITE, so an existing remote file is replaced rather than resumed or appended
     * to.
     */
    private final static int SFTP_PUT_MODE = ChannelSftp.OVERWRITE;

    /**
     * Transfer outcomes reported by the monitor or by _put. Each non-OK code is reused as the
     * SSHException code when a transfer ends in that state.
     */
    public static enum SftpTransferStatus {
        OK(0),
        NOT_STARTED(13),
        IN_PROGRESS(14),
        ERROR(15),
        SKIPPED(24);

        private int errorCode;

        private SftpTransferStatus(int code) {
            errorCode = code;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    // Tracks the progress and final status of a single SFTP transfer
    public static class SSHFileTransferProgressMonitor implements SftpProgressMonitor {
        private long count = 0;
        private long max = 0;
        /**
         * -1 makes sure the first count() call, even for 0%, is logged.
         */
        private long percent = -1;
        private String operation = "<Unknown>";
        private SftpTransferStatus fileTransferStatus = SftpTransferStatus.NOT_STARTED;

        private String src = "";
        private String dest = "";

        public SSHFileTransferProgressMonitor(String operation) {
            this.operation = operation;
        }

        @Override
        public void init(int op, String src, String dest, long max) {
            this.max = max;
            count = 0;
            percent = -1;
            this.fileTransferStatus = SftpTransferStatus.IN_PROGRESS;

            this.src = src;
            this.dest = dest;

            if (logger.isTraceEnabled()) {
                logger.debug("SSHFileTransferSftp:Starting " + operation + " src=" + src + " dest=" + dest + " Size=" + max);
            }
        }

        @Override
        public boolean count(long count) {
            this.count += count;
            if (percent >= this.count * 100 / max) {
                return true;
            }
            percent = this.count * 100 / max;

            if (logger.isTraceEnabled()) {
                logger.debug("SSHFileTransferSftp:" + operation + ":Completed " + this.count + "(" + percent + "%) of " + max
                                + ".");
            }
            return true;
        }

        @Override
        public void end() {
            this.fileTransferStatus = SftpTransferStatus.ERROR;
            if (count == max) {
                this.fileTransferStatus = SftpTransferStatus.OK;
            }

            if (logger.isTraceEnabled()) {
                logger.debug("SSHFileTransferSftp:End " + operation + " src=" + src + " dest=" + dest + " Transfered="
                                + count + "(" + percent + "%) of " + max + ".");
            }
        }

        public SftpTransferStatus getStatus() {
            return this.fileTransferStatus;
        }
    }

    /**
     * Set only between connectSftp and releaseSftp. Helpers test it for null, disconnected or
     * closed before they use it.
     */
    private ChannelSftp channel;

    public SSHFileTransferSftp(Session jschSession) {
        super(jschSession);
    }

    @Override
    public void getRemoteFiles(String src, String dest, boolean isDelete) throws SSHException {
        String destPath = null;
        if (StringUtils.isEmpty(src) || StringUtils.isEmpty(dest)) {
            throw new IllegalArgumentException("source and destination files must be provided");
        }

        destPath = getValidatedFilePath(dest);
        if (destPath == null) {
            return;
        }

        try {
            connectSftp();
            getFiles(src, destPath);
            if (logger.isDebugEnabled()) {
                logger.debug("SSHFileTransferScp: files transfer complete");
            }
            // The remove runs only after getFiles returned normally, because a failed download
            // throws first. removeRemoteFiles opens and releases its own channel.
            if (isDelete) {
                removeRemoteFiles(src);
            }
        } catch (Exception e) {
            if (e instanceof SSHException) {
                throw (SSHException) e;
            }
            throw new SSHException(1, "Get file operation failed", e);
        } finally {
            releaseSftp();
        }

    }

    @Override
    public void putRemoteFile(String src, String dest, String octalPermission) throws SSHException {
        if (StringUtils.isEmpty(src) || StringUtils.isEmpty(dest)) {
            throw new IllegalArgumentException("source and destination files must be provided");
        }

        try {

            connectSftp();
            putFile(src, dest, SFTP_PUT_MODE);
            chmodDest(dest, octalPermission);
        } catch (Exception e) {
            if (e instanceof SSHException) {
                throw (SSHException) e;
            }
            throw new SSHException(1, String.format("Put file operation failed: src=%s, dest=%s, permission=%s", src,
                            dest, octalPermission), e);
        } finally {
            releaseSftp();
        }
    }

    @Override
    public void putRemoteFile(String src, String dest) throws SSHException {
        putRemoteFile(src, dest, null);
    }

    /**
     * Opens its own channel. An SftpException from rm, such as a missing file, becomes code 19.
     */
    private void removeRemoteFiles(String remoteFilePath) throws SSHException {

        if (StringUtils.isEmpty(remoteFilePath)) {
            throw new IllegalArgumentException("remote file path must be provided");
        }

        try {
            connectSftp();
            if (channel == null || !channel.isConnected() || channel.isClosed()) {
                throw new SSHException(5, "channel is not connected");
            }
            channel.rm(remoteFilePath);
        } catch (Exception e) {
            if (e instanceof SftpException) {
                throw new SSHException(19, "Remove operation failed", e);
            } else {
                if (e instanceof SSHException) {
                    throw (SSHException) e;
                }
                throw new SSHException(1, "Remove operation failed", e);
            }
        } finally {
            releaseSftp();
        }
    }

    @Override
    public void moveRemoteFile(String src, String dest) throws SSHException {
        if (StringUtils.isEmpty(src) || StringUtils.isEmpty(dest)) {
            throw new IllegalArgumentException("source and destination must be provided.");
        }

        try {
            connectSftp();
            if (channel == null || !channel.isConnected() || channel.isClosed()) {
                throw new SSHException(5, "channel is not connected");
            }
            // An SftpException from rename, such as a missing source, becomes code 16.
            channel.rename(src, dest);
        } catch (Exception e) {
            if (e instanceof SftpException) {
                throw new SSHException(16, "Rename operation failed", e);
            } else {
                if (e instanceof SSHException) {
                    throw (SSHException) e;
                }
                throw new SSHException(1, "Rename operation failed", e);
            }
        } finally {
            releaseSftp();
        }
    }

    @Override
    public void mkdirRemote(List<String> dirpaths, String octalPermission) throws SSHException {
        if (null == dirpaths || dirpaths.size() == 0) {
            throw new IllegalArgumentException("directory must be provided.");
        }

        try {
            connectSftp();
            if (channel == null || !channel.isConnected() || channel.isClosed()) {
                throw new SSHException(5, "channel is not connected");
            }
            for (String dirpath : dirpaths) {
                channel.mkdir(dirpath);
                chmodDest(dirpath, octalPermission);
            }
        } catch (Exception e) {
            if (e instanceof SftpException) {
                throw new SSHException(20, "mkdir operation failed", e);
            } else {
                if (e instanceof SSHException) {
                    throw (SSHException) e;
                }
                throw new SSHException(1, "mkdir operation failed", e);
            }
        } finally {
            releaseSftp();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> putDir(String dirpath, String destDir, String octalFilePermission,
                    String octalDirPermission, DirectoryUtils.ListingFileFilter filter, MODE executionMode)
                    throws SSHException {

        // Uploads the local directory tree into destDir and returns a map from each remote path to
        // its outcome. In any mode other than EXEC, nothing is created or sent, but the map is
        // still filled, which shows what would be done.
        if (StringUtils.isEmpty(dirpath)) {
            throw new IllegalArgumentException("directory must be provided.");
        }

        File sourceDirPath = new File(dirpath);
        if (!(sourceDirPath.exists() && sourceDirPath.isDirectory())) {
            throw new IllegalArgumentException(String.format(
                            "source directory (%s) must exist and must be a directory", dirpath));
        }

        Map<String, String> statusMap = null;
        try {
            connectSftp();
            if (channel == null || !channel.isConnected() || channel.isClosed()) {
                throw new SSHException(5, "channel is not connected");
            }

            String destRootDir = StringUtils.nonNullString(destDir);
            // A TreeMap keeps the result ordered by remote path.
            statusMap = new TreeMap<String, String>();
            putDirFile(destRootDir, sourceDirPath, octalFilePermission, octalDirPermission, statusMap, filter,
                            executionMode);
        } catch (Exception e) {
            if (e instanceof SSHException) {
                throw (SSHException) e;
            }
            throw new SSHException(1, "putdir operation failed", e);
        } finally {
            releaseSftp();
        }
        return statusMap;
    }

    // Creates a single remote directory; does nothing unless execMode is EXEC
    private void _mkdir(ChannelSftp channel, String dirName, String octalDirPermission, MODE execMode) throws SSHException {
        assert channel != null;
        assert !StringUtils.isEmpty(dirName);

        if (execMode != MODE.EXEC) {
            return;
        }

        try {
            channel.mkdir(dirName);
            chmodDest(dirName, octalDirPermission);
        } catch (SftpException e) {
            throw new SSHException(21, String.format("mkdir %s failed", dirName), e);
        }
    }

    /**
     * Puts one file and returns its monitor status. In non-EXEC mode it returns OK without
     * transferring. With ignoreMissing set, a "no such file" error returns SKIPPED instead of
     * throwing, and any other SftpException becomes code 21.
     */
    private SftpTransferStatus _put(ChannelSftp channel, String sourceFilePath, String destFilePath,
                    String octalFilePermission, MODE execMode, boolean ignoreMissing) throws SSHException {
        SftpTransferStatus transferStatus = SftpTransferStatus.OK;

        if (execMode != MODE.EXEC) {
            return SftpTransferStatus.OK;
        }

        SSHFileTransferProgressMonitor monitor = new SSHFileTransferProgressMonitor("Put");
        try {
            channel.put(sourceFilePath, destFilePath, monitor, SFTP_PUT_MODE);
            // The status is read only after chmod succeeds. A chmod failure propagates as its own
            // SSHException.
            chmodDest(destFilePath, octalFilePermission);

            transferStatus = monitor.getStatus();
        } catch (SftpException e) {
            //Ignore missing-file errors when requested, the file may have vanished meanwhile
            SftpException toThrow = e;
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE && ignoreMissing) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("put file: %s - SKIPPED as it was missing.", sourceFilePath));
                }
                toThrow = null;
                transferStatus = SftpTransferStatus.SKIPPED;
            }

            if (toThrow != null) {
                throw new SSHException(21, String.format("put %s failed", destFilePath),
                                toThrow);
            }
        }

        return transferStatus;
    }

    //Recursively uploads the given file or directory tree below currRootDir,
    //recording the outcome for each remote path in status
    private void putDirFile(String currRootDir, File f, String octalFilePermission, String octalDirPermission,
                    Map<String, String> status, DirectoryUtils.ListingFileFilter filter, MODE execMode)
                    throws SSHException {
        if (f == null) {
            return;
        }

        if (f.isDirectory()) {
            //Remote directory name
            String dirName = f.getName();

            if (!StringUtils.isEmpty(currRootDir)) {
                dirName = FileUtils.connect(currRootDir, f.getName());
            }

            //Create the folder if filter is not defined or includes it.
            if (filter == null || filter.canInclude(f)) {

                try {
                    _mkdir(channel, dirName, octalDirPermission, execMode);
                    status.put(dirName, "mkdir ok");
                } catch (SSHException se) {
                    //Ignore SFTP mkdir errors such as an existing directory
                    if (!(se.getCause() instanceof SftpException)) {
                        throw se;
                    }
                    status.put(dirName, "mkdir ignored");
                }

                //Add all children
                for (File child : f.listFiles()) {
                    putDirFile(dirName, child, octalFilePermission, octalDirPermission, status, filter, execMode);
                }
            }
        } else {
            //Create the file if filter is not defined or includes it.
            if (filter == null || filter.canInclude(f)) {

                //To avoid race condition, ignore file only if it does not exist.
                if (f.exists()) {
                    //Get the target name
                    String destFilePath = FileUtils.connect(currRootDir, f.getName());
                    SftpTransferStatus xferStatus = _put(channel, f.getAbsolutePath(), destFilePath, octalFilePermission,
                                    execMode, true);
                    // The outcome is recorded before the check below, so SKIPPED and OK entries
                    // both appear in the result.
                    status.put(destFilePath, xferStatus.name());

                    //Cannot ignore this exception then
                    switch (xferStatus) {
                    case NOT_STARTED:
                    case IN_PROGRESS:
                    case ERROR:
                        throw new SSHException(xferStatus.getErrorCode(), String.format(
                                        "File put operation failed for %s", destFilePath));
                    default:
                        break;
                    }
                } else if (logger.isDebugEnabled()) {
                    logger.debug(String.format("put file: %s - SKIPPED as it does not exist.", f.getAbsolutePath()));
                }
            }
        }
    }

    /**
     * Runs on every new channel, so relative remote paths in all operations resolve against the
     * base class's current directory. If no directory is set, the server's default stays in place.
     * A failed cd becomes code 22.
     */
    private void changeDir() throws SSHException {
        if (!StringUtils.isEmpty(getCurrentDirectory())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Changing remote directory:" + getCurrentDirectory());
            }

            try {
                channel.cd(getCurrentDirectory());
            } catch (SftpException e) {
                throw new SSHException(22, "Change dir to " + getCurrentDirectory() + " failed",
                                e);
            }
        }
    }

    /**
     * Needs a session that is already connected. A null session throws IllegalStateException and a
     * disconnected one throws code 9.
     */
    protected void connectSftp() throws SSHException, JSchException {
        if (getSession() == null) {
            throw new IllegalStateException("session is null");
        }

        if (!getSession().isConnected()) {
            if (logger.isDebugEnabled()) {
                logger.debug("SSHFileTransferSftp: Session not connected");
            }

            throw new SSHException(9, "SSH session is not connected.");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("SSHFileTransferSftp: Opening a channel");
        }

        //Always open a new fresh channel
        channel = (ChannelSftp) getSession().openChannel(JSCH_SFTP_CHANNEL);
        // The channel must be connected before changeDir can send cd.
        channel.connect();
        changeDir();
    }

    /**
     * Clearing the field makes later helper calls fail the connected check instead of reusing a
     * channel that has quit.
     */
    private void releaseSftp() {
        if (logger.isDebugEnabled()) {
            logger.debug("SSHFileTransferSftp: Releasing channel");
        }
        if (channel != null) {
            channel.quit();
            logger.debug("SSHFileTransferSftp:\tReleased channel");
        }
        channel = null;
    }

    /**
     *Get files from src (remote) to dest(local)
     * @param src
     * @param destFilePath
     * @throws SSHException
     */
    private void getFiles(String src, String destFilePath) throws SSHException {

        if (channel == null || !channel.isConnected() || channel.isClosed()) {
            throw new SSHException(5, "SSH channel is not connected.");
        }

        try {
            SSHFileTransferProgressMonitor monitor = new SSHFileTransferProgressMonitor("Get");
            int mode = SFTP_GET_MODE;
            channel.get(src, destFilePath, monitor, mode);
            SftpTransferStatus status = monitor.getStatus();
            switch (status) {
            case NOT_STARTED:
            case IN_PROGRESS:
            case ERROR:
                throw new SSHException(status.getErrorCode(), "File get operation failed");
            default:
                break;
            }
        } catch (SftpException se) {
            logger.warn("File get operation failed: " + se.toString());
            if (logger.isDebugEnabled()) {
                logger.debug("Exception stack:", se);
            }

            throw new SSHException(17, "File get operation failed", se);
        }
    }

    /**
     * Upload file(s) to remote system
     * @param src
     * @param dest
     * @throws SSHException
     */
    private void putFile(String src, String dest, int transferMode) throws SSHException {
        if (channel == null || !channel.isConnected() || channel.isClosed()) {
            throw new SSHException(5, "SSH channel is not connected.");
        }

        try {
            SSHFileTransferProgressMonitor monitor = new SSHFileTransferProgressMonitor("Put");
            int mode = transferMode;
            channel.put(src, dest, monitor, mode);
            SftpTransferStatus status = monitor.getStatus();
            switch (status) {
            case NOT_STARTED:
            case IN_PROGRESS:
            case ERROR:
                throw new SSHException(status.getErrorCode(),
                                String.format("File put operation failed for src=%s, dest=%s", src, dest));
            default:
                break;
            }
        } catch (SftpException se) {
            logger.warn("File put operation failed: " + se.toString());
            if (logger.isDebugEnabled()) {
                logger.debug("Exception stack:", se);
            }

            throw new SSHException(18, String.format("File put operation failed for src=%s, dest=%s", src, dest),
                            se);
        }
    }

    /**
     * Convert octal permission 0777 to decimal 511
     * @param octalPermissions
     * @return decimal permission
     * @throws SSHException
     */
    private int getPermissionFromOctal(String octalPermissions) throws SSHException {
        int decimal = 0;
        try {
            decimal = Integer.parseInt(octalPermissions, 8);
        } catch (NumberFormatException nfe) {
            throw new SSHException(String.format("Invalid octal permission(%s)", octalPermissions));
        }
        return decimal;
    }

    /**
     * Does nothing for an empty permission. It needs a connected channel, and a chmod
     * SftpException becomes code 23.
     */
    private void chmodDest(String dest, String octalPermissions) throws SSHException {
        if (StringUtils.isEmpty(octalPermissions)) {
            return;
        }

        if (channel == null || !channel.isConnected() || channel.isClosed()) {
            throw new SSHException(5, "SSH channel is not connected.");
        }

        try {
            //Convert octal string into int with octal interpretation
            int decimal = getPermissionFromOctal(octalPermissions);

            // A parsed value of 0 or less (for example "000") skips chmod quietly, and the remote
            // mode is left unchanged.
            if (decimal > 0) {
                channel.chmod(decimal, dest);
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Permission updated to %s for %s", octalPermissions, dest));
                }
            }
        } catch (SftpException se) {
            logger.warn("File chmod operation failed: " + se.toString());
            if (logger.isDebugEnabled()) {
                logger.debug("Exception stack:", se);
            }

            throw new SSHException(23, "File chmod operation failed", se);
        }
    }
}
