/*
 * Collects metric rows from an SNMP agent over UDP through SNMP4J, for v1, v2c or v3. getMetric
 * turns the request properties and credentials into an SNMPParams. processRequests then takes the
 * v3 or the v1/v2c path, which builds the target and PDU and either sends one GET for scalar OIDs
 * or walks a table with GETNEXT or GETBULK, giving rows keyed by instance index. Those rows are
 * converted column by column into collection values, with date-and-time and non-printable strings
 * reformatted. One static Snmp session, logger and USM are shared by all instances, so
 * InitializeFetchlet must run before getMetric, and CloseFetchlet waits on the class monitor until
 * no getMetric call is still running.
 */
package oracle.sysman.gcagent.addon.fetchlet.snmp;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.fetchlet.CacheableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.FetchletParameterList;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.emSDK.agent.util.param.AddonParameter;
import oracle.sysman.emSDK.agent.util.param.AddonParameterList;
import oracle.sysman.gcagent.common.SnmpUtils;
import oracle.sysman.gcagent.common.StringUtils;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Instance fields hold only configuration tables. The session, its user count and the admin-string
 * OID set are static, so every instance shares one UDP transport and one USM, guarded by the
 * SNMPFetchlet.class monitor.
 */
public class SNMPFetchlet implements CacheableFetchlet, FetchletParameterList //NOPMD
{
  private static Logger logger;
  /**
   * Created once by InitializeFetchlet and set back to null by CloseFetchlet; getMetric refuses to
   * run while it is null.
   */
  private static Snmp session = null;
  /**
   * Number of getMetric calls currently using session. It changes only under the class monitor,
   * and every decrement that reaches zero calls notifyAll so that a waiting CloseFetchlet can go
   * on.
   */
  private static int sessionUserCount = 0;
  Properties authProtIDMap = new Properties(); //NOPMD
  Properties privProtIDMap = new Properties(); //NOPMD
  private static Hashtable<String,UsmUser> targetVsUsmPeerHash = null;
  private static Hashtable<String,Integer> targetVsSecLevelHash = null;
  /**
   * Holds adminStringOIDS parsed as OID objects. InitializeFetchlet fills it and processString
   * reads it. Being a set, repeated initialization adds no duplicates.
   */
  private static Set<OID> adminStringOIDSet = new HashSet<OID>();
  /**
   * Compared for equality with the full OID of each response varbind, not as prefixes.
   */
  private String[] adminStringOIDS = {"1.3.6.1.4.1.42.2.135.2.2.1.3.0",
                                      "1.3.6.1.4.1.42.2.135.2.2.1.5.0",
                                      "1.3.6.1.4.1.42.2.135.2.1.2.0",
                                      "1.3.6.1.4.1.42.2.135.2.1.3.0",
                                      "1.3.6.1.4.1.42.2.135.2.1.4.0",
                                      "1.3.6.1.4.1.42.2.135.2.1.5.1.5",
                                      "1.3.6.1.4.1.42.2.135.2.1.5.1.7",
                                      "1.3.6.1.4.1.42.2.135.2.1.5.1.8",
                                      "1.3.6.1.4.1.42.2.135.2.1.5.1.9",
                                      "1.3.6.1.4.1.42.2.135.2.1.6.1.6",
                                      "1.3.6.1.4.1.42.2.135.2.1.6.1.8",
                                      "1.3.6.1.4.1.42.2.135.2.2.5.1.1.28",
                                      "1.3.6.1.4.1.42.2.135.2.6.1.1.1.15",
                                      "1.3.6.1.4.1.42.2.135.2.6.1.2.1.11"};
  /**
   * Compared with both errorStatus and errorIndex of get-next responses, but only with errorStatus
   * of get-bulk responses.
   */
  public static final int snmpRspNoError = 0;
  
  /**
   * Request keys the fetchlet reads. SNMPParams looks up each one by name with its own default, so
   * a missing key falls back to a DEFAULT_ constant, to the configured row limit or to false.
   * TIMEOUT is in seconds.
   */
  public static final AddonParameterList params = new AddonParameterList() {
    { 
      add(new AddonParameter("hostname", false, false));
      add(new AddonParameter("PORT", false, false));
      add(new AddonParameter("TIMEOUT", false, false));    // in seconds
      add(new AddonParameter("COMMUNITY", false, false));    
      add(new AddonParameter("CONTEXT_NAME", false, false));    
      add(new AddonParameter("CONTEXT_ENGINE_ID", false, false));    
      add(new AddonParameter("OIDS", false, false));    
      add(new AddonParameter("TABLE", false, false));   
      add(new AddonParameter("PINGMODE", false, false));
      add(new AddonParameter("DELIM", false, false));
      add(new AddonParameter("VERSION", false, false));
      add(new AddonParameter("IGNORE_TIMEOUT_ERR_BOOL", false, false));
      add(new AddonParameter("MAX_NUM_ROWS_FETCH", false, false));
      add(new AddonParameter("disallowV1Requests", false, false));
      add(new AddonParameter("hasV2Types", false, false));
      add(new AddonParameter("getInstanceOid", false, false));
      add(new AddonParameter("USE_GET_NEXT_ONLY", false, false));
      add(new AddonParameter("DUPLICATE_HANDLING", false, false));
    }           
  }; 
  
  public AddonParameterList getParameterList() {
    return params;
  }

  public static final int DEFAULT_PORT = 161;
  public static final String DEFAULT_HOST = "localhost";
  public static final int  DEFAULT_TIMEOUT = 5;
  public static final String DEFAULT_COMMUNITY = "public";
  /**
   * Used to split OIDS when DELIM is absent, so OIDs may be separated by spaces, newlines or tabs.
   */
  public static final String DEFAULT_DELIM = " \n\t";
  /**
   * Fetched when PINGMODE is on and no OIDS are given; in ping mode only the arrival of a response
   * counts, not its value.
   */
  public static final String DEFAULT_PING_OID = "1.3.6.1.2.1.1.2.0";
  
  private static final int FAILURE = 0;
  private static final int SUCCESS = 1;
  
  /**
   * Acts as a marker. buildException and processV3Request compare exception messages with this
   * exact text to recognise a timeout, so the send methods must throw it without adding anything
   * to it.
   */
  private static final String TIMEOUT_ERR_MSG = "SNMP target is not responding within the timeout value. Reason could be that target SNMP agent may not be running OR target is not configured properly OR the authorization/privacy credentials are invalid";
  /**
   * Matched as a substring by convertV3Exception, together with the two constants below, to turn
   * credential failures into one user configuration error.
   */
  private static final String UNKNOWN_USER_ERR = "An error occurred when processing Engine discovery. Not received the right report : 1.3.6.1.6.3.15.1.1.3.0. Expected notInTimeWindow [1.3.6.1.6.3.15.1.1.2.0]";
  private static final String WRONG_AUTH_PASSWD_ERR = "An error occurred when processing Engine discovery. Not received the right report : 1.3.6.1.6.3.15.1.1.5.0. Expected notInTimeWindow [1.3.6.1.6.3.15.1.1.2.0]" ;
  /**
   * Equals the text checkForErrorResponseAndThrowException builds for an exception varbind whose
   * syntax code is 1, so that case is also reported as a v3 configuration issue.
   */
  private static final String WRONG_PRIV_PASSWD_ERR = "SNMP Target responded with invalid varbind . varbind status code is 1";
  
  // Configuration properties for snmp
  private static final ConfigProperty<Integer> SnmpTableMaxNumRowsFetch = 
    Config.newIntProperty("SnmpTableMaxNumRowsFetch", 1000);
  
  /**
   * Per-request settings parsed once in getMetric. Besides the connection values, it keeps the OID
   * list split by position into ordinary and placement OIDs, plus one date-and-time flag per
   * token; later stages use these positions to address columns.
   */
  public class SNMPParams {
    private String host;
    private int port;
    private int timeout;
    private String community;
    private SNMPV3Credential v3Cred;
    private String contextName;
    private String contextEngineId;
    private String delim;
    private boolean table;
    private int version; //  Valid values are SnmpConstants.version1, version2c or version3
    private boolean ignoreTimeout;
    private int maxNumrows;
    private boolean pingMode;
    private boolean useGetNextOnly;
    private boolean disallowV1Requests;
    private boolean hasV2Types;
    private boolean getInstanceOid;
    private ArrayList<String> oidList;
    private ArrayList<String> ordOidList;
    private ArrayList<String> plcOidList;
    /**
     * One flag per token of OIDS, indexed by token position. processString reads it with the
     * column index of a response varbind, so each row's column order must match the token order.
     */
    private boolean[] isDateAndTimeArr;
    /**
     * Maps token position to OID for tokens without '*'. Ordinary OIDs are walked together, and
     * placement results are inserted between them at the positions held in placementOidListHash.
     */
    private LinkedHashMap<Integer,String> ordinaryOidListHash;
    /**
     * Maps token position to the two halves of a 'valueOid*indexOid' token. Keys ascend because
     * the map is filled in token order, and assembleVarbinds relies on that when it inserts
     * columns.
     */
    private LinkedHashMap<Integer,String[]> placementOidListHash;
    private boolean isPlacementOidPresent = false;
    
    /**
     * Reads the request in a fixed order: connection values, version flags, OIDs, then
     * credentials, because a credential can override both the version and the community taken from
     * the request. Throws a usage exception for a null request, or when no OIDs are given outside
     * ping mode.
     */
    public SNMPParams(Properties request, Map<String, Credential> creds, Properties environment, TargetID targetid) throws FetchletException 
    {
      if( request == null )
        throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
                                    "Null input");

      host = params.get("hostname").getStringValue(request, DEFAULT_HOST);
      port = params.get("PORT").getIntValue(request,DEFAULT_PORT);
      // Seconds from the request become milliseconds for the SNMP4J target, e.g. TIMEOUT=5 gives
      // 5000.
      timeout = params.get("TIMEOUT").getIntValue(request,
                                                  DEFAULT_TIMEOUT)*1000;
      community = params.get("COMMUNITY").getStringValue(request, DEFAULT_COMMUNITY); 
      delim = params.get("DELIM").getStringValue(request, DEFAULT_DELIM);
      table = params.get("TABLE").getBooleanValue(request, false);
      String versionStr = params.get("VERSION").getStringValue(request);
      // Only the exact text 'V2c' selects v2c. 'V1', null or any other value, including 'v2c' in
      // lower case, gives v1.
      if( versionStr != null && versionStr.compareTo("V2c") == 0)
      {
        version = SnmpConstants.version2c;
      }
      else
      {
        version = SnmpConstants.version1; // for V1 and null
      }

      ignoreTimeout = params.get("IGNORE_TIMEOUT_ERR_BOOL").getBooleanValue(request, true);

      maxNumrows = params.get("MAX_NUM_ROWS_FETCH").getIntValue(
            request, SnmpTableMaxNumRowsFetch.get());      
      pingMode = params.get("PINGMODE").getBooleanValue(request, false);      
      useGetNextOnly = params.get("USE_GET_NEXT_ONLY").getBooleanValue(request, false);
      disallowV1Requests = params.get("disallowV1Requests").getBooleanValue(request, false);
      hasV2Types = params.get("hasV2Types").getBooleanValue(request, false);

      // Either flag overrides VERSION and forces v2c.
      if (hasV2Types || disallowV1Requests) {
        version = SnmpConstants.version2c;
      }

      getInstanceOid = params.get("getInstanceOid").getBooleanValue(request, false);
      // We require a list of oids
      String oidsStr = params.get("OIDS").getStringValue(request);
      // A missing OIDS is allowed only in ping mode, where DEFAULT_PING_OID is used instead.
      if( oidsStr == null )  {
        if(pingMode) {
          oidsStr = DEFAULT_PING_OID;
        } else {        
          throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
          "No oids specified in query descriptor for snmp fetchlet");
        }
      }
      // tokenize_oids also fills isDateAndTimeArr. It returns null when the string yields no token
      // at all.
      this.oidList = tokenize_oids(oidsStr, delim);
      if (this.oidList == null) {
         throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
                  "Exception occurred while tokenizing the oid");
        }
      // Must follow tokenizing because it works on the OIDs with the trailing 'D' already stripped
      // and records their positions.
      splitPlacementOids(this.oidList);
      Credential credential = null;
      // Only the credential stored under 'monCreds' is used. An SNMPV3Creds credential switches to
      // v3 whatever the request said. An SNMPV1Creds credential replaces the community and picks
      // v1 or v2c by the same flag rule as above. Any other type leaves the request values alone.
      if (creds !=  null)
      {
        credential =creds.get("monCreds");
        if (credential !=  null  ) {
          credential = creds.get("monCreds");
          if (credential.getCredentialType().compareTo("SNMPV3Creds") == 0) {
            Properties credProps = credential.getProperties();
            // The SNMPV3Credential constructor takes privProtocol before privPwd, and the
            // arguments here follow that order. It throws when an auth password comes without
            // authProtocol.
            v3Cred = new SNMPV3Credential(credProps.getProperty("authUser"), credProps.getProperty("authPwd"), 
                                          credProps.getProperty("authProtocol"), credProps.getProperty("privProtocol"), 
                                          credProps.getProperty("privPwd"));
            version = SnmpConstants.version3;
          } else if (credential.getCredentialType().compareTo("SNMPV1Creds") == 0) {
            Properties credProps = credential.getProperties();
            this.community = credProps.getProperty("COMMUNITY");
            if (hasV2Types || disallowV1Requests) {
              version = SnmpConstants.version2c;
            } else {
              version = SnmpConstants.version1;
            }
          }
        } 
      }                                    
      contextName = params.get("CONTEXT_NAME").getStringValue(request);
      contextEngineId = params.get("CONTEXT_ENGINE_ID").getStringValue(request);      

    }

    /**
     * Splits the OIDs by whether they contain '*'. For OIDS 'A B*C D' the positions are A=0, B*C=1
     * and D=2, so ordinaryOidListHash gets {0:A, 2:D}, placementOidListHash gets {1:[B,C]},
     * ordOidList is [A, D] and plcOidList is [B*C]. Each list stays null when no OID of its kind
     * occurs.
     */
    private void splitPlacementOids(ArrayList<String> oidList) {
      String tempOids[] = new String[oidList.size()];
      String oids[] = oidList.toArray(tempOids);
      ordinaryOidListHash = new LinkedHashMap<Integer,String>();
      placementOidListHash = new LinkedHashMap<Integer,String[]>();
      StringTokenizer token;
      String eachOid;
      for (int i = 0; i < Array.getLength(oids);i++) {
        eachOid = oids[i];
        if (eachOid.contains("*")) {
          isPlacementOidPresent = true;
          token = new StringTokenizer(eachOid,"*");
          String oidPairs[]= new String[2];
          if (token.hasMoreTokens()) {
            // The part before '*' is the value column. The part after it is the column whose
            // values are matched against ordinary row indexes.
            oidPairs[0] = (String)token.nextElement();
            oidPairs[1] = (String)token.nextElement(); 
          }
          placementOidListHash.put(new Integer(i),oidPairs);
          if (plcOidList == null) {
            plcOidList = new ArrayList<String>();
          }
          plcOidList.add(eachOid);
        } else {
          ordinaryOidListHash.put(new Integer(i),eachOid);
          if (ordOidList == null) {
            ordOidList = new ArrayList<String>();
          } 
          ordOidList.add(eachOid);
        }
      }
    }
    private LinkedHashMap<Integer,String> getOrdinaryOidListHash() {
      return ordinaryOidListHash;
    }
    private LinkedHashMap<Integer,String[]> getPlacementOidListHash() {
      return placementOidListHash;
    }
    private boolean isPlacementOidPresentFlag() {
      return isPlacementOidPresent;
    }
    private String getHost() {
      return host;
    }
    private int getPort() {
      return port;
    }
    private int getTimeout() {
      return timeout;
    }
    private String getCommunity() {
      return community;
    }
    private SNMPV3Credential getV3Credential() {
      return v3Cred;
    }
    private String getContextName() {
      return contextName;
    }
    private String getContextEngineId() {
      return contextEngineId;
    }
    private boolean isTable() {
      return table;
    }
    private int getVersion() {
      return version;
    }
    private boolean isIgnoreTimeout() {
      return ignoreTimeout;
    }
    private int getMaxNumrows() {
      return maxNumrows;
    }
    private boolean isPingMode() {
      return pingMode;
    }
    private boolean isUseGetNextOnly() {
      return useGetNextOnly;
    }
    private boolean isDisallowV1Requests() {
      return disallowV1Requests;
    }
    private boolean isHasV2Types() {
      return hasV2Types;
    }
    private boolean isGetInstanceOid() {
      return getInstanceOid;
    }
    private ArrayList<String> getOidList() {
      return oidList;
    }
    private boolean[] getIsDateAndTimeArr() {
      return isDateAndTimeArr;
    }
    /**
     * tokenize delimited string of OIDS.  The OIDS that end in 'D' represent a date and time string type OID.
     *  So, they are to be treated as a date-timestr type i.e. the value received for this OID has to be converted
     * from the received hex form of byte array to the TZ format.
     * 
     * It also captures information relating to which OID is a dateAndTime.  This array is later used at the 
     * time of processing the response.
     * 
     * @param oidsStr
     * @param delim
     * @return
     */
    private ArrayList<String> tokenize_oids(String oidsStr, String delim) 
    {
      ArrayList<String> oidList = null;
      StringTokenizer token = new StringTokenizer(oidsStr, delim);
      // Sized by countTokens before the loop; colId advances once per token.
      isDateAndTimeArr = new boolean[token.countTokens()];
      int colId = 0;
      while (token.hasMoreTokens())
      {
        // The list is created lazily, so a string without any token returns null, which the
        // constructor turns into a usage exception.
        if( oidList == null )
          oidList = new ArrayList<String>();
        String tok = token.nextToken().trim();
        if (!tok.equals(""))
        {
          // is it a date-time type
          if (tok.endsWith("D"))
          {
            // Strip of the trailing 'D'.
            tok = tok.substring(0, tok.indexOf("D"));
            isDateAndTimeArr[colId] = true;
          }
          else
          {
            isDateAndTimeArr[colId] = false;
          }
          oidList.add(tok);
        }
        colId++;
      }

      return oidList;
    }  
        
  }
  
  /**
   * SNMPv3 user settings. The security level is derived once in the constructor from which values
   * are present, and processV3Request uses it to decide which protocols and passwords the UsmUser
   * gets.
   */
  protected static class SNMPV3Credential {
    
    String userName = null;
    String authPassword = null;
    String authProtocol = null;     
    String privPassword = null;
    String privProtocol = null;
    int securityLevel ;
        
    /**
     * Decides the level. User name 'noAuthUser' gives noAuthNoPriv whatever else is set; auth plus
     * priv passwords give authPriv; an auth password alone gives authNoPriv; no auth password
     * gives noAuthNoPriv. Both auth levels need authProtocol, or an INTERNAL_EXCEPTION is thrown,
     * and authPriv without privProtocol takes SnmpUtils.PRIV_DES_PROT. It logs through the static
     * logger, so InitializeFetchlet must have run first.
     */
    SNMPV3Credential (String userName, String authPassword, String authProtocol, 
                      String privProtocol, String privPassword) throws FetchletException {
      this.userName = userName;
      this.authPassword = authPassword;
      this.authProtocol = authProtocol;
      this.privPassword = privPassword;
      this.privProtocol = privProtocol;
      
      if (userName != null && userName.equals("noAuthUser")) {
        this.securityLevel = SecurityLevel.NOAUTH_NOPRIV;
      }else if (this.authPassword == null || this.privPassword == null) { // authPwd or privPwd missing
        if (this.authPassword != null && this.privPassword == null) {
          if (authProtocol == null) {
            logger.warn("authProtocol property value is not passed in the credential");
            throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                "SNMPV3 user configuration issue");
          } else {
            this.securityLevel = SecurityLevel.AUTH_NOPRIV;
          }
        } else {
          // Reached without an auth password even when a privacy password is present, so privacy
          // is never requested without authentication.
          this.securityLevel = SecurityLevel.NOAUTH_NOPRIV;
        } 
      }else { // have both authPwd and privPwd , check for protocols
        if (authProtocol == null) {
          logger.warn("authProtocol property value is not passed in the credential");
          throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
              "SNMPV3 user configuration issue");
        } 
        this.securityLevel = SecurityLevel.AUTH_PRIV;
        if (privProtocol == null) {
          this.privProtocol = new String(SnmpUtils.PRIV_DES_PROT); // use DES
        }
      }
    }
    public String getUserName() {
      return userName;
    }
    public void setUserName(String userName) {
      this.userName = userName;
    }
    public String getAuthPassword() {
      return authPassword;
    }
    public void setAuthPassword(String authPassword) {
      this.authPassword = authPassword;
    }
    public String getAuthProtocol() {
      return authProtocol;
    }
    public void setAuthProtocol(String authProtocol) {
      this.authProtocol = authProtocol;
    }
    public String getPrivPassword() {
      return privPassword;
    }
    public void setPrivPassword(String privPassword) {
      this.privPassword = privPassword;
    }
    public String getPrivProtocol() {
      return privProtocol;
    }
    
    public void setPrivProtocol(String privProtocol) {
      this.privProtocol = privProtocol;
    }
    
    public int getSecLevel() {
      return this.securityLevel;
    }
    
    public void setSecLevel(int securityLevel) {
      this.securityLevel = securityLevel;
    }
    
  }
  
  /**
   * Creates the shared logger, UDP transport, session and USM under the class monitor, so
   * concurrent or repeated calls from several instances set them up only once. The transport
   * starts listening before any request so that synchronous replies can be received. An
   * IOException from the transport becomes an INTERNAL_EXCEPTION, and an IllegalArgumentException
   * becomes an ALERTABLE_EXCEPTION.
   */
  public void InitializeFetchlet() throws FetchletException {
     try {
       synchronized (SNMPFetchlet.class) {
         if (logger == null) { 
           logger = LoggerFactory.getLogger(SNMPFetchlet.class); 
         }
         if ( session == null)  {

           TransportMapping transport;
           try {
             transport = new DefaultUdpTransportMapping();
             session =  new Snmp(transport);//require just one
             transport.listen();
           } catch (IOException ie) {
             logger.error("IOException occured while initializing SNMPFetchlet: " + ie.getMessage());
             throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                         ie.getMessage(),ie); 
           }

           // The USM gets a fresh local engine ID and has engine discovery turned on, so v3
           // requests can learn the remote engine on first contact. It is registered with the
           // process-wide SecurityModels instance rather than with one session.
           USM usm = new USM(SecurityProtocols.getInstance(),
               new OctetString(MPv3.createLocalEngineID()), 0);

           usm.setEngineDiscoveryEnabled(true);
           SecurityModels.getInstance().addSecurityModel(usm);
         }
       }
     } catch (IllegalArgumentException ile) {
       logger.error("Exception while initializing snmp fetchlet" + ile.getMessage());
       throw new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION,
                                   ile.getMessage(),ile); 
     }

    // Runs on every call, outside the lock; the set ignores OIDs it already holds.
    for (String curOIDStr : adminStringOIDS) {
      adminStringOIDSet.add(new OID(curOIDStr));
    }
  }


  /**
   * Blocks until no getMetric call holds the session, then closes it and clears it. wait()
   * releases the class monitor so that running calls can decrement sessionUserCount and call
   * notifyAll. An interrupt is only logged, and the wait resumes. Because session is null
   * afterwards, a later InitializeFetchlet builds a new one.
   */
  public void CloseFetchlet(REASONCODE reason) throws FetchletException {
      synchronized(SNMPFetchlet.class) {
        // wait till user count is 0
        if( session != null) {
          while(sessionUserCount > 0) {
            try {
              SNMPFetchlet.class.wait();
            } catch (InterruptedException ie) {
              logger.warn("Exception caught while calling wait(): " + ie.getMessage());
            }
          } 
          // Checked again after waiting, because the monitor was released during wait() and
          // another CloseFetchlet may already have closed the session.
          if(session != null) {
            try {
              session.close();
            } catch( IOException ie) { 
              logger.warn("IOException while closing snmp session: " + ie.getMessage());
            } 
            session = null;
          }
        }
      }

  }
 
  /**
   * Registers as a session user before anything else, so CloseFetchlet cannot close the session
   * while this call runs, and undoes that on every exit path. Returns a table result with one row
   * per instance, or a single ping row. Failures are wrapped by buildException, which attaches the
   * result.
   */
  public CollectionResult getMetric(Properties request,
                                    ArrayList<Fetchlet.ColumnDesc> columnDesc,
                                    CollectionFactory factory,
                                    FetchletContext context,
                                    TargetID targetid,
                                    Map<String, Credential> credentials) throws FetchletException {
    synchronized(SNMPFetchlet.class) {
      sessionUserCount++;
    }

    // The check comes after the increment. Once the count is above zero CloseFetchlet waits, so a
    // session seen here stays open until the finally block below releases it.
    if( session == null) {
      logger.warn("Initialize fetchlet not completed.");
      synchronized(SNMPFetchlet.class) {
        sessionUserCount--;
        if( sessionUserCount == 0 ) {
          SNMPFetchlet.class.notifyAll();
        }
      }
      throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, 
                                  "Fetchlet Initialization is not completed");
    }

    // A parse failure, such as missing OIDS, must release the user count itself, because the
    // try-finally below has not been entered yet.
    SNMPParams params;
    try {
      params = new SNMPParams(request, credentials, context.getEnvironment(), targetid);
    } catch( FetchletException e) {
      synchronized(SNMPFetchlet.class) {
        sessionUserCount--;
        if( sessionUserCount == 0 ) {
          SNMPFetchlet.class.notifyAll();
        }
      }
      throw e;
    }
    
    if(logger.isDebugEnabled()){
      logger.debug("INSIDE getMetric");
    }
    
    CollectionResult Result = factory.newTableCollectionResult();
    
    try {
      // A FetchletException is rewrapped. The finally block releases the user count on success, on
      // failure and on unchecked exceptions alike.
      processRequests(params,Result,factory);
    } catch( FetchletException e) {
      throw buildException(Result, factory, params, e);
    }
    finally {
      synchronized(SNMPFetchlet.class) {
        sessionUserCount--;
        if( sessionUserCount == 0 ) {
          SNMPFetchlet.class.notifyAll();
        }
      }
    }
    return Result;
  }

  /**
   * Build the FetchletException based on  whether the target is not responding
   * and IgnoreTimeout is enabled.
   * @param e 
   * @return
   */
  private FetchletException buildException(CollectionResult result,
                                           CollectionFactory factory,
         SNMPParams params,
         FetchletException e) {
   // In ping mode a timeout yields a fresh result with a single 0 row in place of whatever was
   // collected; processRequests writes 1 on success. Only the local reference changes, and the
   // exception built below carries the new result.
   if (params.isPingMode() &&
       e.getMessage() != null &&
       e.getMessage().
       equals(TIMEOUT_ERR_MSG)) {
     result = factory.newTableCollectionResult();
     CollectionRow r = factory.newCollectionRow();

     r.addCollectionRowColumn(new CollectionNumericValue(0));
     result.addCollectionRow(r);

   }

   // With IGNORE_TIMEOUT_ERR_BOOL, true by default, a timeout gets the '<<<METRIC SKIP>>>' prefix.
   // Every other failure, including a timeout with the flag off, becomes 'processRequest failure'.
   // Both keep e as the cause and carry the result.
   if (params.isIgnoreTimeout() &&
                e.getMessage() != null &&
                e.getMessage().equals(TIMEOUT_ERR_MSG)) {
     return new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION,
                                   "<<<METRIC SKIP>>>"
                                   + TIMEOUT_ERR_MSG, e, result);
   }
   else {
     return new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION,
                                   "processRequest failure", e, result);

   }

  }
  /**
   * Process the SNMP request along with its response according to requested snmp
   * version
   * @param params - snmp request params
   * @param result designates the result of the SNMP response
   * @param factory designates the collection factory
   * @throws FetchletException
   */
  private void processRequests(SNMPParams params, CollectionResult result,
      CollectionFactory factory) throws FetchletException {
    logger.debug("INSIDE processRequests");
    LinkedHashMap<OID,Vector<VariableBinding>> resultVarbs = new LinkedHashMap<OID,Vector<VariableBinding>>();
    logger.info("Query descriptor properties: " +
                 "\n" + "host - " + params.getHost() + "\n" + "port - " + params.getPort() + "\n" + "version - " + params.getVersion() +
                 "\n" + "oids -  " + params.getOidList() + "\n" + "isTable -   " + params.isTable() + 
                 "\n" + "getInstanceOid - " + params.isGetInstanceOid() + "\n" + 
                 "hasV2Types & disallowV1Requests are : " +params.isHasV2Types() +", "+ params.isDisallowV1Requests());
    // Version 3 is set in SNMPParams only together with a v3 credential, so the v3 path always has
    // one.
    int version = params.getVersion();
    if (version == SnmpConstants.version3) {
      resultVarbs = processV3Request(params);
    } else {
      resultVarbs = processV1V2Request(params);
    }

    // Ping mode returns one row holding 1 as soon as any response arrived, without looking at the
    // varbinds. A timeout never gets here; it throws, and buildException writes the 0 row.
    if( params.isPingMode() ) {
      CollectionRow r = factory.newCollectionRow();
      r.addCollectionRowColumn(new CollectionNumericValue(1));
      result.addCollectionRow(r);
      return;
    }
    logger.info("Result varbind Length - " + resultVarbs.size() );
    //Process response varbinds
    for (Map.Entry<OID,Vector<VariableBinding>> resultEntry : 
                                                resultVarbs.entrySet()) {
      CollectionRow r = factory.newCollectionRow();
      // If the instance oid should appear as part of the table
      // then set it.
      if(params.isGetInstanceOid()) {
        String instOid =  resultEntry.getKey().toString();
        logger.debug("instOid:" + instOid);
        r.addCollectionRowColumn(new CollectionStringValue(instOid));
      }
      Vector<VariableBinding> vbl = resultEntry.getValue();

      // idx counts columns without the optional instance OID column, so it matches the token
      // position used by isDateAndTimeArr. Null entries are cells with no value at this index in a
      // sparse table, or placement columns with no matching row.
      for (int idx = 0; idx < vbl.size(); idx++) {
        VariableBinding varb = vbl.get(idx);
        // For get varbind we store a null in the
        // corresponding column pos.
        if (varb == null) {
          r.addCollectionRowColumn(null);
        } else {
          Variable spValue = varb.getVariable();
          if (spValue == null) { // If varable is null then add null to the row column and continue
            r.addCollectionRowColumn(null);
          }
          else { // If varable is not null then process
            setValueInColRow(r, varb, idx, params);
          }
        }
      }

      result.addCollectionRow(r); //add row to result
    }
  }
  
  /**
   *  prepare and send request to snmp target for v1/v2c, creating the target and pdu
   *  and invoking the matching type of request method
   * 
   * @param params
   * @return LinkedHashMap<OID,Vector<VariableBinding>> resultVarbs containing result varbinds
   * @throws FetchletException 
   */
  private LinkedHashMap<OID,Vector<VariableBinding>> processV1V2Request( SNMPParams params) throws FetchletException {
    
    int version = params.getVersion();
    Address targetAddress = null;
    // Address string in the form GenericAddress.parse expects, e.g. host h and port 161 give
    // 'udp:h/161'.
    String addressStr = "udp:" + params.getHost() + "/" + params.getPort();
    targetAddress = GenericAddress.parse(addressStr);
    // Message processing models are added to the shared session's dispatcher before every send, the
    // v3 model only when none is registered, so it can encode and decode the version set on the target.
    session.getMessageDispatcher().addMessageProcessingModel(new MPv1());
    session.getMessageDispatcher().addMessageProcessingModel(new MPv2c());
    if (session.getMessageDispatcher().getMessageProcessingModel(MPv3.ID) == null) {
      session.getMessageDispatcher().addMessageProcessingModel(new MPv3());
    }
    CommunityTarget target = new CommunityTarget();
    target.setCommunity(new OctetString(params.getCommunity()));
    target.setAddress(targetAddress);
    target.setTimeout(params.getTimeout());
    target.setVersion(version);
    PDU pdu = new PDU();
    LinkedHashMap<OID,Vector<VariableBinding>> resultVarbs;
 
    // Table requests on v2c use get-bulk unless USE_GET_NEXT_ONLY is set. v1 always walks with
    // get-next, since get-bulk is not part of SNMPv1. Non-table requests send a single GET.
    if (params.isTable()) {
      if (version == SnmpConstants.version2c) {
        if (params.isUseGetNextOnly()) {
          resultVarbs = getAllInstances(session, pdu, target, params); // use get_next for v2c
        } else {
          resultVarbs = getAllInstancesUsingGetBulk(session, pdu, target, params); // use get_bulk for v2c
        }
      } else {
        resultVarbs = getAllInstances(session, pdu, target, params); // use get_next for v1
      }
    } else {
      resultVarbs = getScalarObjects(session, pdu, target, params);
    } 

    return resultVarbs;

  }

  /**
   * Send and process V3 Request 
   * @param params
   * @return LinkedHashMap<OID,Vector<VariableBinding>> resultVarbs containing result varbinds 
   * @throws FetchletException
   */
  private LinkedHashMap<OID,Vector<VariableBinding>> processV3Request( SNMPParams params) throws FetchletException {

    SNMPV3Credential v3Cred = null;
    v3Cred = params.getV3Credential();   

    // A v3 credential without authUser is rejected before anything is sent.
    if( v3Cred.getUserName() == null) {
      logger.warn("authUser property value is not passed in the credential");
      throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                  "SNMPV3 user configuration issue");  
    }
    try {
      Address targetAddress = null;
      
      String addressStr = "udp:"
                          + params.getHost() + "/" + params.getPort();

      targetAddress = GenericAddress.parse(addressStr);
      ScopedPDU pdu = new ScopedPDU();
      UserTarget target = new UserTarget();
      target.setAddress(targetAddress);
      target.setTimeout(params.getTimeout());
      target.setVersion(params.getVersion());
  
      // The UsmUser built below must match this level: authPriv needs both protocols and
      // passwords, authNoPriv only the auth pair, and noAuthNoPriv none.
      target.setSecurityLevel(v3Cred.getSecLevel()); 
      target.setSecurityName(new OctetString(v3Cred.getUserName()));
  
      // Add the user to the table
      logger.info("v3Cred info: userName     - " + v3Cred.getUserName() + 
                  "authProtocol - " + v3Cred.getAuthProtocol() +
                  "secLevel     - " + v3Cred.getSecLevel()
                  + "privProtocol   - " + v3Cred.getPrivProtocol());
      UsmUser user = null;
      OID authProtocol = null;
      OID privProtocol = null;
      int securityLevel = v3Cred.getSecLevel();
      if (securityLevel == SecurityLevel.AUTH_PRIV) {
        SnmpUtils snmpUtils = new SnmpUtils();
        // SnmpUtils maps the credential's protocol text to the protocol OID that UsmUser takes.
        authProtocol = snmpUtils.mapAuthProtocol(v3Cred.getAuthProtocol());
        privProtocol = snmpUtils.mapPrivProtocol(v3Cred.getPrivProtocol());
        user = new UsmUser(new OctetString(v3Cred.getUserName()), authProtocol, new OctetString(v3Cred.getAuthPassword()),
            privProtocol, new OctetString(v3Cred.getPrivPassword()));
      } else if (securityLevel == SecurityLevel.AUTH_NOPRIV) {
          SnmpUtils snmpUtils = new SnmpUtils();
          authProtocol = snmpUtils.mapAuthProtocol(v3Cred.getAuthProtocol());
          user = new UsmUser(new OctetString(v3Cred.getUserName()), authProtocol, new OctetString(v3Cred.getAuthPassword()),
             null, null);
      } else {
        user = new UsmUser(new OctetString(v3Cred.getUserName()), null, null, null, null);
      }
  
      // Registered in the shared session's USM before each send, under the same name that
      // setSecurityName put on the target.
      session.getUSM().addUser(new OctetString(v3Cred.getUserName()), user);
  
      if( params.getContextName() != null ) {
        pdu.setContextName(new OctetString(params.getContextName()));
      }
      if( params.getContextEngineId() != null ) {
        // CONTEXT_ENGINE_ID arrives as a hex string and is decoded into raw octets, while
        // CONTEXT_NAME is used as text. Either is left unset when absent.
        pdu.setContextEngineID(new OctetString(
              OctetString.fromHexString(params.getContextEngineId())));
      }      
      LinkedHashMap<OID,Vector<VariableBinding>> resultVarbs = sendV3Request(session, pdu, target, params);
      return resultVarbs;
  
    } catch (FetchletException e) {     
      logger.warn("Exception in processV3Request" + e.getMessage());
      if(e.getMessage() != null && e.getMessage().equals(TIMEOUT_ERR_MSG)) {
        throw e;
      } else {
        logger.warn("Exception occured while communicating to the snmp target" , e);
        FetchletException e1 =convertV3Exception(e);
        throw e1;
      }
    }
  }
  
    /**
     * Construct key from target host and port
     * @param params
     * @return
     * @throws FetchletException 
     */
    private static String constructKeyForSnmpTarget (SNMPParams params) throws FetchletException {
      // E.g. host h and port 161 give 'h#161'.
      String key = params.getHost()+"#"+String.valueOf(params.getPort());
      return key;
      
    }
    /**
     * Same dispatch as the v1/v2c path, except that every v3 table request may use get-bulk.
     */
    private LinkedHashMap<OID,Vector<VariableBinding>> sendV3Request (Snmp session,ScopedPDU pdu, Target target, SNMPParams params) throws FetchletException {
      LinkedHashMap<OID,Vector<VariableBinding>> resultVarbs;
      if (params.isTable()) {
        if (params.isUseGetNextOnly()) {
          resultVarbs = getAllInstances(session, pdu, target, params); // use get_next
        } else {
          resultVarbs = getAllInstancesUsingGetBulk(session, pdu, target, params); // use get_bulk
        }
      } else {
        resultVarbs = getScalarObjects(session, pdu, target, params);
      }
      return resultVarbs;
    }
  /**
   * This  method gives the result vector containing varbinds for all the instances of a specified oid
   * for TABULAR OID values, using get-next requests
   * 
   * @param session
   * @param pdu
   * @param target
   * @param params
   * @return LinkedHashMap<OID,Vector<VariableBinding>> resultVarbs
   * @throws FetchletException
   */
  private LinkedHashMap<OID,Vector<VariableBinding>> getAllInstances(Snmp session, PDU pdu, Target target,
      SNMPParams params) throws FetchletException {

    // Without placement OIDs, the whole oidList is walked as one table.
    if (!params.isPlacementOidPresentFlag()) {
      String oids[] = params.oidList.toArray(new String[params.oidList.size()]);
      LinkedHashMap<OID,Vector<VariableBinding>> finalResultVarbs = getAllInstancesForOids(session,pdu,target,params,oids);
      return finalResultVarbs;
    }
    // Ordinary OIDs are walked first and fix the row set. Each placement pair is then walked as
    // its own two-column table on a fresh PDU, and assembleVarbinds merges it in by index.
    String ordinaryOids[] = params.ordOidList.toArray(new String[params.ordOidList.size()]);
    ScopedPDU scopedTemplate = (pdu instanceof ScopedPDU) ? new ScopedPDU((ScopedPDU)pdu) : null;
    LinkedHashMap<OID,Vector<VariableBinding>> resultVarbsForOrdOid =  getAllInstancesForOids(session, pdu, target,
                                                                                              params,ordinaryOids);
    Vector<LinkedHashMap<OID,Vector<VariableBinding>>> allResultVarbsFoPlcOidVect = new Vector<LinkedHashMap<OID,Vector<VariableBinding>>>();
    for( Map.Entry<Integer,String[]> placeOids :params.getPlacementOidListHash().entrySet()) {
      pdu = (scopedTemplate != null) ? new ScopedPDU(scopedTemplate) : new PDU();
      LinkedHashMap<OID,Vector<VariableBinding>> resultVarbListArrForPlacedOid = getAllInstancesForOids(session, pdu, target,
                                                                                                           params,placeOids.getValue());
      allResultVarbsFoPlcOidVect.add(resultVarbListArrForPlacedOid);
    }
    LinkedHashMap<OID,Vector<VariableBinding>> finalResultVarbs =  assembleVarbinds(ordinaryOids,resultVarbsForOrdOid,allResultVarbsFoPlcOidVect,params);
    return finalResultVarbs;
  }
  
  /**
   * A placement oid is given as a pair "valueOid*indexOid" and is used for a sparse table column.
   * For each placement oid the rows are matched against the rows of the ordinary oids: a row matches
   * when the value of its second varbind equals the instance index of the ordinary row, and the first
   * varbind is then taken as the column value; rows without a match get null.
   * 
   * At the end the matched values are inserted at the original column position of each placement oid
   * into the rows of resultVarbListArrForOrdOid, which is returned.
   * 
   * @param ordinaryOids
   * @param resultVarbListArrForOrdOid
   * @param allResultVarbListArrForPlcOidVect
   * @param params
   * @return
   */
  private LinkedHashMap<OID,Vector<VariableBinding>> assembleVarbinds(String[] ordinaryOids,LinkedHashMap<OID,Vector<VariableBinding>> resultVarbListArrForOrdOid, 
                                      Vector<LinkedHashMap<OID,Vector<VariableBinding>>> allResultVarbListArrForPlcOidVect, SNMPParams params) {
    
    int i,x;
    //used by the assembleVarbindsLogic
    Vector<VariableBinding[]> allMatchingResultVarbListArrForPlcOidVect = new Vector<VariableBinding[]>();
    logger.info("allResultVarbListArrForPlcOidVect size is " + allResultVarbListArrForPlcOidVect.size());
    VariableBinding[] matchingPlaceOidResultArr;
    
    // First pass: for each placement result, build an array aligned with the ordinary rows, one
    // slot per row in iteration order.
    for (LinkedHashMap<OID,Vector<VariableBinding>> placeOidResultArr : allResultVarbListArrForPlcOidVect){
      matchingPlaceOidResultArr = new VariableBinding[resultVarbListArrForOrdOid.size()];
      i = 0;
      for (Map.Entry<OID,Vector<VariableBinding>> varbListEntry: resultVarbListArrForOrdOid.entrySet()) {
        boolean found = false;
        OID varbIndex = varbListEntry.getKey();
        for (Map.Entry<OID,Vector<VariableBinding>> placeVarbListEntry: placeOidResultArr.entrySet()) {
          Vector<VariableBinding> placeVarbList = placeVarbListEntry.getValue();
          VariableBinding placeVarb = placeVarbList.get(1);
          // Compares text forms: the ordinary row index, e.g. '3' or '1.4', must equal the string
          // value of the placement row's second column. Only the first match is used.
          if (placeVarb != null && varbIndex.toString().equals(placeVarb.getVariable().toString())) {
            found = true;
            Array.set(matchingPlaceOidResultArr,i,placeVarbList.get(0));
            break;
          }
        }
        if (!found) {
          Array.set(matchingPlaceOidResultArr,i,null);
        }
        i++;
      }
      allMatchingResultVarbListArrForPlcOidVect.add(matchingPlaceOidResultArr);
    }
    LinkedHashMap<Integer,String[]> placementOidListHash = params.getPlacementOidListHash();
    int count = 0;
    int index;
    // Second pass. Keys ascend, so inserting at each original position, lowest first, shifts later
    // columns into place; with OIDS 'A B*C D', the row [A, D] becomes [A, B, D] after inserting at
    // position 1.
    for (Integer indexObject: placementOidListHash.keySet()) {
      index = indexObject;
      // count pairs each key with the result at the same place, because both come from iterating
      // the same LinkedHashMap in order.
      matchingPlaceOidResultArr = allMatchingResultVarbListArrForPlcOidVect.get(count++);
      logger.info("index is " + index);
      x = 0;
      for (Vector<VariableBinding> varbList: resultVarbListArrForOrdOid.values()) {
        varbList.insertElementAt(matchingPlaceOidResultArr[x++],index);
      }
    }

    return resultVarbListArrForOrdOid;
  }

  /**
   * Walks the given columns with get-next. Each request asks for the object after base+index in
   * every column; getLeastConceptualRow keeps only the columns at the smallest returned index, and
   * that index starts the next request. Rows are stored under their index, so a sparse table
   * yields null cells. The walk stops when no column is left inside its base OID, at maxNumrows,
   * or on an error status; it throws on a timeout or transport failure.
   */
  private LinkedHashMap<OID,Vector<VariableBinding>> getAllInstancesForOids(Snmp session, PDU pdu, Target target,
      SNMPParams params, String oids[]) throws FetchletException {

    PDU responsePDU;
    LinkedHashMap<OID,Vector<VariableBinding>> resultVarbs = new LinkedHashMap<OID,Vector<VariableBinding>>();

    // Base OIDs stay the same for the whole walk; each request is derived from them by appending
    // the last index.
    Vector<VariableBinding> baseVarBindList = new Vector<VariableBinding>();
    for (String oid : oids) {
      baseVarBindList.add(new VariableBinding(new OID(oid)));
    }
    
    int errorStatus = 0; 
    int errorIndex = 0;
    Vector<VariableBinding> requestVarBindList = (Vector<VariableBinding>) baseVarBindList.clone();
    
    responsePDU = null;
    while (true) {
      ResponseEvent response = null;
      boolean completed = false;
      try {
        // The PDU is cleared after each round, so it holds only the current request varbinds.
        pdu.addAll(requestVarBindList);
        
        // Synchronous: it returns once a response arrives or the target's timeout and retries are
        // used up, in which case the response is null.
        response = session.getNext(pdu, target); //send synchronous
        responsePDU = (PDU)response.getResponse();
        if( responsePDU != null) {
          completed = true;
        }
        
      } catch(IllegalArgumentException ile) {
        throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                    ile.getMessage(), ile);
      } catch (IOException ie) {
        logger.error("IOException occured while getting next SNMP PDU: " + ie.getMessage());
        throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                ie.getMessage(), ie);
      } catch (NullPointerException ne) {
        logger.error("NullPointerException thrown from SNMP4J stack," 
                     + "possibly we have an unknown hostname or target address: " 
                     + target.getAddress());
        throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                     "NullPointerException thrown from SNMP4J stack,"
                                     + "possibly we have an unknown hostname or target address: "
                                     + target.getAddress(), ne);
      }
      
      // A null response means the timeout expired. Throwing the fixed TIMEOUT_ERR_MSG lets
      // buildException and processV3Request recognise it.
      if (!completed) {
        logger.warn("SNMP Request timed out. Check reachability of agent");
        logger.warn("Request: " + pdu.toString());
        throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                    TIMEOUT_ERR_MSG);
      }
      Vector<VariableBinding> resultVarBindList = (Vector<VariableBinding>) responsePDU.getVariableBindings();
      logger.info("resultVarBindList: " + resultVarBindList);

      errorStatus = responsePDU.getErrorStatus();
      errorIndex = responsePDU.getErrorIndex();

      // For v3, a non-zero status on a response PDU throws. Otherwise the walk ends quietly with
      // the rows collected so far, which is how an error returned by a v1 agent at the end of a
      // table stops it.
      if (errorStatus != snmpRspNoError || errorIndex != snmpRspNoError) {
        if (params.getVersion() == SnmpConstants.version3
        		&& responsePDU.isResponsePdu()) {
        	logger.info("Report VarBindlist is " + responsePDU.getVariableBindings());
        	throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                    "Exception - errorStatus: " 
                      + responsePDU.getErrorStatusText()
                      + " and errorIndex: "+ errorIndex +
                      "Report VarBindlist :"+responsePDU.getVariableBindings() );
        }
      	logger.warn("break the loop as errorStatus of the response  not set to no error : errorStatus, errorIndex are : "
      			+ errorStatus + ", " + errorIndex);
      	return resultVarbs;
      }
      if (responsePDU.getType() == PDU.REPORT) {
        checkForErrorResponseAndThrowException(pdu,responsePDU);
        throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                    "Report VarBindlist :" + responsePDU.getVariableBindings());
      }
      // Picks the row with the smallest index among the returned columns and nulls the rest.
      Map.Entry<OID,Vector<VariableBinding>> entry = getLeastConceptualRow(resultVarBindList,baseVarBindList);
      // No column of the table is left in the response
      if( entry == null ) {
        logger.warn("break the loop");
        break;
      }
      resultVarbs.put(entry.getKey(), entry.getValue());
      // Equality test: with MAX_NUM_ROWS_FETCH at 0 or below, the size never matches, so only the
      // end of the table stops the walk.
      if(resultVarbs.size() == params.getMaxNumrows()) {
        logger.info("breaking the loop as fetchlet has collected the maximum number for rows specified " + params.getMaxNumrows()); 
        break;
      }
      pdu.clear();
      // The next request starts from the index just stored, e.g. base 1.2.3 and index 7 give
      // 1.2.3.7. Columns that were ahead are asked again from the same point and return the same
      // value.
      requestVarBindList = applyIndexToVarBindList(baseVarBindList, entry.getKey());
      // The response is still checked after the row was stored: any exception varbind or USM
      // report OID in it ends the walk with an exception.
      checkForErrorResponseAndThrowException(pdu,responsePDU);
    }//end of while
  return resultVarbs;
  }

  /**
   * Returns new varbinds, one per base column, each OID being the base with the index appended,
   * e.g. base 1.2.3 and index 2.5 give 1.2.3.2.5. Base OIDs are cloned before appending, so
   * baseVarBindList stays unchanged.
   */
  private static Vector<VariableBinding> applyIndexToVarBindList(Vector<VariableBinding> baseVarBindList, OID index) throws FetchletException {
    Vector<VariableBinding> vbl = new Vector<VariableBinding>();
    for(VariableBinding curVbl : baseVarBindList) {
      VariableBinding newVbl = new VariableBinding( (OID)curVbl.getOid().clone() );
      OID curOID = newVbl.getOid();
      newVbl.setOid(curOID.append(index.toString()));
      vbl.add(newVbl);
    }
    return vbl;
  }
  
  /**
   * From a get-next response aligned with the base columns, finds the smallest index among columns
   * still inside their base OID, and returns it with a row where every other column is null.
   * Example: columns A and B return A.5 and B.3. A sets the index to 5, then B's 3 is smaller, so
   * A is nulled, giving index 3 and row [null, B.3]. Equal indexes stay side by side. Returns null
   * when every column is an exception or has left its base.
   */
  private static Map.Entry<OID, Vector<VariableBinding>> getLeastConceptualRow(Vector<VariableBinding> result,
                                                              Vector<VariableBinding> base) {
    OID currentIndex = null;
    // Starts as a copy of the response; cells that don't belong to the chosen row are nulled.
    Vector<VariableBinding> row = new Vector<VariableBinding>(result);
    for (int i=0; i<base.size(); i++) {
      VariableBinding resultVarb = result.get(i);
      if (resultVarb.isException()) {
        row.set(i, null);
      } else {
        OID resultOid = resultVarb.getOid();
        OID baseOid = base.get(i).getOid();

        // A response OID whose prefix differs from the base has walked past the end of this
        // column.
        OID resultBase = getSubOID(resultOid, 0, baseOid.size());
        if (!resultBase.equals(baseOid)) {
          row.set(i, null);
        } else {
          OID resultIndex = getSubOID(resultOid, baseOid.size(),
                                      resultOid.size());
          // cmp starts negative, so the first in-range column always sets currentIndex.
          int cmp = -1;
          if (currentIndex != null) {
            // OID.compareTo orders sub-identifier by sub-identifier, the same order in which
            // get-next returns instances.
            cmp = resultIndex.compareTo(currentIndex);
          }
          
          if (cmp > 0) {
            // resultIndex is bigger than current
            row.set(i, null);
          }
          else if (0 > cmp) {
            // resultIndex is smaller than current
            currentIndex = resultIndex;
            // Count back and null out previous elements.
            for (int j=0; j<i; j++) {
              row.set(j, null);
            }
          }
        }
      }
    }
    if (currentIndex == null) {
      return null;
    }
    return new AbstractMap.SimpleEntry<OID,Vector<VariableBinding>>(currentIndex, row);
  }
  
  /**
   * Copies elements from startPos up to but not including endPos into a new OID, e.g. 1.2.3.4.5
   * with 0 and 3 gives 1.2.3, and with 3 and 5 gives 4.5.
   */
  private static OID getSubOID(OID oid, int startPos, int endPos) {
    int[] elements = oid.getValue();
    int[] subelements = Arrays.copyOfRange(elements, startPos, endPos);
    return new OID(subelements);
  }
  /** 
   * This  method gives the result vector containing varbinds for all the instances of a specified oid
   * for TABULAR OID values, using get-bulk requests for the ordinary oids
   * 
   * @param session
   * @param pdu
   * @param target
   * @return LinkedHashMap<OID,Vector<VariableBinding>> resultVarbs
   * @throws FetchletException
   */
  private LinkedHashMap<OID,Vector<VariableBinding>> getAllInstancesUsingGetBulk(Snmp session, PDU pdu, Target target,
      SNMPParams params) throws FetchletException {

    // Without placement OIDs, the whole oidList is walked as one table with get-bulk.
    if (!params.isPlacementOidPresentFlag()) {
      String oids[] = params.oidList.toArray(new String[params.oidList.size()]);
      LinkedHashMap<OID,Vector<VariableBinding>> finalResultVarbs = getAllInstancesForOidsUsingGetBulk(session,pdu,target,params,oids);
      return finalResultVarbs;
    }
    String ordinaryOids[] = params.ordOidList.toArray(new String[params.ordOidList.size()]);
    LinkedHashMap<OID,Vector<VariableBinding>> resultVarbsForOrdOid =  getAllInstancesForOidsUsingGetBulk(session, pdu, target,
                                                                                              params,ordinaryOids);
    Vector<LinkedHashMap<OID,Vector<VariableBinding>>> allResultVarbListArrForPlcOidVect = new Vector<LinkedHashMap<OID,Vector<VariableBinding>>>();
    // Placement pairs are walked with get-next on the same PDU, cleared first, rather than with
    // get-bulk.
    for (String[] placeOids :params.getPlacementOidListHash().values()) {
      pdu.clear();
      LinkedHashMap<OID,Vector<VariableBinding>> resultVarbListArrForPlacedOid = getAllInstancesForOids(session, pdu, target,
                                                                                                           params,placeOids);
      allResultVarbListArrForPlcOidVect.add(resultVarbListArrForPlacedOid);
    }
    LinkedHashMap<OID,Vector<VariableBinding>> finalResultVarbs =  assembleVarbinds(ordinaryOids,resultVarbsForOrdOid,allResultVarbListArrForPlcOidVect,params);
    return finalResultVarbs;
  }

  /**
   * method used to return the result vector containing varbinds for a single instance of specified oid
   * for NON-TABLULAR oid values
   * 
   * @param session
   * @param pdu
   * @param target
   * @return LinkedHashMap<OID,Vector<VariableBinding>> resultVarbs 
   * @throws FetchletException 
   */
  private LinkedHashMap<OID,Vector<VariableBinding>> getScalarObjects(Snmp session, PDU pdu, Target target, 
                                                    SNMPParams params) throws FetchletException {
    LinkedHashMap<OID,Vector<VariableBinding>> resultVarbs = new LinkedHashMap<OID,Vector<VariableBinding>>();
    String[] oids = params.oidList.toArray(new String[0]);
    Vector<VariableBinding> reqVarBindList = new Vector<VariableBinding>();
    ResponseEvent response = null;    
    PDU responsePDU = null;
    boolean completed = false;

    try {
      for (String oid : oids) {
        reqVarBindList.add(new VariableBinding(new OID(oid)));
      }
      // All OIDs go into one GET, so the response has one varbind per OID in request order.
      pdu.addAll(reqVarBindList);
      response = session.get(pdu, target);

      responsePDU = (PDU)response.getResponse();
      if( responsePDU != null) {
        completed = true;
      }
    } catch(IllegalArgumentException ile) {
      throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                  ile.getMessage(), ile);
    } catch (IOException ie) {
      logger.error("IOException occured while getting  SNMP PDU: " + ie.getMessage());
      throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                   ie.getMessage(), ie);
    } catch (NullPointerException ne) {
      logger.error("NullPointerException thrown from SNMP4J stack," 
                                   + "possibly we have an unknown hostname or target address: " 
                                   + target.getAddress());
      throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                   "NullPointerException thrown from SNMP4J stack,"
                                   + "possibly we have an unknown hostname or target address: "
                                   + target.getAddress(), ne);
    }

    if (!completed) {
      logger.warn("SNMP Request timed out. Check reachability of agent");
      if( responsePDU != null)
        logger.warn("Request: " + responsePDU.toString());
      throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                   TIMEOUT_ERR_MSG);
    }  
    int errorStatus = responsePDU.getErrorStatus();
    int errorIndex = responsePDU.getErrorIndex();
    logger.info("errorStatus, errorIndex : " + errorStatus + "," + errorIndex);
    // Any error status fails the whole request; unlike a table walk, there are no earlier rows to
    // keep.
    if (errorStatus != 0) { // throw exception
      throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                  "Exception - errorStatus: " 
                                  + responsePDU.getErrorStatusText()
                                  + " and errorIndex " + errorIndex);
    }
    // Also throws when any value is an exception such as noSuchObject or noSuchInstance, or when a
    // USM report OID comes back.
    checkForErrorResponseAndThrowException(pdu,responsePDU);
    Vector<VariableBinding> resultVarbList = (Vector<VariableBinding>) responsePDU.getVariableBindings();
    // Stored under OID 0 so that processRequests treats all the scalars as one row.
    resultVarbs.put(new OID("0"), resultVarbList);
    return resultVarbs;
  }

  /**
   * Walks the columns with get-bulk. Each request asks for up to maxRepeat successors of every
   * column, addGetBulkResults cuts the interleaved answer into rows, and the last index it
   * completed starts the next request. Any error status, exception varbind or report OID throws
   * here, unlike the get-next walk, which keeps its rows on a v1/v2c error status.
   */
  private LinkedHashMap<OID,Vector<VariableBinding>> getAllInstancesForOidsUsingGetBulk(Snmp session, PDU pdu, Target target,
      SNMPParams params, String oids[]) throws FetchletException {
    int maxRepeat = 5; // max-repetitions and retries of each get-bulk request
    PDU responsePDU;
    LinkedHashMap<OID,Vector<VariableBinding>> resultVarbs = new LinkedHashMap<OID,Vector<VariableBinding>>();

    Vector<VariableBinding> baseVarBindList = new Vector<VariableBinding>();
    for (String oid : oids) {
      baseVarBindList.add(new VariableBinding(new OID(oid)));
    }
    int errorStatus = 0; 
    int errorIndex = 0;
    Vector<VariableBinding> requestVarBindList = (Vector<VariableBinding>) baseVarBindList.clone();

    while (true) { //Vector contains until error occurs or fetches all the rows
 
      ResponseEvent response =null;
      responsePDU = null;
      boolean completed = false;

      try {
        // Target retries are set to the same value as max-repetitions on every round.
        target.setRetries(maxRepeat);
 
        pdu.addAll(requestVarBindList);
        
        pdu.setType(PDU.GETBULK);
        pdu.setNonRepeaters(0);

        // With nonRepeaters 0 every column repeats, so a response holds at most columns times 5
        // varbinds, laid out one repetition after another, e.g. 3 columns give up to 15.
        pdu.setMaxRepetitions(maxRepeat);
        response = session.send(pdu, target); //send synchronous

        
        responsePDU = (PDU)response.getResponse();
        if( responsePDU != null) {
          completed = true;
        }
      } catch(IllegalArgumentException ile) {
        throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                    ile.getMessage(), ile);
      } catch (IOException ie) {
        logger.error("IOException occured while getting bulk SNMP PDU: " + ie.getMessage(), ie);
        throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                ie.getMessage(), ie);
      } catch (NullPointerException ne) {
        logger.error("NullPointerException thrown from SNMP4J stack," 
                     + "possibly we have an unknown hostname or target address: " 
                     + target.getAddress()  );
        throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                     "NullPointerException thrown from SNMP4J stack,"
                                     + "possibly we have an unknown hostname or target address: "
                                     + target.getAddress(), ne);
      }
      
      if (!completed) {
        logger.warn("SNMP Get-bulk request timed out. Check reachability of agent");
        if( responsePDU != null)
          logger.warn("Request: " + responsePDU.toString());
        throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                    TIMEOUT_ERR_MSG);
      }
      Vector<VariableBinding> resultVarBindList = (Vector<VariableBinding>) responsePDU.getVariableBindings();
      logger.info("resultVarBindList: " + resultVarBindList);

      errorStatus = responsePDU.getErrorStatus();
      errorIndex = responsePDU.getErrorIndex();

      // Any non-zero error status throws; for v3 response PDUs the message also lists the
      // varbinds.
      if (errorStatus != snmpRspNoError) {
        if ((params.getVersion() == SnmpConstants.version3)
             && responsePDU.isResponsePdu()) {
          logger.info("Report VarBindlist is " + responsePDU.getVariableBindings());
          throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                      "Exception - errorStatus: " 
                                      + responsePDU.getErrorStatusText()
                                      + " and errorIndex: "+ errorIndex 
                                      + "Report VarBindlist :"+responsePDU.getVariableBindings() );
        } else {
          throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                      "Exception - errorStatus: " 
                                      + responsePDU.getErrorStatusText()
                                      + " and errorIndex " + errorIndex);
        }        
      }
      checkForErrorResponseAndThrowException(pdu,responsePDU);
      // addGetBulkResults returns null when the table is used up or maxNumrows is reached, which
      // ends the walk; otherwise it returns the index to continue after.
      OID finalIndex = addGetBulkResults(resultVarbs, resultVarBindList, baseVarBindList, params);
      if( finalIndex == null )
      {
        return resultVarbs;
      }
      pdu.clear();
      requestVarBindList = applyIndexToVarBindList(baseVarBindList, finalIndex);
    }//end of while
  }

  /**
   * Cuts a get-bulk response, laid out as repetition 0 of every column, then repetition 1 and so
   * on, into rows. colIndex[i] is the position of column i's next unused varbind. The smallest
   * index across columns forms a row; columns used in it advance by numCols, and columns that were
   * ahead stay put for a later row. Returns the last stored index when a column runs out of
   * varbinds, or null when no column is left in range or maxNumrows is reached.
   */
  private OID addGetBulkResults(LinkedHashMap<OID,Vector<VariableBinding>> resultVarbs,
      Vector<VariableBinding> resultVarBindList, Vector<VariableBinding> baseVarBindList, SNMPParams params) {

    int numCols = baseVarBindList.size();
    int colIndex[] = new int[numCols];
    for (int i=0; i<numCols; i++) {
      colIndex[i] = i;
    }

    while (true) { // Loop will break when all the values are processed.
      OID currentIndex = null; 
      Vector<VariableBinding> row = new Vector<VariableBinding>();
      for (int i=0; i<numCols; i++) {
        // Example with 2 columns: col0 has indexes 1,2,3 at positions 0,2,4 and col1 has 1,3,5 at
        // positions 1,3,5. Row 1 takes positions 0 and 1. Row 2 takes position 2, with col1 null
        // since 3 > 2, so col1 stays at 3. Row 3 takes positions 4 and 3. colIndex is then {6,5},
        // and 6 reaches the size, so index 3 is returned.
        VariableBinding varb = resultVarBindList.get(colIndex[i]);
        // Exception columns and columns past their base don't advance, so they stay null in this
        // and every later row of this response.
        if (varb.isException()) {
          row.add(null);
        } else {
          OID resultOid = varb.getOid();
          OID baseOid = baseVarBindList.get(i).getOid();

          OID resultBase = getSubOID(resultOid, 0, baseOid.size());
          if (!resultBase.equals(baseOid)) {
            row.add(null);
          } else {
            OID resultIndex = getSubOID(resultOid, baseOid.size(),
                                        resultOid.size());
            int cmp = -1;
            if (currentIndex != null) {
              cmp = resultIndex.compareTo(currentIndex);
            }
            if (cmp > 0) {
              // resultIndex is bigger than current
              row.add(null);
            }
            else if (0 > cmp) {
              // resultIndex is smaller than current
              currentIndex = resultIndex;
              // Count back and null out previous elements.
              for (int j=0; j<i; j++) {
                // Columns already taken for a larger index are given back: their position moves
                // back one repetition so the varbind is reused for a later row.
                if (row.get(j) != null) {
                  colIndex[j] = colIndex[j] - numCols;
                  row.set(j, null);
                }
              }
              
              row.add(varb);
              colIndex[i]= colIndex[i] + numCols;
            } else {
              row.add(varb);
              colIndex[i]= colIndex[i] + numCols;
            }
          }
        }
      }
      if (currentIndex == null) {
        break;
      }
      resultVarbs.put(currentIndex, row); 
      
      if(resultVarbs.size() == params.getMaxNumrows()) {
        logger.info("breaking the loop as fetchlet has collected the maximum number for rows specified "  + params.getMaxNumrows());
        break;
      } 
      // check for any index colindex > resultvarbind size if it is then break
      for (int i=0; i<numCols; i++) {
        // A column whose next position lies past the list means this response is used up; the
        // caller continues with a new request after currentIndex.
        if(colIndex[i] >= resultVarBindList.size())
        {
          return currentIndex; // returns the last index
        }
      }
      currentIndex = null;
    }
    return null; 
  }
 
  /**
   * Scans every response varbind and throws at the first problem. An exception value gives a
   * message naming endOfMibView, noSuchInstance, noSuchObject or the raw syntax code. An OID equal
   * to one of the USM or MPD statistics counters that agents return in REPORT PDUs gives an
   * ALERTABLE_EXCEPTION quoting the report and the request varbinds. The request PDU is used only
   * for that message.
   */
  void checkForErrorResponseAndThrowException(PDU requestPDU,PDU responsePDU) throws FetchletException{
    Vector<VariableBinding> resultVarbList = (Vector<VariableBinding>) responsePDU.getVariableBindings();
    Vector<VariableBinding> requestVarbList = (Vector<VariableBinding>) requestPDU.getVariableBindings();
    logger.info("Result varbinds on get request " + resultVarbList + " and Length - " + resultVarbList.size() );
    for (int i = 0; i < resultVarbList.size(); i++ ) {
      VariableBinding respVarb = resultVarbList.get(i);
      logger.info("Response varbind status " + respVarb.getSyntax()  + "respVarb.isValidValue()" + respVarb.isException());
      if(respVarb.isException()) { 
        if(respVarb.getSyntax() == SMIConstants.EXCEPTION_END_OF_MIB_VIEW ) {
          throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
              "SNMP Target responded with End of mibview exception");  
        } else if(respVarb.getSyntax() == SMIConstants.EXCEPTION_NO_SUCH_INSTANCE ) {
          throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
              "SNMP Target responded with NoSuchInstance exception");  
        } else if(respVarb.getSyntax() == SMIConstants.EXCEPTION_NO_SUCH_OBJECT ) {
          throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
              "SNMP Target responded with NoSuchObject exception");  
        } else {
          // if any varbind is invalid then we throw exception
          throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
              "SNMP Target responded with invalid varbind . varbind status code is " +  respVarb.getSyntax());            
        }
        
      }
      OID respOid = respVarb.getOid();

      String errMsg = null;

      if (SnmpConstants.usmStatsUnsupportedSecLevels.equals(respOid)) {
        errMsg = "SNMP REPORT: Unsupported Security Level.";
      } else if (SnmpConstants.usmStatsNotInTimeWindows.equals(respOid)) {
        errMsg = "SNMP REPORT: Message not within time window.";
      } else if (SnmpConstants.usmStatsUnknownUserNames.equals(respOid)) {
        errMsg = "SNMP REPORT: Unknown user name.";
      } else if (SnmpConstants.usmStatsUnknownEngineIDs.equals(respOid)) {
        errMsg = "SNMP REPORT: Unknown engine id.";
      } else if (SnmpConstants.usmStatsWrongDigests.equals(respOid)) {
        errMsg = "SNMP REPORT: Wrong digest. or Wrong Password";
      } else if (SnmpConstants.usmStatsDecryptionErrors.equals(respOid)) {
        errMsg = "SNMP REPORT: Decryption error.";
      } else if (SnmpConstants.snmpUnknownSecurityModels.equals(respOid)) {
        errMsg = "SNMP REPORT: Unknown security model.";
      } else if (SnmpConstants.snmpInvalidMsgs.equals(respOid)) {
        errMsg = "SNMP REPORT: Invalid message.";
      } else if (SnmpConstants.snmpUnknownPDUHandlers.equals(respOid)) {
        errMsg = "SNMP REPORT: Unknown PDU handler.";
      } else if (SnmpConstants.snmpUnavailableContexts.equals(respOid)) {
        errMsg = "SNMP REPORT: Unavailable context.";
      } else if (SnmpConstants.snmpUnknownContexts.equals(respOid)) {
        errMsg = "SNMP REPORT: Unknown context.";
      } 
      
      if ( errMsg != null ) {
        throw new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION,
                                    errMsg + StringUtils.NL + "Request Var Bind List: " + requestVarbList);          
      }
    } 
  }
  /**
   * Converts the known errors caused by wrong SNMPv3 user name or passwords
   * into a user configuration issue exception.
   */
  FetchletException convertV3Exception(FetchletException e) {
    // Matching uses toString(), which contains the exception class name as well as the message,
    // and looks for the three known texts anywhere in it; any other exception is returned
    // unchanged.
    if (e.toString() != null) {
      if (e.toString().contains(UNKNOWN_USER_ERR) || e.toString().contains(WRONG_AUTH_PASSWD_ERR)||
          e.toString().contains(WRONG_PRIV_PASSWD_ERR)) {
        logger.warn(e.getMessage());
        e = new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
            "SNMPV3 user configuration issue");
        return e;
      }
    }
    return e;
  }
  /**
   *  This is useful for converting the Hex bytes representation to a readable time zone format
   * @param dateAndTimeHex - the dateAndTime variable as received in hex format.  It contains
   *                         byte[] representing this date and time info 
   * @return the time-zone converted data and time string.
   */
  private String convertDataTimeHexToTZFormat(Variable dateAndTimeHex)
  {
    // Octets follow the SNMPv2 DateAndTime layout: a two-octet big-endian year, then month, day,
    // hour, minutes, seconds and deci-seconds, and in the 11-octet form a direction character plus
    // hours and minutes from UTC. processString checks for an OctetString before calling this.
    byte hexBytes[] = ((OctetString)dateAndTimeHex).getValue();
    String dateAndTimeStr = null;
    int year = 0;
    // Masking with 0xFF turns Java's signed bytes into 0..255 before combining, e.g. octets 0x01
    // and 0x2C give (1 << 8) | 44 = 300; without the mask an octet such as 0xE0 would read as -32.
    short byte1 = (short) (hexBytes[0] & 0x00FF);
    short byte2 = (short) (hexBytes[1] & 0x00FF);
    year = byte1;
    year = year << 8;
    year |= byte2;
    dateAndTimeStr = new String(Integer.toString(year));
    dateAndTimeStr =  dateAndTimeStr.concat("-");

    // The 8-octet form yields 'Y-M-D,h:m:s.d'. Fields are written without zero padding, so a month
    // of 3 appears as '3'.
    if (Array.getLength(hexBytes) == 8)
    {
      dateAndTimeStr =  dateAndTimeStr.concat(Integer.toString((hexBytes[2] & 0x00FF)));
      dateAndTimeStr =  dateAndTimeStr.concat("-");
      dateAndTimeStr =  dateAndTimeStr.concat(Integer.toString((hexBytes[3] & 0x00FF)));
      dateAndTimeStr =  dateAndTimeStr.concat(",");
      dateAndTimeStr =  dateAndTimeStr.concat(Integer.toString((hexBytes[4] & 0x00FF)));
      dateAndTimeStr =  dateAndTimeStr.concat(":");
      dateAndTimeStr =  dateAndTimeStr.concat(Integer.toString((hexBytes[5] & 0x00FF)));
      dateAndTimeStr =  dateAndTimeStr.concat(":");
      dateAndTimeStr =  dateAndTimeStr.concat(Integer.toString((hexBytes[6] & 0x00FF)));
      dateAndTimeStr =  dateAndTimeStr.concat(".");
      dateAndTimeStr =  dateAndTimeStr.concat(Integer.toString((hexBytes[7] & 0x00FF)));
    }
    else if (Array.getLength(hexBytes) == 11)
    {
      dateAndTimeStr =  dateAndTimeStr.concat(Integer.toString((hexBytes[2] & 0x00FF)));
      dateAndTimeStr =  dateAndTimeStr.concat("-");
      dateAndTimeStr =  dateAndTimeStr.concat(Integer.toString((hexBytes[3] & 0x00FF)));
      dateAndTimeStr =  dateAndTimeStr.concat(",");
      dateAndTimeStr =  dateAndTimeStr.concat(Integer.toString((hexBytes[4] & 0x00FF)));
      dateAndTimeStr =  dateAndTimeStr.concat(":");
      dateAndTimeStr =  dateAndTimeStr.concat(Integer.toString((hexBytes[5] & 0x00FF)));
      dateAndTimeStr =  dateAndTimeStr.concat(":");
      dateAndTimeStr =  dateAndTimeStr.concat(Integer.toString((hexBytes[6] & 0x00FF)));
      dateAndTimeStr =  dateAndTimeStr.concat(".");
      dateAndTimeStr =  dateAndTimeStr.concat(Integer.toString((hexBytes[7] & 0x00FF)));
      dateAndTimeStr =  dateAndTimeStr.concat(",");
      // The direction octet is written as a character, so 0x2B appears as '+', and the UTC offset
      // hours and minutes follow it.
      dateAndTimeStr =  dateAndTimeStr.concat(Character.toString((char)(hexBytes[8] & 0x00FF)));
      dateAndTimeStr =  dateAndTimeStr.concat(Integer.toString((hexBytes[9] & 0x00FF)));
      dateAndTimeStr =  dateAndTimeStr.concat(":");
      dateAndTimeStr =  dateAndTimeStr.concat(Integer.toString((hexBytes[10] & 0x00FF)));
    }
    else
    {
      // Any other length, such as 9 or 10 octets, yields a fixed notice in place of a date.
      dateAndTimeStr = new String("Non-standard value received for dateAndTime");
      logger.warn("Non-standard value received for dateAndTime") ;
    }
    return dateAndTimeStr;
  }

  /**
   * This method extracts data after examining the datatype.  Some type of data will have to be processed
   * differently, which is also taken care of here.
   * 
   * @param r
   * @param spBinding
   * @param idx
   * @param params - holds the dateAndTime flags of the columns, compiled while parsing
   *                 the oids list once.
   */
  public void setValueInColRow(CollectionRow r, VariableBinding spBinding, int idx, 
                               SNMPParams params) {
    
    Variable spValue = spBinding.getVariable();
        
    // Numeric syntaxes become BigDecimal values through toLong; text-like syntaxes go through
    // processString, which knows the column's date-and-time flag.
    switch (spValue.getSyntax())
    {
      case SMIConstants.SYNTAX_INTEGER: // Same as INTEGER32
        r.addCollectionRowColumn(new CollectionNumericValue(new BigDecimal(((Integer32)spValue).toLong())));
        break;
      case SMIConstants.SYNTAX_OCTET_STRING:
        /*
         * In snmp4j octet string and opaque values are both derived from the
         * octet string class, thus both are processed as strings.
         */
      case SMIConstants.SYNTAX_OPAQUE:
        processString(r, spBinding, idx, params);
        break;
      case SMIConstants.SYNTAX_NULL:
        r.addCollectionRowColumn(null);
        break;
      // OIDs and IP addresses are written with SNMP4J's toString, without date or hex handling.
      case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
      case SMIConstants.SYNTAX_IPADDRESS: // same as oid as of now
        r.addCollectionRowColumn(new CollectionStringValue(spValue.toString()));
        break;
      case SMIConstants.SYNTAX_COUNTER32:
        r.addCollectionRowColumn(new CollectionNumericValue(new BigDecimal(((Counter32)spValue).toLong())));
        break;
      case SMIConstants.SYNTAX_GAUGE32:   // same as unsigned int 32
        r.addCollectionRowColumn(new CollectionNumericValue(new BigDecimal(((UnsignedInteger32)spValue).toLong())));
        break;
      case SMIConstants.SYNTAX_TIMETICKS:
        r.addCollectionRowColumn(new CollectionNumericValue(new BigDecimal(((TimeTicks)spValue).toLong())));
        break;
      case SMIConstants.SYNTAX_COUNTER64:
        r.addCollectionRowColumn(new CollectionNumericValue(new BigDecimal(((Counter64)spValue).toLong())));
        break;
      // Syntaxes not listed above are handled as strings as well.
      default:
        processString(r, spBinding, idx, params);
   }
  }

  /**
   * Turns a value into a string column. In a column flagged as date-and-time, an OctetString is
   * decoded by convertDataTimeHexToTZFormat and any other type is written as is, with a warning.
   * In other columns, a non-empty value that isn't printable is rendered by StringUtils.toHex from
   * its raw octets, and a value whose response OID is in adminStringOIDSet loses every ':'.
   */
  private void processString(CollectionRow r, VariableBinding spBinding, int idx, SNMPParams params) {
    Variable spValue = spBinding.getVariable(); 
    String stringValue = null;
    // Indexed by column position, so idx must equal the value's token position in OIDS.
    boolean isDateAndTimeArr[] = params.getIsDateAndTimeArr();
    
    /*
     * Handles the dateAndTime type by applying the conversion.  
     * If a defined dateAndTime OID receives a value that is not an octet
     * string then it logs a warning.  The data type is associated only with
     * the OID ('D' trailing end) that is mentioned by the user in the query
     * descriptor, not with the instance oid.
     */
    if (isDateAndTimeArr[idx])
    {
      try {
        // if not octet string, log warning
        if (Class.forName("org.snmp4j.smi.OctetString").isInstance(spValue))
        {
          stringValue = convertDataTimeHexToTZFormat(spValue);
        }
        else
        {
          logger.warn("oid for the Column idx specified as dataAndTime type but, value received for this oid from the target is not a octet string.so not able to convert it into readible format");
          stringValue = spValue.toString();
        }
      } catch (ClassNotFoundException cne) {
        logger.warn("Exception caught in processRequests " + cne.getMessage());
        r.addCollectionRowColumn(null);
      }
    } else {
      stringValue = spValue.toString();
      // Checks if the stringValue is printable
      if (!StringUtils.isEmpty(stringValue)) {
        if (!StringUtils.isPrintableStr(stringValue)) {
          stringValue = StringUtils.toHex(((OctetString)spValue).getValue());
        }
        OID spOID = spBinding.getOid();
        if (adminStringOIDSet.contains(spOID)) {

          // E.g. 'ab:cd:ef' becomes 'abcdef'; this applies after any hex conversion.
          stringValue = stringValue.replaceAll(":", "");

        }
      }
    }
    r.addCollectionRowColumn(new CollectionStringValue(stringValue));     
  }
}
