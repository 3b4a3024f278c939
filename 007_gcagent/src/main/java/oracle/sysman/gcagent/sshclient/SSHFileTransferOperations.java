/*
 * Runs SSH file-transfer commands for one operation at a time, built on the connection settings
 * and credentials held by SSHConnection. Every public command follows the same path. It rejects an
 * empty operationID, reserves a pooled connection keyed by the user's connection ID and the
 * operationID, then connects a fresh JSch session. Next it builds a new SFTP transfer object
 * seeded with this object's current directory and runs the command. A finally block then
 * disconnects the session before releasing the reservation. Credentials must be set first, or
 * resolving the connection ID throws IllegalStateException. A JSchException raised while a session
 * is opened or used is rethrown as SSHException code 1.
 */
package oracle.sysman.gcagent.sshclient;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.common.DirectoryUtils;
import oracle.sysman.gcagent.common.StringUtils;

/**
 * Defines a class for File Transfer related SSH commands
 *
 */
public class SSHFileTransferOperations extends SSHConnection 
{
   private static final Logger logger = LoggerFactory.getLogger(SSHFileTransferOperations.class);

   /**
    * Kept separately from the transfer object's own directory and copied into each new transfer
    * object; changing it affects only later calls.
    */
   private String currentDirectory = "";
   
   /**
    * Get Current Directory (used for relative paths)
    * 
    * @return current directory
    */
   public String getCurrentDirectory()
   {
      return currentDirectory;
   }
   
   /**
    * Set Current Directory (used for relative paths)
    * 
    * @param currentDirectory current directory
    */
   public void setCurrentDirectory(String currentDirectory)
   {
      this.currentDirectory = currentDirectory;
   }
   
   /**
    * Get a file from remote directory
    * 
    * @param operationID operation id
    * @throws SSHException
    */
   public void get(String operationID, String remotePath, String localDir) throws SSHException
   {
      // Fails fast before any pool or network work, because the operationID is the reservation key
      // in the pool.
      if (StringUtils.isEmpty(operationID))
      {
         throw new IllegalArgumentException("operationID must be provided.");
      }

      SSHWrappedConnection conn = null;
      Session jschSession = null;

      try
      {
         // If reserve throws, conn and jschSession stay null, and the finally block skips both
         // cleanup steps for null values.
         conn = reserve(operationID);
         jschSession = startSession(conn);
         // isDestADir is always false here, so localDir is handed to getRemoteFiles as a plain
         // destination rather than marked as a directory.
         SSHFileTransfer sshFileTransfer = new SSHFileTransferSftp(jschSession);
         sshFileTransfer.setCurrentDirectory(getCurrentDirectory());
         sshFileTransfer.getRemoteFiles(remotePath, localDir, false);
      }
      catch(JSchException e)
      {
         throw new SSHException(1, "Could not establish a session", e);
      }
      finally
      {
         // Disconnects first and releases second, so a connection returns to the pool only after
         // its session is closed; both run even when the transfer throws.
         endSession(jschSession);
         release(operationID, conn);
      }
   }

   /**
    * Put a file to remote directory
    * 
    * @param operationID operation id
    * @throws SSHException
    */
   public void put(String operationID, String localFile, String destinationFile, String octalPermission) throws SSHException
   {
      // A single put is just a one-element mput, so it gets the same validation, logging and
      // session handling.
      SSHTransferFileInfo info = new SSHTransferFileInfo(localFile, destinationFile, octalPermission);
      mput(operationID, new SSHTransferFileInfo[] { info });
   }

   /**
    * mput multiple files to remote directory
    * 
    * @param operationID operation id
    * @param fileInfos array of files to put
    * @throws SSHException
    */
   public void mput(String operationID, SSHTransferFileInfo fileInfos[]) throws SSHException
   {
      // An empty or null array returns before the operationID check, so an empty mput with a blank
      // ID does nothing and does not throw.
      if (fileInfos == null || fileInfos.length == 0) return;
      
      if (StringUtils.isEmpty(operationID))
      {
         throw new IllegalArgumentException("operationID must be provided.");
      }

      SSHWrappedConnection conn = null;
      Session jschSession = null;

      try
      {
         conn = reserve(operationID);
         jschSession = startSession(conn);
         SSHFileTransfer sshFileTransfer = new SSHFileTransferSftp(jschSession);         
         sshFileTransfer.setCurrentDirectory(getCurrentDirectory());
         // All files share one session in array order; the first putRemoteFile that throws stops
         // the loop, leaves the remaining files untransferred, and still runs the cleanup below.
         for (SSHTransferFileInfo info: fileInfos)
         {
            if (logger.isDebugEnabled())
            {
               logger.debug(String.format("Attempting to put %s: %s", operationID, info));
            }
   
            sshFileTransfer.putRemoteFile(
                  info.getSrcFile(), info.getDestFile(), info.getOctalFilePermission());
         }
      }
      catch(JSchException e)
      {
         throw new SSHException(1, "Could not establish a session", e);
      }
      finally
      {
         endSession(jschSession);
         release(operationID, conn);
      }
   }

   /**
    * Move a file to remote directory
    * 
    * @param operationID operation id
    * @param srcFile - source remote file
    * @param destFile - destination remote file
    * @throws SSHException
    */
   public void rename(String operationID, String srcFile, String destFile) throws SSHException
   {
      // Same operationID rule as the other commands; both paths are remote and are resolved by
      // moveRemoteFile against the copied current directory.
      if (StringUtils.isEmpty(operationID))
      {
         throw new IllegalArgumentException("operationID must be provided.");
      }

      SSHWrappedConnection conn = null;
      Session jschSession = null;

      try
      {
         conn = reserve(operationID);
         jschSession = startSession(conn);
         SSHFileTransfer sshFileTransfer = new SSHFileTransferSftp(jschSession);
         sshFileTransfer.setCurrentDirectory(getCurrentDirectory());
         sshFileTransfer.moveRemoteFile(srcFile, destFile);
      }
      catch(JSchException e)
      {
         throw new SSHException(1, "Could not establish a session", e);
      }
      finally
      {
         endSession(jschSession);
         release(operationID, conn);
      }
   }

   /**
    * mkdir on a remote directory
    * 
    * @param operationID operation ID
    * @param remoteDirs list of directories to create
    * @param octalPermission permissions to be applied to each directory (eg. 0644)
    * @throws SSHException
    */
   public void mkdir(final String operationID, final List<String> remoteDirs, final String octalPermission) 
      throws SSHException
   {
      // Every directory in remoteDirs is created through one session with the same permission
      // string.
      if (StringUtils.isEmpty(operationID))
      {
         throw new IllegalArgumentException("operationID must be provided.");
      }

      SSHWrappedConnection conn = null;
      Session jschSession = null;

      try
      {
         conn = reserve(operationID);
         jschSession = startSession(conn);
         SSHFileTransfer sshFileTransfer = new SSHFileTransferSftp(jschSession);
         sshFileTransfer.setCurrentDirectory(getCurrentDirectory());
         sshFileTransfer.mkdirRemote(remoteDirs, octalPermission);
      }
      catch(JSchException e)
      {
         throw new SSHException(1, "Could not establish a session", e);
      }
      finally
      {
         endSession(jschSession);
         release(operationID, conn);
      }
   }

   /**
    * mkdir on a remote directory
    * 
    * @param operationID operation ID
    * @param destDirPath remote directory to create
    * @throws SSHException
    */
   public void mkdir(final String operationID, final String destDirPath) 
      throws SSHException
   {
      // Wraps the single path in a list and passes a null permission, leaving the choice of
      // default permissions to mkdirRemote.
      List<String> rootList = new ArrayList<String>(1);
      rootList.add(destDirPath);

      mkdir(operationID, rootList, null);
   }

   /**
    * putDir - puts the contents of sourceDirPath to destRootDir
    * @param operationID the operation ID
    * @param srcDirPath - source dir contents to put
    * @param destRootDir - rootDir to replicate contents underneath
    * @param octalFilePermission - perms for created files
    * @param octalDirPermission - perms for created dirs
    * @throws SSHException 
    */
   public void putDir(final String operationID, final String srcDirPath, final String destRootDir, 
         final String octalFilePermission, final String octalDirPermission)
         throws SSHException
   {
      // Short form of putDir: no filter, so nothing is excluded by this call, and EXEC mode, so
      // the transfer really happens.
      putDir(operationID, srcDirPath, destRootDir, octalFilePermission, octalDirPermission, null, SSHFileTransfer.MODE.EXEC);
   }

   /**
    * putDir - puts the contents of sourceDirPath to destRootDir
    * @param operationID the operation ID
    * @param srcDirPath - source dir contents to put
    * @param destRootDir - rootDir to replicate contents underneath
    * @param octalFilePermission - perms for created files
    * @param octalDirPermission - perms for created dirs
    * @param listingFileFilter - filter used to select which files/dirs to include
    *                            this can be null
    * @param executionMode - PLAN or EXEC - controls whether to only plan or to actually execute as well
    * @throws SSHException 
    */
   public void putDir(final String operationID, final String srcDirPath, final String destRootDir, final String octalFilePermission, 
         final String octalDirPermission, final DirectoryUtils.ListingFileFilter listingFileFilter,
         final SSHFileTransfer.MODE executionMode)
         throws SSHException
   {
      SSHWrappedConnection conn = null;
      Session jschSession = null;

      if (StringUtils.isEmpty(operationID))
      {
         throw new IllegalArgumentException("operationID must be provided.");
      }
      
      try
      {
         conn = reserve(operationID);
         jschSession = startSession(conn);
         SSHFileTransfer sshFileTransfer = new SSHFileTransferSftp(jschSession);
         sshFileTransfer.setCurrentDirectory(getCurrentDirectory());
         // The returned status map is used only for logging; in PLAN mode the plan is therefore
         // visible only through the trace check below and is not returned to the caller.
         Map<String, String> statusMap = sshFileTransfer.putDir(srcDirPath, destRootDir, octalFilePermission, octalDirPermission, 
                                                                listingFileFilter, executionMode);
         // The map is formatted only when trace logging is on, so the string is not built on
         // normal runs.
         if (logger.isTraceEnabled()) 
         {
            logger.debug(dumpStatusMap(statusMap));
         }
      }
      catch(JSchException e)
      {
         throw new SSHException(1, "Could not establish a session", e);
      }
      finally
      {
         endSession(jschSession);
         release(operationID, conn);
      }
   }

   /**
    * Utility method to dump the returned statusmap
    * @param statusMap - the map that used to describe execution results
    */
   private String dumpStatusMap(final Map<String, String> statusMap) 
   {
      // Writes one "path:status" line per entry, each ending in StringUtils.NL; for example
      // {"/d/a":"put"} gives "/d/a:put" followed by NL. A null map gives an empty string.
      StringBuilder sbuilder = new StringBuilder(1024);

      if (statusMap != null)
      {
         for(final Map.Entry<String, String> entry : statusMap.entrySet())
         {
            sbuilder.append(entry.getKey()).append(':').append(entry.getValue()).append(StringUtils.NL);
         }
      }

      return sbuilder.toString();
   }
   
   /**
    * Builds the JSch session from the possibly null reserved connection and the inherited SSH
    * parameters, then connects it. When a connect timeout is configured, its value is passed to
    * connect, which JSch reads as milliseconds; otherwise connect is called without a limit. A
    * failed connect throws JSchException, which the public callers wrap.
    */
   private Session startSession(SSHWrappedConnection conn) throws SSHException, JSchException
   {
      JSch jsch = getConnection(conn);
      Session jschSession = applySSHParameters(jsch);
      if (this.getConnectTimeout() != null)
      {
         jschSession.connect(this.getConnectTimeout().intValue());
      }
      else
      {
         jschSession.connect();
      }

      if (logger.isDebugEnabled())
      {
         logger.debug("Session started");
      }
      return jschSession;
   }
      
   /**
    * Tolerates null so the finally blocks can call it when startSession never returned a session.
    */
   private void endSession(Session jschSession)
   {
      if (jschSession != null)
      {
         jschSession.disconnect();
         if (logger.isDebugEnabled())
         {
            logger.debug("Session ended");
         }
      }
   }
      
   /**
    * Resolves the pool key from the credential's username through the connection parameters; a
    * missing credential or an unresolvable ID throws IllegalStateException instead of returning
    * null.
    */
   private SSHConnectionID getSSHConnectionID()
   {
      SSHConnection.SSHConnectionCredential cred = getSSHCredential();
      if (cred == null)
      {
         throw new IllegalStateException("SSHCredential has not been set");
      }
      
      // Only the username from the credential takes part in the lookup.
      SSHConnectionID connectionID = getConnectionParameters().getConnectionIDForUser(cred.getUsername());
      if (connectionID == null)
      {
         throw new IllegalStateException("Connection ID could not be computed from connection parameters");
      }
      
      return connectionID;
   }
   
   /**
    * May return null; the debug log labels that case "Pool Disabled", and release then skips the
    * connection. Pool limits or a duplicate operationID surface as the declared exceptions before
    * any session is opened.
    */
   private SSHWrappedConnection reserve(String operationID) 
      throws SSHBoundedResourceException, DuplicateIDException
   {
      // Only checked when assertions are enabled; the public methods have already rejected empty
      // IDs.
      assert operationID != null;
      
      SSHConnectionID connectionID = getSSHConnectionID();
      SSHWrappedConnection reservedConnection = SSHConnectionPool.getInstance().reserveConnection(connectionID, operationID);
      if (logger.isDebugEnabled())
      {
         logger.debug(String.format("ConnectionID={%s} executionID={%s} reservedConnection=%s", 
               connectionID, operationID, (reservedConnection != null) ? "Yes" : "Pool Disabled"));
      }
      return reservedConnection;
   }
   
   private void release(String operationID, SSHWrappedConnection conn)
   {
      // A null connection means there is no reservation to release.
      if (conn == null) return; //nothing was reserved
      
      assert operationID != null;
      
      SSHConnectionID connectionID = getSSHConnectionID();
      SSHWrappedConnection wrappedConnection = null;   
      
      // Release failures are logged as warnings and not rethrown, so cleanup in a finally block
      // cannot hide the exception from the transfer itself.
      try
      {
         wrappedConnection = SSHConnectionPool.getInstance().releaseConnection(connectionID, operationID);
      } 
      catch(SSHBoundedResourceException e)
      {
         logger.warn(String.format("Exception during connectionRelease for ConnectionID={%s} executionID={%s}: %s",
               connectionID, operationID, e), e);
      }
      if (logger.isDebugEnabled())
      {
         logger.debug(String.format("ConnectionID={%s} executionID={%s} releasedConnection=%s", 
               connectionID, operationID, (wrappedConnection != null) ? "Yes" : "Pool Disabled"));
      }
   }
   
   /**
    * Immutable description of one mput entry: local source path, remote destination and octal
    * permission string, all passed unchanged to putRemoteFile.
    */
   public static class SSHTransferFileInfo
   {
      private final String srcFile;
      private final String destFile;
      private final String octalFilePermission;
      
      public SSHTransferFileInfo(String srcFile, String destFile, String octalFilePermission)
      {
         this.srcFile = srcFile;
         this.destFile = destFile;
         this.octalFilePermission = octalFilePermission;
      }

      @Override
      public String toString() 
      {
         // Used by the debug log in mput to show each file before it is put.
         return "SSHFileTransferFileInfo[src=" + getSrcFile() + ",dest=" + getDestFile() + ",permission=" + getOctalFilePermission() + "]"; 
      }      

      public String getSrcFile()
      {
         return srcFile;
      }

      public String getDestFile()
      {
         return destFile;
      }

      public String getOctalFilePermission()
      {
         return octalFilePermission;
      }
   }
}
