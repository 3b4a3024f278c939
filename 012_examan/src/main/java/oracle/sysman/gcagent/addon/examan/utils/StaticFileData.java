/*
 * Formats the properties read from a static data file for get_static_data: as name=value lines,
 * as CSV, or as XML.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import java.util.Map;

public class StaticFileData {

  /**
   * Writes one name=value line per entry, in the map's iteration order, without escaping. For
   * example {a=1} gives "a=1\n". A null map gives "", and a null value is written as "null".
   */
  public String toProperties(Map<String, String> map) {
    StringBuilder sb = new StringBuilder();
    if (map != null) {
      for (Map.Entry<String, String> e : map.entrySet()) {
        sb.append(e.getKey()).append("=").append(e.getValue()).append("\n");
      }
    }
    return sb.toString();
  }

  /**
   * The header line "name,value" is always written, even for a null or empty map. Each field is
   * quoted by csv, so commas and line breaks stay inside a field.
   */
  public String toCsv(Map<String, String> map) {
    StringBuilder sb = new StringBuilder("name,value\n");
    if (map != null) {
      for (Map.Entry<String, String> e : map.entrySet()) {
        sb.append(csv(e.getKey())).append(",").append(csv(e.getValue())).append("\n");
      }
    }
    return sb.toString();
  }

  /**
   * Both the name and the value go into double-quoted attributes, so each passes through xml
   * first.
   */
  public String toXml(Map<String, String> map) {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<StaticData>\n");
    if (map != null) {
      for (Map.Entry<String, String> e : map.entrySet()) {
        sb.append("  <Property NAME=\"").append(xml(e.getKey())).append("\" VALUE=\"")
                .append(xml(e.getValue())).append("\"/>\n");
      }
    }
    return sb.append("</StaticData>\n").toString();
  }

  /**
   * Wraps the text in quotes and doubles any quote inside it, so a"b becomes "a""b". Null becomes
   * "".
   */
  private static String csv(String s) {
    s = (s == null) ? "" : s;
    return "\"" + s.replace("\"", "\"\"") + "\"";
  }

  static String xml(String s) {
    s = (s == null) ? "" : s;
    // The ampersand must be replaced first. If it were not, the "&lt;" made for "<" would turn
    // into "&amp;lt;". For example, a<b&c gives a&lt;b&amp;c.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
