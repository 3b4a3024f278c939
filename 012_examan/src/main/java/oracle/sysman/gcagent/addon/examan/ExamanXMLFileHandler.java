/*
 * Finds the stored output documents of earlier runs in an output directory: files named
 * <prefix>-<yyyyMMddHHmmss>.xml, keyed by that timestamp, so the last entry is the newest run.
 */
package oracle.sysman.gcagent.addon.examan;

import java.io.File;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExamanXMLFileHandler {

  public TreeMap<String, String> getExamanXMLFiles(String directory, String prefix) {
    TreeMap<String, String> files = new TreeMap<String, String>();
    Pattern p = Pattern.compile(Pattern.quote(prefix) + "-(\\d+)\\.xml");
    String[] names = new File(directory).list();
    if (names != null) {
      for (String name : names) {
        Matcher m = p.matcher(name);
        if (m.matches()) {
          files.put(m.group(1), directory + File.separator + name);
        }
      }
    }
    return files;
  }
}
