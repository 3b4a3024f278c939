/*
 * Facts about the operating system and the running JVM process.
 */
package oracle.sysman.gcagent.common;

public class OSUtil
{
  private static final String OS_NAME = System.getProperty("os.name", "");

  public static String getOSName()
  {
    return OS_NAME;
  }

  public static boolean isWindows()
  {
    return OS_NAME.toLowerCase().startsWith("windows");
  }

  /** AIX, or Linux on IBM z (s390 architecture). */
  public static boolean isAIXOrzLinux()
  {
    String arch = System.getProperty("os.arch", "");
    return OS_NAME.equalsIgnoreCase("AIX")
        || (OS_NAME.equalsIgnoreCase("Linux") && arch.startsWith("s390"));
  }

  /** The process id of this JVM. */
  public static String getVMPid()
  {
    return Long.toString(ProcessHandle.current().pid());
  }

  /** "name version (arch)" of the operating system. */
  public static String getOSInfo()
  {
    return OS_NAME + " " + System.getProperty("os.version", "") + " ("
        + System.getProperty("os.arch", "") + ")";
  }
}
