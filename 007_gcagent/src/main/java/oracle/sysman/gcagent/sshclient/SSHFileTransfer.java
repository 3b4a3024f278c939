/*
 * Declares the shared contract for moving files over an SSH session: getting remote files, putting
 * single files or whole directory trees, renaming and creating remote directories. Concrete
 * subclasses do the transfers, while this base class keeps the caller's JSch session and a
 * current-directory string that callers set before each operation. It also offers two helpers for
 * local paths. getValidatedFilePath makes sure an existing directory ends in a separator, and
 * getFileFromPath pulls the bare file name out of a path.
 */
package oracle.sysman.gcagent.sshclient;

import com.jcraft.jsch.Session;

import java.io.File;
import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.common.DirectoryUtils;

/**
 * Defines an abstraction for SSH File Transfers
 *
 */
public abstract class SSHFileTransfer 
{
   /**
    * Static logger shared by all instances; in this class only getFileFromPath writes to it.
    */
   static final private Logger logger = LoggerFactory.getLogger(SSHFileTransfer.class);

   /**
    * Passed to putDir: PLAN only reports what would be done for each path, while EXEC also
    * performs it and reports what was done.
    */
   public static enum MODE { PLAN, EXEC }

   /**
    * Supplied by the subclass constructor and never replaced; nothing in this class connects or
    * disconnects it, so its lifetime belongs to whoever created it.
    */
   private final Session session;
   /**
    * Base for relative remote paths; starts as an empty string and is overwritten by callers
    * through setCurrentDirectory.
    */
   private String currentDirectory;

   /**
    * Constructor
    * 
    * @param jschSession jsch session
    */
   protected SSHFileTransfer(Session jschSession)
   {
      this.session = jschSession;
      // Starts with an empty string instead of null, so getCurrentDirectory returns a non-null
      // value until a caller sets otherwise.
      setCurrentDirectory("");
   }

   /**
    * Get a list of files from remote directory
    * 
    * @param remotePath remote path of file to get
    * @param localDir the local directory to get files into
    * @param isDestADir if true, localDir is a directory
    * @throws SSHException
    */
   public abstract void getRemoteFiles(String remotePath, String localDir, boolean isDestADir) throws SSHException;

   /**
    * Put a file to remote destination
    * 
    * @param localFile local file to put
    * @param destinationFile remote destination filename
    * @throws SSHException
    */
   public abstract void putRemoteFile(String localFile, String destinationFile) throws SSHException;

   /**
    * Put a file to remote destination
    * 
    * @param localFile local file to put
    * @param destinationFile remote destination filename
    * @param octalPermission octal permission string (eg. 0644)
    * @throws SSHException
    */
   public abstract void putRemoteFile(String localFile, String destinationFile, String octalPermission) throws SSHException;

   /**
    * Move a file to remote destination
    * 
    * @param srcFile remote source file
    * @param destFile remote destination file
    */
   public abstract void moveRemoteFile(String srcFile, String destFile) throws SSHException;

   /**
    * mkdir remote
    * 
    * @param remoteDirs list of directories to create
    * @param octalPermission permissions to be applied to each directory (eg. 0644)
    * @throws SSHException
    */
   public abstract void mkdirRemote(final List<String> remoteDirs, final String octalPermission) throws SSHException;

   /**
    * putDir - puts the contents of sourceDirPath in destRootDir
    * @param srcDirPath - source dir contents to put
    * @param destRootDir - rootDir to replicate contents underneath
    * @param octalFilePermission - perms for created files
    * @param octalDirPermission - perms for created dirs
    * @param listingFileFilter - filter used to select which files/dirs to include
    * @param executionMode - PLAN or EXEC- controls whether to only plan or to actually execute as well
    * @return Map<String, String> if PLAN generates a map of FullPaths and intent for each file/dir  
    *                             if EXEC generates a map of FullPaths and actions taken for each file/dir
    * @throws SSHException
    */
   public abstract Map<String, String> putDir(final String srcDirPath, final String destRootDir, 
         final String octalFilePermission, final String octalDirPermission, 
         final DirectoryUtils.ListingFileFilter listingFileFilter, final MODE executionMode)
         throws SSHException;

   /**
    * Check local file path. 
    * 1. Add a separator to the end of path if it is a directory and the last character is not a separator.
    * 2. If input is empty or null, return null.
    * @param localPath Local file path. 
    * @return Validated file path
    *         or 
    *         null if the input is null or empty.
    */
   protected String getValidatedFilePath(String localPath) 
   {
      String validFilePath = null;
      
      // Null or empty input returns null without touching the file system, so callers must check
      // for null before using the result.
      if (null == localPath || 0 == localPath.length()) {
         return null;
      }
      
      validFilePath = localPath;
      // Only paths without a trailing separator are checked on disk: an existing directory "/tmp"
      // becomes "/tmp/", while "/tmp/a.txt" or a path that does not exist comes back unchanged.
      if (!localPath.endsWith(File.separator)) {
         File fPath = new File(localPath);
         if (fPath.isDirectory()) {
            //Handle directory.
            validFilePath += File.separator;
         } 
      }
      
      return validFilePath;
   }

   /**
    * @param localPath Absolute local file path
    * @return only the file name of the input path
    */
   protected String getFileFromPath(String localPath) 
   {
      String filename = null;
      if (null == localPath) {
         return filename;
      }
      
      File fPath = new File(localPath);
      if (null != fPath) {
         // A directory yields null plus an error log; anything else, even a path that does not
         // exist, yields its last name element, e.g. "/u01/x/a.txt" gives "a.txt".
         if (fPath.isDirectory()) {
            logger.error("SSHFileTransfer: " + localPath + " is a directory - expecting a file");
            filename = null;
         } else {
            filename = fPath.getName();
         }
      } 

      return filename;
   }

   /**
    * Lets subclasses open their channels on the shared session.
    */
   protected Session getSession()
   {
      return this.session;
   }   

   public String getCurrentDirectory()
   {
      return this.currentDirectory;
   }
   
   /**
    * Stores the value as given, with no check or normalization; null is accepted.
    */
   public void setCurrentDirectory(String currentDirectory)
   {
      this.currentDirectory = currentDirectory;
   }
}
