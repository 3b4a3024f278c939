/*
 * Checks install and deinstall arguments, unpacks zip archives, deletes directory trees or widens
 * their permissions, and builds plugin directory and file paths under oracleHome. The validate
 * methods fail fast by throwing from notEmpty or validateFile, and they return true only when
 * every check passes. All path helpers derive from getComponentName, so a plugin's home directory,
 * backup archive and XML files always agree on one name. Everything is static, and the only shared
 * state is the logger; the tree helpers rely on Files.walkFileTree to visit directories and their
 * contents in order.
 */
package oracle.sysman.extensibility.ngoui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Validation Utility class
 * 
 */
public class ValidationUtil {

  private static final Logger logger = Logger.getLogger(ValidationUtil.class
      .getName());
  /**
   * A message prefix with the location appended, so a null location is logged as the text null.
   */
  private final static String FILE_INVENOTORY_NULL = 
    "File inventory location passed is --> ";
  public static final String ARGUMENT_VALIDATION_FAILED = 
    "Validation of input arguments failed";

  /**
   * Oracle Home is checked before the component location, so when both are bad the Oracle Home
   * error is the one thrown. A null inventory location only logs a warning and never fails, so the
   * method either returns true or throws.
   */
  public static boolean validateInstallParams(String compLoc,
                                              String oracleHome,
                                              String inventoryLoc) {
    validateFile("Oracle Home", oracleHome);
    validateFile("Component Location", compLoc);

    if (inventoryLoc == null) {
      logger.warning(FILE_INVENOTORY_NULL + inventoryLoc);
    } else {
      logger.fine(FILE_INVENOTORY_NULL + inventoryLoc);
    }


    return true;
  }
  
  /**
   * Only Oracle Home must exist on disk; name and version are checked only for being non-blank,
   * and the result is true or an exception.
   */
  public static boolean validateDeinstallParams(String compName,
          String compVersion, String oracleHome, String inventoryLoc) {
    validateFile("Oracle Home", oracleHome);
    notEmpty("Component Name", compName);
    notEmpty("Component Version", compVersion);

	if (inventoryLoc == null) {
		logger.warning(FILE_INVENOTORY_NULL + inventoryLoc);
	} else {
		logger.fine(FILE_INVENOTORY_NULL + inventoryLoc);
	}
	
	return true;
  }

  /**
   * trim removes leading and trailing characters up to space, so "  " counts as blank, as do null
   * and "".
   */
  public static boolean isBlank(String str) {
    return str == null || str.trim().length() == 0;
  }

  /**
   * Logs at SEVERE before throwing, so the failure is recorded even if a caller catches the
   * exception.
   */
  public static void notNull(String argName, Object value) {
    if (value == null) {
      logger.severe(String.format("Argument: %s cannot be null", argName));
      throw new IllegalArgumentException(String.format("Argument: %s cannot be null", argName));
    }
  }

  public static void notEmpty(String argName, String value) {
    if (isBlank(value)) {
      logger.severe(String.format("Argument: %s cannot be null or empty string", argName));
      throw new IllegalArgumentException(String.format("Argument: %s cannot be null or empty string", argName));
    }
  }

  /**
   * Blank input throws IllegalArgumentException through notEmpty; a non-blank path that does not
   * exist throws ComponentInstallException. exists() is also true for directories, which is how an
   * Oracle Home directory passes.
   */
  public static void validateFile(String argName, String file) {
    ValidationUtil.notEmpty(argName, file);
    File oracleHomeDir = new File(file);
    if (!oracleHomeDir.exists())
      throw new ComponentInstallException(String.format("%s : %s not a valid file. File do not exist",
                                                        argName, file));
  }

  /**
   * Size of the copy array and of each BufferedOutputStream in uncompress.
   */
  static final int BUFFER = 2048;

  /**
   * Processes entries in archive order. Directory entries become directories, and file entries are
   * written under destDir, overwriting any file already at that path.
   */
  public static void uncompress(File inFile, File destDir) throws IOException {
    BufferedOutputStream dest = null;
    FileInputStream fis = new FileInputStream(inFile);
    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));

    String destDirString = destDir.getAbsolutePath();
    ZipEntry entry;
    try {
    while ((entry = zis.getNextEntry()) != null) {
      if (entry.isDirectory()) {
        // Entry names are resolved against the absolute destination. A name such as ../x resolves
        // outside destDir, and that entry is skipped without failing the whole extraction.
        File f = new File(destDirString, entry.getName());
        // skip entries that would land outside the destination directory
        if (!isWithinDir(destDir, f))
          continue;
        if (!f.exists())
          f.mkdirs();
        continue;

      } else {
        File jarEntry = new File(destDirString, entry.getName());
        // skip entries that would land outside the destination directory
        if (!isWithinDir(destDir, jarEntry)) {
          continue;
        }
        // Parents are created here because an archive may list a file without a separate entry for
        // its folder.
        File pd = jarEntry.getParentFile();
        if (pd != null && !pd.exists()) {
          pd.mkdirs();
        }
        int count;
        byte data[] = new byte[BUFFER];

        FileOutputStream fos = new FileOutputStream(jarEntry);
        dest = new BufferedOutputStream(fos, BUFFER);
        try {
        // ZipInputStream.read returns -1 at the end of the current entry, not of the archive, so
        // this loop copies exactly one entry.
        while ((count = zis.read(data, 0, BUFFER)) != -1) {
          dest.write(data, 0, count);
        }
        dest.flush();
        } finally {
        // Each entry's output stream is closed before the next entry is read; zis is closed once
        // extraction ends or fails.
        close(dest);
        }
      }
    }
    } finally {
    close(zis);
    }
  }

  /**
   * Compares canonical paths, so .. and symbolic links are resolved first. The separator is
   * appended so that /a/dest2 does not count as inside /a/dest, while the directory itself still
   * matches by equality.
   */
  private static boolean isWithinDir(File dir, File file) throws IOException {
    String dirPath = dir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    return filePath.equals(dirPath)
        || filePath.startsWith(dirPath + File.separator);
  }

  /**
   * Quietly closes close resource and avoids IOException
   * 
   * @param closeable
   *          resource to be closed
   */
  public static void close(Closeable closeable) {
    // Null is ignored and a failing close is swallowed, so no exception ever leaves this method.
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        // ignore and proceed
      }
    }
  }

  /**
   * A missing path is a silent no-op; if strDir names a plain file, the walk visits only that file
   * and deletes it.
   */
  public static void deleteDir(String strDir) {
    File dir = new File(strDir);
    if (!dir.exists()) {
      return;
    }
    Path destPath = dir.toPath();

    try {
      Files.walkFileTree(destPath, new SimpleFileVisitor<Path>() {

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
            throws IOException {
          Files.delete(file);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc)
            throws IOException {
          // Runs after every entry of dir has been deleted, since Files.delete refuses a non-empty
          // directory.
          Files.delete(dir);
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      // The first failure ends the walk and leaves anything not yet deleted in place.
      throw new RuntimeException("error while deleting dir:" + strDir, e);
    }
  }

  /**
   * deleteOnExit only registers the path for removal when the JVM shuts down normally; the file
   * remains until then.
   */
  public static void delete(String file) {
    new File(file).deleteOnExit();
  }

  /**
   * The type is lower-cased with the default locale, so the result depends on that locale; for id
   * abc and type DB this gives abc.db.plugin.
   */
  public static String getComponentName(String pluginId, String pluginType) {
    return pluginId + "." + pluginType.toLowerCase(Locale.getDefault()) + "."
        + "plugin";
  }

  /**
   * Adds an underscore and the version, so version 1.0 gives abc.db.plugin_1.0.
   */
  public static String getPluginHomeDir(String pluginId, String pluginVersion,
                                        String pluginType) {
    return getComponentName(pluginId, pluginType) + "_" + pluginVersion;
  }

  public static String getPluginHomeDir(String componentName,
                                        String pluginVersion) {
    return componentName + "_" + pluginVersion;
  }

  public static String getPluginHomePath(String oracleHome, String pluginId,
                                         String pluginVersion,
                                         String pluginType) {
    return getPluginHomePath(oracleHome,
                             getComponentName(pluginId, pluginType),
                             pluginVersion);
  }

  /**
   * In the example above this gives the absolute path oracleHome/plugins/abc.db.plugin_1.0; a
   * relative oracleHome is made absolute against the working directory.
   */
  public static String getPluginHomePath(String oracleHome,
                                         String componentName,
                                         String pluginVersion) {
    return new File(getPluginInstallDir(oracleHome),
                    getPluginHomeDir(componentName, pluginVersion))
        .getAbsolutePath();
  }

  private static String getPluginInstallDir(String oracleHome) {
    return new File(oracleHome, "plugins").getAbsolutePath();
  }

  /**
   * The backup is the home directory name plus .farb, placed beside the home in plugins, for
   * example plugins/abc.db.plugin_1.0.farb.
   */
  public static String getBackUpFarb(String oracleHome, String pluginId,
                                     String pluginVersion, String pluginType) {
    String farbFile =
        getPluginHomeDir(pluginId, pluginVersion, pluginType) + ".farb";
    return new File(getPluginInstallDir(oracleHome), farbFile)
        .getAbsolutePath();
  }

  /**
   * Both XML paths sit directly inside the plugin home returned by getPluginHomePath.
   */
  public static String getPluginRegistryXml(String oracleHome,
                                            String componentName,
                                            String pluginVersion) {
    return new File(getPluginHomePath(oracleHome, componentName, pluginVersion),
                    "plugin_registry.xml").getAbsolutePath();
  }
  
  public static String getPluginXmlPath(String oracleHome,
		  String componentName,
		  String pluginVersion) {
	  return new File(getPluginHomePath(oracleHome, componentName, pluginVersion),
			  "plugin.xml").getAbsolutePath();
  }

  /**
   * Returns early when os.name, upper-cased, contains WIN. Any failure, such as a missing path or
   * a file system without POSIX attributes, is logged as a warning and not rethrown.
   */
  public static void grantPermission(String path) {
    try {

      if (System.getProperty("os.name").toUpperCase().indexOf("WIN") >= 0) {
        return;
      }
      Files.walkFileTree(new File(path).toPath(),
                         new PermissionFileVisitor());
    } catch (Exception e) {
      logger.log(Level.WARNING, "failed to grant permission.", e);
    }
  }

  /**
   * Adds read and execute for others on directories and read for others on files, and keeps every
   * other permission bit; others need execute on a directory to enter it.
   */
  private static class PermissionFileVisitor extends SimpleFileVisitor<Path> {

    Set<PosixFilePermission> mandatoryFoldersPermission;
    Set<PosixFilePermission> mandatoryFilesPermission;

    {
      mandatoryFoldersPermission =
          new HashSet<PosixFilePermission>(Arrays.asList(PosixFilePermission.OTHERS_READ,
                                                         PosixFilePermission.OTHERS_EXECUTE));
      mandatoryFilesPermission =
          new HashSet<PosixFilePermission>(Arrays.asList(PosixFilePermission.OTHERS_READ));
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir,
                                             BasicFileAttributes attrs)
        throws IOException {
      // Runs before the directory's entries are visited, so each folder is updated ahead of its
      // contents.
      changePermission(dir, true);
      return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
        throws IOException {
      changePermission(file, false);
      return FileVisitResult.CONTINUE;
    }

    private void changePermission(Path path, boolean isDirectory)
        throws IOException {

      Set<PosixFilePermission> mandatoryPermission =
        isDirectory ? mandatoryFoldersPermission
              : mandatoryFilesPermission;
      Set<PosixFilePermission> existingPermissions =
          Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
      // The permissions are copied into a new HashSet so the set can be extended and then written
      // back.
      existingPermissions = new HashSet<PosixFilePermission>(existingPermissions);
      // Paths that already have the needed bits are not written. For example, a file with
      // rw-r--r-- is skipped, while a file with rw------- becomes rw----r--.
      if (existingPermissions.containsAll(mandatoryPermission)) {
        return;
      } else {
        existingPermissions.addAll(mandatoryPermission);
        Files.setPosixFilePermissions(path, existingPermissions);
      }
    }

  }

}
