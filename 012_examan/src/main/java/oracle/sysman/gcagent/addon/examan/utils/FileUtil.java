/*
 * Reads and writes the whole text of files: stored output documents, and resources (scripts)
 * shipped on the classpath.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtil {
  protected static Logger logger = Logger.getLogger(FileUtil.class.getName());

  public static String readFileAsString(String filePath) throws IOException {
    return new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Reads a resource from the classpath (the jar), e.g. examan_data.sh; a message bundle may be
   * named as a class is (a.b.Msg.properties for a/b/Msg.properties).
   */
  public static String readFileFromJar(String name) throws IOException {
    InputStream is = FileUtil.class.getClassLoader().getResourceAsStream(name);
    if (is == null && name.endsWith(".properties")) {
      is = FileUtil.class.getClassLoader().getResourceAsStream(
          name.substring(0, name.length() - ".properties".length()).replace('.', '/') + ".properties");
    }
    if (is == null) {
      throw new IOException("Resource not found: " + name);
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = is.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      return out.toString("UTF-8");
    } finally {
      is.close();
    }
  }

  /** Writes the text to the file, replacing it; a failure is logged. */
  public static boolean storeXml(String content, String filePath) {
    try {
      Files.write(new File(filePath).toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
      return true;
    } catch (IOException ex) {
      logger.log(Level.SEVERE, "Failed to write " + filePath, ex);
      return false;
    }
  }
}
