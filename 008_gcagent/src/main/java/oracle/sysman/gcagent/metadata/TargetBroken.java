/*
 * The reasons a target can be broken. Each reason is one bit of a target's broken code, so a code
 * holds every reason that applies. A target whose only reason is a failed category property
 * still works (it is not fully broken); the retry marker is internal and never leaves the agent.
 */
package oracle.sysman.gcagent.metadata;

public enum TargetBroken
{
  BROKEN_NO_METADATA(0x1, "No metadata for the target type"),
  BROKEN_MISSING_PROPS(0x2, "Missing required properties"),
  BROKEN_DYNAMIC_PROP_ERROR(0x4, "Dynamic property computation failed"),
  BROKEN_DYNAMIC_PROP_MISSING(0x8, "Dynamic property missing"),
  BROKEN_DYNAMIC_PROP_TOOSLOW(0x10, "Dynamic property computation timed out"),
  BROKEN_CATEGORY_DYNAMIC_PROP_ERROR(0x20, "Category property computation failed"),
  BROKEN_DISABLED(0x40, "Target is disabled"),
  BROKEN_UNMONITORED(0x80, "Target is not monitored"),
  BROKEN_REMOTE_CACHE_FAILED(0x100, "Remote cache update failed"),
  BROKEN_REMOTE_CACHE_FAILED_FINAL(0x200, "Remote cache update failed, no more retries"),
  BROKEN_CRITICAL_OR_CAT_DP_RETRY_COMP(0x400, "Dynamic property computation is retried"),
  NOT_BROKEN(0x0, "Not broken"),
  BROKEN_PAAS_PROXY_AUTH(0x800, "Gateway proxy: authentication failed"),
  BROKEN_PAAS_PROXY_CMD_EXEC_FAILURE(0x1000, "Gateway proxy: the proxy command could not be run"),
  BROKEN_PAAS_PROXY_ERROR(0x2000, "Gateway proxy: connection failed"),
  BROKEN_PAAS_PROXY_NO_JAVA(0x4000, "Gateway proxy: no Java on the host"),
  BROKEN_PAAS_PROXY_PORT_BUSY(0x8000, "Gateway proxy: port in use"),
  BROKEN_PAAS_PROXY_TIMEOUT(0x10000, "Gateway proxy: connection timed out"),
  BROKEN_PAAS_PROXY_TOO_MANY_ERRORS(0x20000, "Gateway proxy: too many errors"),
  BROKEN_PAAS_PROXY_UNKNOWN(0x40000, "Gateway proxy: failed for an unknown reason");

  /** Codes a caller outside the agent may set. */
  private static final int EXTERNAL_MASK = 0x3ff;

  /** The retry marker stays inside the agent. */
  private static final int UPLOAD_MASK = ~BROKEN_CRITICAL_OR_CAT_DP_RETRY_COMP.code;

  private final int code;

  private final String reason;

  private TargetBroken(int code, String reason)
  {
    this.code = code;
    this.reason = reason;
  }

  public int getCode()
  {
    return code;
  }

  public String getReason()
  {
    return reason;
  }

  public static boolean isBroken(int brokenCode, TargetBroken broken)
  {
    return (brokenCode & broken.code) != 0;
  }

  /**
   * True when the code holds any reason other than a failed category property or the retry marker.
   */
  public static boolean isFullyBroken(int brokenCode)
  {
    return (brokenCode & ~(BROKEN_CATEGORY_DYNAMIC_PROP_ERROR.code | BROKEN_CRITICAL_OR_CAT_DP_RETRY_COMP.code)) != 0;
  }

  public static int maskExternalCode(int brokenCode)
  {
    return brokenCode & EXTERNAL_MASK;
  }

  public static int maskCodeForUpload(int brokenCode)
  {
    return brokenCode & UPLOAD_MASK;
  }

  /**
   * A disabled or unmonitored target is not reported as broken.
   */
  public static boolean shouldReportBroken(int brokenCode)
  {
    return (maskCodeForUpload(brokenCode) & ~(BROKEN_DISABLED.code | BROKEN_UNMONITORED.code)) != 0;
  }
}
