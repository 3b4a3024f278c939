/*
 * Holds the short string tags, mostly one to three uppercase letters, that name the fields of
 * alerts, metric rows, blackout and target state changes, events and upload headers. The class
 * keeps no state and has no methods, so callers use the constants directly and compare them by
 * exact, case-sensitive string value.
 */
package oracle.sysman.emInternalSDK.agent.mbl;

/**
 * Only static constants are declared, and no constructor is written, so the implicit public
 * constructor exists but an instance carries nothing.
 */
public class MblTags
{
  public static final String CURRENT_URL = "CU";

  public static final String PREVIOUS_URL = "PU";

  public static final String AGENTCHANGEURL = "ACU";

  public static final String COLUMN_NAME = "CO";

  public static final String COLUMN_TYPE = "CT";

  public static final String COLUMN_VALUE = "CV";

  public static final String ALERT_CONTEXT = "AC";

  public static final String ALERT = "AE";

  public static final String VIOLATION_LEVEL = "VL";

  /**
   * MESSAGE, NLSID and PARAMS share the leading letter "M", so a prefix test on "M" alone would
   * match all three tags.
   */
  public static final String MESSAGE = "M";

  public static final String NLSID = "MI";

  public static final String PARAMS = "MP";

  /**
   * COLLECTION_TIMESTAMP and EVENT_TIMESTAMP hold the same string "TS", so they are equal by value
   * and cannot both appear as separate case labels in one switch.
   */
  public static final String COLLECTION_TIMESTAMP = "TS";

  public static final String SEVERITY = "SL";

  public static final String METRIC_COLUMN = "MC";

  public static final String METRIC_NAME = "MN";

  public static final String TARGET_IDENTIFIER = "TI";

  public static final String TARGET_TYPE = "TT";

  public static final String TARGET_ID = "TN";

  public static final String COLLECTION_NAME = "CN";

  public static final String ALERTTYPE = "AT";

  public static final String ACTION = "A";

  public static final String ACTIONNLSID = "AI";

  public static final String ACTION_PARAMS = "AP";

  public static final String ADVISORY = "AV";

  public static final String KEY_VALUE = "KV";

  /**
   * This single-letter "V" differs from KEY_VALUE "KV", so exact matching is needed to tell the
   * two apart.
   */
  public static final String VALLUE = "V";

  public static final String DATA_COLLECTION = "DC";

  public static final String SUPPLEMENTAL_DATA = "SD";

  public static final String NAME = "NM";

  public static final String METRICCOLLERROR = "MCE";

  public static final String NOPREVIOUS = "NP";

  /* TAG to detect timestamp only data */
  public static final String TIMESTAMP_ONLY = "TO";

  public static final String ROWSET = "RS";

  public static final String ROW = "RH";

  public static final String ROWCSV = "RC";

  public static final String COLUMN = "CI";

  public static final String OPCODE = "OP";

  public static final String TYPE = "MT";

  public static final String PAYLOAD = "PL";

  /* Tag for metadata */
  public static final String METADATA = "MD";

  /* Tag for metadata params */
  public static final String METADATA_PARAMS = "PS";

  /* BO change */
  public static final String TARGETBLACKOUTSTATECHANGE = "BO";

  public static final String BLACKOUT_STATUS = "BS";

  public static final String BLACKOUT_GUID = "BG";

  /* Target Status change */
  public static final String TARGETSTATECHANGE = "TSC";

  public static final String TARGET_STATUS = "ST";

  public static final String TIMESTAMP = "DT";

  /**
   * Unlike the other tags, this one is a lowercase full word, so a case-sensitive comparison
   * against "UPLOAD" would not match it.
   */
  public static final String UPLOAD = "upload";

  public static final String OMS_PROTOCOL_VERSION = "OPV";

  public static final String MERGE_TIMESTAMP = "MTS";

  public static final String UPLOAD_TYPE = "UT";

  public static final String UPLOADTAG = "UP";

  public static final String EMDURL = "EU";

  public static final String ALERTCOLUMNLIST = "CL";

  public static final String EVENT = "EV";

  public static final String EVENT_PAYLOAD = "EP";

  /**
   * This reuses "TS" from COLLECTION_TIMESTAMP, so a value alone does not tell which of the two
   * constants produced it.
   */
  public static final String EVENT_TIMESTAMP = "TS";

  public static final String EVENT_NAME = "EN";

  public static final String EVENT_ECID = "EC";

  public static final String BOUNCE_CTR = "BC";

  public static final String CONDITION_STATUS = "CS";
}
