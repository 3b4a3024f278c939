/*
 * Loads Properties from a file or, failing that, a class-path resource, and turns selected entries
 * into command-line style argument maps of "-name" to value. readArguments and
 * readArgumentsFromPropfile keep keys that start with a system prefix and strip that prefix.
 * readQaArguments keeps only keys listed in reMapKeys and renames them to its flags. All three
 * read through LoadProperties.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.discover.Discover;

/**
 * Read Exadata Properties
 */
public class ExamanProperties {
  /**
   * Messages go to the logger named after the Discover class.
   */
  protected static Logger logger = Logger.getLogger(Discover.class.getName());
  protected static Map<String, String> reMapKeys = new HashMap<String, String>();

  static {
    // The static block replaces the map made by the field initializer and fills the key-to-flag
    // table used by readQaArguments.
    reMapKeys = new HashMap<String, String>();
    reMapKeys.put("COMPUTE_NODE1",         "-cn_host");
    reMapKeys.put("COMPUTE_NODE_ORACLE_USER",         "-cn_user");
    reMapKeys.put("COMPUTE_NODE_ORACLE_USER_PWD",         "-cn_user_passwd");

    reMapKeys.put("IB_SWITCH1",         "-sw_host");
    reMapKeys.put("IB_SWITCH_NM2USER_USER",            "-sw_user");
    reMapKeys.put("IB_SWITCH_NM2USER_PWD",            "-sw_user_passwd");
  }

  public static Properties LoadProperties(String prop_file) {
    Properties p = null;
    FileInputStream ins = null;
    InputStream in = null;
    try {
      // A null path returns null, so callers that then read map.size() need a non-null path.
      if (prop_file == null) {
        System.out.println(" file is null, set to default " + prop_file);
      } else {
        File f = new File(prop_file);
        if (f.canRead()) {
          ins = new FileInputStream(prop_file);
          p = new Properties();
          p.load(ins);
        } else {

           // System properties are only defaults here. They are not counted by size and not seen
           // by keySet or get, so they never become arguments.
           p = new Properties(System.getProperties());
          // Get the input stream of the file
          URL u = OsUtils.class.getResource(prop_file);
          // The resource name is resolved against the OsUtils class, relative to its package
          // unless it starts with "/". When the resource is absent, the table holding only the
          // defaults is returned.
          if ( u != null) { 
              URLConnection uc = u.openConnection();
              uc.setDoOutput(true) ; 
              uc.setDoInput(true);            
              in = uc.getInputStream();   
          
              // Load the input stream into Properties
              p.load(in);
          }
         
        }
      }

    } catch (FileNotFoundException fnf) {
      // Read failures are logged, and whatever was loaded so far is returned.
      logger.severe("File Not found: " + prop_file + fnf.getMessage()
          + " with stack: " + fnf.getStackTrace()[0].getMethodName());
    } catch (IOException io) {
      logger.severe("IO Exception: " + prop_file + io.getMessage()
          + " with stack: " + io.getStackTrace()[0].getMethodName());
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (ins != null) {
          ins.close();
        }
      } catch (IOException ex) {
        logger.severe("Finally Unable to close Input Stream " + prop_file
            + ex.getMessage() + " with stack: "
            + ex.getStackTrace()[0].getMethodName());
      }
    }
    return p;

  }
  
  public static Hashtable<String, String> readArguments(String systemKey) {

    Hashtable<String, String> argMap = new Hashtable<String, String>();

    // When ADE_VIEW_ROOT is unset the concatenated path starts with "null", so the file is
    // unreadable and the resources/examan_systems.properties path is used instead.
    String prop_file = System.getenv("ADE_VIEW_ROOT")
        + "/emagent/source/oracle/sysman/gcagent/test/addon/examan/junit_support_files"
        + "/junit_credentials.properties";
    File f = new File(prop_file);
    if (!f.canRead()) {
        prop_file = "resources/examan_systems.properties";
     }
      Properties map = ExamanProperties.LoadProperties(prop_file);
      int sCount=0;
      sCount = map.size();
      
      for (Iterator it = map.keySet().iterator(); it.hasNext();) {
        String key = (String) it.next();
        String value = (String) map.get(key);
        if(key.startsWith(systemKey)) {
            System.out.println("KEY: "+key);
            // replaceAll treats systemKey plus "_" as a regular expression and removes every
            // occurrence. With systemKey SYS1, SYS1_cn_host becomes -cn_host, while SYS1X keeps
            // its whole name as -SYS1X.
            argMap.put("-"+key.replaceAll(systemKey+"_", ""),value);
        }
     }
    
    return argMap;
  }    
  
  /**
    * Reads the entries of a properties file whose keys start with the system key as arguments.
    * @param prop_file properties file to read
    * @param systemKey prefix of the keys to take
    * @return map of "-" plus the key without the prefix to the value
    */
    public static Map<String, String> readArgumentsFromPropfile(String prop_file, String systemKey) {

      // Uses the same prefix filtering as readArguments, without printing keys. prop_file must not
      // be null, since LoadProperties then returns null.
      Hashtable<String, String> argMap = new Hashtable<String, String>();
         
         Properties map = ExamanProperties.LoadProperties(prop_file);
         int sCount=0;
         sCount = map.size();
         
         for (Iterator it = map.keySet().iterator(); it.hasNext();) {
           String key = (String) it.next();
           String value = (String) map.get(key);
           if(key.startsWith(systemKey)) {
               argMap.put("-"+key.replaceAll(systemKey+"_", ""),value);
           }
        }
       
       return argMap;
     }    
  
  public static Hashtable<String, String> readQaArguments() {

    Hashtable<String, String> argMap = new Hashtable<String, String>();

    // An unset T_WORK makes the path start with "null", so the file is not found and the
    // class-path lookup is tried.
    String prop_file = System.getenv("T_WORK")+"/test.properties.log";
    
    Properties map = ExamanProperties.LoadProperties(prop_file);
    
      int sCount=0;
      sCount = map.size();
      
      for (Iterator it = map.keySet().iterator(); it.hasNext();) {
        String key = (String) it.next();
        String value = (String) map.get(key);
        String translate = reMapKeys.get(key);
        // Only keys listed in reMapKeys with a non-empty value pass. For example, IB_SWITCH1 set
        // to sw01 with trailing spaces becomes -sw_host mapped to sw01.
        if(StringUtils.notEmpty(translate) && StringUtils.notEmpty(value)) {
            System.out.println("T_WORK/test.properties.log KEY: "+translate);
            argMap.put(translate,value.trim());
        }
     }
    
    return argMap;
  }  

}
