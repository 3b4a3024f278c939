/*
 * Collects the constants shared by the agent security code. It holds property keys read from the
 * command line or a properties file, request parameter names and operation flags sent between
 * agent and server, and the status words sent back. It also holds the SQL text run against the
 * repository and the page and image paths used by the security plugin. Most error replies are
 * built as ERROR, a colon, a numeric code and a colon-led message. Codes are grouped by operation:
 * 1xx for init, 2xx for auth, 3xx for password setup and query, 4xx for download and 5xx for
 * custom wallets. All values are compile-time constants and are inlined into the classes that use
 * them, so changing one needs those classes recompiled.
 */
package oracle.sysman.eml.sec.util;

/**
 * Consolidate constant strings used by several classes in SEC.
 * 
 */

public interface SecConstants {

  public static final int DEFAULT_TIMEOUT = 180000;
  /**
   * ERROR_HEADER has a trailing hyphen and the ERROR constant below has none, so the two prefixes
   * are not interchangeable when matching a reply.
   */
  public static final String ERROR_HEADER = "ERROR-";
  public static final String SUCCESS_HEADER = "SUCCESS";

  // Initial set of properties if set from the command line.

  public static final String HOST_PARAM = "host";
  public static final String PROPERTY_DEBUG = "debug";
  public static final String PROPERTY_FILE = "propertiesFile";
  /**
   * AGENT_URL and the REPOSITORY_* keys are upper case, unlike the camel-case keys around them;
   * each key must be matched with its exact spelling and case.
   */
  public static final String AGENT_URL = "EMD_URL";
  public static final String AGENT_SEED_PROP = "agentSeed";
  public static final String AGENT_VERSION = "agentVersion";
  public static final String EMDROOT = "emdRoot";

  public static final String INT_TRUST_CERT_FILE = "internetCertLoc";
  public static final String LOCAL_TRUST_CERT_FILE = "emdRootCertLoc";
  public static final String WALLET_URL = "emdWalletSrcUrl";
  public static final String WALLET_DEST = "emdWalletDest";
  public static final String REP_PROXY_HOST = "REPOSITORY_PROXYHOST";
  public static final String REP_PROXY_PORT = "REPOSITORY_PROXYPORT";
  public static final String REP_PROXY_REALM = "REPOSITORY_PROXYREALM";
  public static final String REP_PROXY_USER = "REPOSITORY_PROXYUSER";
  public static final String REP_PROXY_PWD = "REPOSITORY_PROXYPWD";
  /**
   * The _OBF keys are separate entries from REPOSITORY_PROXYUSER and REPOSITORY_PROXYPWD, so a
   * value stored under one form is not found by looking up the other.
   */
  public static final String REP_PROXY_USER_OBF = "REPOSITORY_PROXYUSER_OBF";
  public static final String REP_PROXY_PWD_OBF = "REPOSITORY_PROXYPWD_OBF";
  public static final String REPOSITORY_URL = "REPOSITORY_URL";
  public static final String ROOTKEY_DIR = "rootKeyDir";
  public static final String CONSOLE_MODE = "emConsoleMode";
  public static final String ROOT_PASSWORD = "rootPassword";

  // Properties unique to standalone mode
  public static final String CONSOLE_MODE_SA = "STANDALONE";
  /**
   * Holds the same string as PROP_SECURE_PORT further down, so both names refer to the same
   * property.
   */
  public static final String HTTPS_PORT = 
      "oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort";
  /**
   * The leading slash means the value is appended to a directory path string rather than used on
   * its own.
   */
  public static final String CONN_PROPS_FILE = "/repoconn.ora";

  // PROPERTIES RETURNED FROM THE SERVER.  LOGGED ONLY
  public static final String AGENT_KEY_PROP = "commKey";


  /**
   * WALLET_DISPATCH_SERVLET_NAME and WALLETS share the value wallets, so changing one without the
   * other splits names that currently agree.
   */
  public static final String GEN_WALLET_SERVLET_NAME = "genwallet";
  public static final String WALLET_DISPATCH_SERVLET_NAME = "wallets";
  public static final String GEN_WALLET_EXE_NAME = "genwallet.sh";
  public static final String GEN_WALLET_PL_NAME = "genwallet.pl";

  // Parameter names sent by the agent to the server

  // parameters for the init operation
  public static final String AGENT_SEED_PARAM = "agentseed";
  /**
   * Parameter names differ from the property keys above only by case in places, for example
   * agentseed here against agentSeed, so the two sets must not be swapped.
   */
  public static final String PORT_PARAM = "port";
  public static final String AGENT_AUTH_PARAM = "agentAuth";
  public static final String REQUEST_STATUS_PARAM = "reqstatus";
  public static final String REQUEST_AGENT_SEC_VER = "reqAgentSecVer";
  public static final String IPW_PARAM = "pwdSelect";
  public static final String AGENT_HOST_PARAM = "agentHost";
  public static final String AGENT_PORT_PARAM = "agentPort";

  // returned by init operation
  public static final String AUTHOK = "AUTHOK";
  public static final String AUTHERROR = "AUTHERROR";

  // Returned by Download Operation
  public static final String ERROR = "ERROR";
  /**
   * Download replies use the bare words OK and ERROR, while init replies use AUTHOK and AUTHERROR;
   * ERROR is also the prefix of the formatted error messages below.
   */
  public static final String OK = "OK";

  // Operation flag codes
  public static final String INIT = "init";
  public static final String AUTH = "auth";
  public static final String DOWNLOAD = "download";
  public static final String QUERY_PROTOCOL = "protocol";
  public static final String REQUEST_DOWNLOAD_FILE = "reqDownloadFile";
  
  //Operation flag codes forcustom wallet loading
  public static final String PROCESS_CUSTOM_WALLET = "processCustomWallet";
   
  //property names
  public static final String RESPONSE_STATUS = "responseStatus";
 //Error messages to the client

  public static final int MAX_RESPONSE_MESSAGE_LEN = 1024;
  /**
   * The code is a string, so its leading zero is kept when concatenated, and INTERNAL_ERROR
   * becomes ERROR:099:Internal error occured. Please check the logs.
   */
  public static final String UNKNOWN_ERROR_CODE = "099";
  public static final String INVALID_CHAR =
      ERROR + ":" + UNKNOWN_ERROR_CODE + "Invalid characters found in";
  public static final String INTERNAL_ERROR =
      ERROR + ":" + UNKNOWN_ERROR_CODE + 
      ":Internal error occured. Please check the logs";

  // common
  public static final int UNSUPP_VER_CODE = 100;
  /**
   * The int code is turned into text by string concatenation, giving ERROR:100:Agent version not
   * supported.
   */
  public static final String UNSUPPORTED_VERSION =
      ERROR + ":" + UNSUPP_VER_CODE + ":Agent version not supported";

  // init
  public static final int INVALID_INIT_INPUT_CODE = 101;
  /**
   * Resolves to ERROR:101:Invalid input to init op; each *_CODE int is declared next to its
   * message, so the number and the text stay in step.
   */
  public static final String INVALID_INIT_INPUT =
      ERROR + ":" + INVALID_INIT_INPUT_CODE + ":Invalid input to init op";

  public static final int INIT_FAILED_CODE = 102;
  public static final String INIT_FAILED =
      ERROR + ":" + INIT_FAILED_CODE + ":Init Operation Failed";

  // auth
  public static final int INVALID_AUTH_INPUT_CODE = 200;
  public static final String INVALID_AUTH_INPUT =
      ERROR + ":" + INVALID_AUTH_INPUT_CODE + ":Invalid input to auth op";

  public static final int AUTH_FAILED_CODE = 201;
  public static final String AUTH_FAILED =
      ERROR + ":" + AUTH_FAILED_CODE + ":Auth Operation Failed";

  // Error code for invalid registration password
  public static final int INVALID_REG_PASSWD_CODE = 203;
  public static final String INVALID_REG_PASSWD =
      ERROR + ":" + INVALID_REG_PASSWD_CODE + 
      ":Invalid agent registration password";

  public static final int UNABLE_TO_CHECK_IPW_CODE = 300;
  public static final String UNABLE_TO_CHECK_IPW =
      ERROR + ":" + UNABLE_TO_CHECK_IPW_CODE + 
      ":Unable to check if inital IPW is set";
  public static final int OMS_NOT_SET_FOR_SEC_CODE = 301;
  public static final String OMS_NOT_SET_FOR_SEC =
      ERROR + ":" + OMS_NOT_SET_FOR_SEC_CODE + 
      ":OMS is not setup for Enterprise Manager Security";

  // query
  public static final int QUERY_FAILED_CODE = 399;
  /**
   * 399 is the only query code and sits at the top of the 3xx range.
   */
  public static final String QUERY_FAILED =
      ERROR + ":" + QUERY_FAILED_CODE + ":Query op failed";
  // download
  public static final int INVALID_DNLD_INPUT_CODE = 400;
  public static final String INVALID_DNLD_INPUT =
      ERROR + ":" + INVALID_DNLD_INPUT_CODE + 
      ":Invalid input to download op";

  public static final int INVALID_DNLD_URI_CODE = 401;
  public static final String INVALID_DNLD_URI =
      ERROR + ":" + INVALID_DNLD_URI_CODE + ":Invalid URI";

  public static final int DOWNLOAD_FAILED_CODE = 402;
  public static final String DOWNLOAD_FAILED =
      ERROR + ":" + DOWNLOAD_FAILED_CODE + ":Download Operation Failed";
  
//Custom wallet
  public static final int INVALID_CUSTOM_WALLET_INPUT_CODE = 500;
  public static final String INVALID_CUSTOM_WALLET_INPUT = 
		  ERROR + ":" + INVALID_CUSTOM_WALLET_INPUT_CODE + 
	      ":Invalid input to process custom wallet op";
  
  /**
   * The PRCOESS spelling is part of both names, and references must use it as written; the message
   * resolves to ERROR:501:Process custom wallet Operation Failed.
   */
  public static final int PRCOESS_CUSTOM_WALLET_FAILED_CODE = 501;
  public static final String PRCOESS_CUSTOM_WALLET_FAILED = 
		  ERROR + ":" + PRCOESS_CUSTOM_WALLET_FAILED_CODE + 
	      ":Process custom wallet Operation Failed";

	public static final String WALLETS = "wallets";
  public static final String PERLBIN = "perl/bin";
  public static final String ENV_ORACLE_HOME = "ORACLE_HOME";
  public static final String REP_WRIT_ERR = "Repository Storage Error:";

  public static final String QUERY = "query";
  public static final String NON_SECURE_MODE = "-1";

  /**
   * Same value as HTTPS_PORT; PROP_SLB_PORT differs from it only in the last name segment.
   */
  public static final String PROP_SECURE_PORT =
      "oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort";

  public static final String PROP_SLB_PORT =
      "oracle.sysman.emSDK.svlt.ConsoleSLBUploadHTTPSPort";
  public static final String SERVELET_NAME = "em";

  public static final String RSA = "RSA";
  public static final String DSA = "DSA";

  public static final String REP_PROPERTIES = "repositoryPropertiesFile";
  public static final String REP = "rep";
  public static final int STRENGTH = 512;

  /**
   * Prefix of a thin-driver JDBC URL; the connect descriptor is appended directly after the @.
   */
  public static final String JDBC_THIN = "jdbc:oracle:thin:@";
  public static final String ORACLE_DRIVER =
      "oracle.jdbc.OracleDriver";

  public static final String CERT_B64 = "b64certificate.txt";
  /**
   * PEM delimiters that bracket the base64 body of a certificate.
   */
  public static final String CERT_START = "-----BEGIN CERTIFICATE-----";
  public static final String CERT_END = "-----END CERTIFICATE-----";

  /**
   * PL/SQL anonymous blocks with ? placeholders. The number of placeholders fixes how many
   * parameters a caller binds: three for SET_AGENT_KEY and GET_CA, five for GET_IPW and SET_IPW,
   * and one for GET_IPW_INFO.
   */
  public static final String SQL_AGENT_KEY_WRITE = 
    "BEGIN EM_SEC.SET_AGENT_KEY(?,?,?); END;";

  public static final String SQL_CA_READ = "BEGIN EM_SEC.GET_CA(?,?,?); END;";

  public static final String SQL_IPW_READ = 
    "BEGIN EM_SEC.GET_IPW(?,?,?,?,?); END;";
  public static final String SQL_IPW_INFO_READ =
      "BEGIN EM_SEC.GET_IPW_INFO(?); END;";

  public static final String SQL_IPW_WRITE = 
    "BEGIN EM_SEC.SET_IPW(?,?,?,?,?); END;";

  /**
   * Plain SQL on EM_IPW_INFO rather than a stored call; a count of zero means the table has no
   * rows.
   */
  public static final String SQL_IPW_CHECK = 
    "select count(*) from EM_IPW_INFO";

  public static final String SQL_IPW_REMOVE = 
    "delete from EM_IPW_INFO where pwd_idx = ?";
  /**
   * Bind order is DESC_STR, PWD_TYPE, EXPIRE_DATE, then PWD_IDX for the WHERE clause, four
   * parameters in all.
   */
  public static final String SQL_IPW_UPDATE =
      "update EM_IPW_INFO set DESC_STR = ?, PWD_TYPE = ?, EXPIRE_DATE = ?" +
      " where PWD_IDX = ?";

  public static final String CONSOLE_HOST = 
    "oracle.sysman.emSDK.svlt.ConsoleServerHost";
  public static final String CONSOLE_PORT =
    "oracle.sysman.emSDK.svlt.ConsoleServerPort";

  /**
   * The constant named NORMAL holds the text persistent, so compared or stored values use that
   * word and not normal.
   */
  public static final String ONE_TIME = "one-time";
  public static final String NORMAL = "persistent";

  // Pages and images used by security plugin
  public static final String IMAGE_CONFIRM = "/images/confirmation.gif";
  /**
   * Page names carry no leading slash or extension, unlike IMAGE_CONFIRM, which is a root-relative
   * path that includes its file extension.
   */
  public static final String PAGE_RPW_ADMIN = "admin/rpw/rpwAdmin";
  public static final String PAGE_RPW_DELETE_CONFIRM =
      "admin/rpw/rpwDeleteConfirm";
  public static final String PAGE_RPW_EDIT = "admin/rpw/rpwEdit";
  public static final String PAGE_RPW_ADD = "admin/rpw/rpwAdd";


}
