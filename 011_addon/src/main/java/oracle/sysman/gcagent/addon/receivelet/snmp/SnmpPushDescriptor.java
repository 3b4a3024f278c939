/*
 * Builds, from one push descriptor's properties, its monitoring credentials and the metric's
 * column list, the match criteria and OID lookup tables used to recognise an SNMP trap and map its
 * variable bindings onto metric columns. The constructor reads the plain match properties first,
 * then fills the Key/Context/Data/Event tables, orders the key columns by their position in the
 * column list, parses the severity map and resolves the credential. Only after that does it choose
 * the protocol version, because the version depends on whether an SNMPv3 user was registered. Once
 * built, the descriptor is read through its getters and getTrapActor, and equals/hashCode compare
 * descriptors by content.
 */
package oracle.sysman.gcagent.addon.receivelet.snmp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletException;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.util.qa.QALogging;

class SnmpPushDescriptor {

	/**
	 * Upper bound on severityMapHash entries; the warning text in constructSeverityMappingTable
	 * repeats this number literally, so change both together.
	 */
	public static final int MAX_SEVERITY_MAP_ENTRIES = 50;

	private static final Logger logger = LoggerFactory
			.getLogger(SnmpPushDescriptor.class);
	private static Logger qaLoggerForSnmpRcvlt = QALogging
			.getQALogger("SNMPRecvlt");

	String matchSpecificTrap = null;
	String matchGenericTrap = null;
	String matchEnterprise = null;
	String matchTrapOID = null;
	String matchCommunity = null;
	IpRangeList matchAgentAddress = null;
	String matchVarBind = null;
	/**
	 * Separator for matchVarBind, read from property "matchVarBindDelim" (note the lower-case m)
	 * with ";" as the default.
	 */
	String matchVarBindDelim = null;

	String severityCode = null;
	String severityCodeOID = null;
	String eventColName = null;
	String eventColVal = null;
	String eventColOID = null;
	boolean sendRawVarBinds = false;
	String runCollection = null;
	/**
	 * Set from "RunResponse"; when true it overrides runCollection and the event settings in
	 * getTrapActor.
	 */
	boolean runResponse;

	/**
	 * Key column name to OID, from properties of the form Key<name>OID; Context and Data tables
	 * below follow the same naming rule.
	 */
	Hashtable<String, String> keyColNameOidHash = new Hashtable<String, String>();
	/**
	 * Position (0, 1, 2, ...) to key column name, in the order those columns appear in the
	 * metric's column list; built by formKeyColOrderHash.
	 */
	Hashtable<Integer, String> keyColOrderHash = new Hashtable<Integer, String>();
	Hashtable<String, String> contextNameOidHash = new Hashtable<String, String>();
	Hashtable<String, String> dataNameOidHash = new Hashtable<String, String>();

	Hashtable<String, String> severityMapHash = new Hashtable<String, String>();

	SnmpV3User v3User = null;

	/**
	 * Protocol version of the traps this descriptor matches; toString yields the bare digit, which
	 * the debug log prints after "v".
	 */
	enum SnmpVersion {
		ONE(1), TWO(2), THREE(3);

		private final int v;

		SnmpVersion(int v) {
			this.v = v;
		}

		@Override
		public String toString() {
			return String.valueOf(v);
		}
	}

	private SnmpVersion protocolVersion;

	/**
	 * Shared by every descriptor; setUsmTracker must be called before any descriptor with
	 * SNMPV3Creds is built, since parseCredential calls it without a null check.
	 */
	private static SnmpUsmTracker usmTracker;

	static void setUsmTracker(SnmpUsmTracker tracker) {
		usmTracker = tracker;
	}

	// This will initialize the descriptor with all the needed properties
	SnmpPushDescriptor(Properties props, Map<String, Credential> creds,
			ArrayList<Fetchlet.ColumnDesc> coldesc) throws ReceiveletException {

		matchEnterprise = props.getProperty("MatchEnterprise");
		matchGenericTrap = props.getProperty("MatchGenericTrap");
		matchSpecificTrap = props.getProperty("MatchSpecificTrap");
		matchTrapOID = props.getProperty("MatchTrapOID");
		matchCommunity = props.getProperty("COMMUNITY");
		parseMatchAgentAddress(props);
		matchVarBind = props.getProperty("MatchVarBind");
		matchVarBindDelim = props.getProperty("matchVarBindDelim", ";");
		severityCode = props.getProperty("SeverityCode");

		sendRawVarBinds = StringUtils.checkTrue(props.getProperty("SendRawVarBinds"));
		runResponse = StringUtils.checkTrue(props.getProperty("RunResponse"));
		runCollection = props.getProperty("RunCollection");

		// Must run before formKeyColOrderHash, which reads the keyColNameOidHash filled here.
		fillOidLookupTables(props);

		formKeyColOrderHash(keyColNameOidHash, coldesc);

		constructSeverityMappingTable(props);

		// Must precede the version choice below, because a non-null v3User is what selects version
		// THREE.
		parseCredential(props, creds);

		// MatchEnterprise wins: a descriptor with both MatchEnterprise and MatchTrapOID is treated
		// as version ONE.
		if (matchEnterprise != null) {
			protocolVersion = SnmpVersion.ONE;
		} else if (matchTrapOID != null) {
			if (v3User == null) {
				protocolVersion = SnmpVersion.TWO;
			} else {
				protocolVersion = SnmpVersion.THREE;
			}
		} else {
			logger.error("SNMP PushDescriptor has neither a MatchEnterprise nor a MatchTrapOID Property");
			throw new ReceiveletException(
					ReceiveletException.ReceiveletExceptionType.USEAGE_EXCEPTION,
					"SNMP PushDescriptor has neither a MatchEnterprise nor a MatchTrapOID Property",
					null);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Registered a v" + protocolVersion
					+ " PushDescriptor with properties:");
			for (String name : props.stringPropertyNames()) {
				logger.debug("\t" + name + ": " + props.getProperty(name));
			}
		}
	}

	private void parseMatchAgentAddress(Properties props)
			throws ReceiveletException {
		// The property may be absent, in which case a null string is passed to IpRangeList; how
		// that is read is up to IpRangeList.
		String matchAgentAddressStr = props.getProperty("MatchAgentAddr");
		matchAgentAddress = new IpRangeList(matchAgentAddressStr);
	}

	/**
	 * Sorts properties by name prefix and suffix. For example "KeyHostOID" puts Host into
	 * keyColNameOidHash, "EventStatusOID" sets eventColName Status with eventColOID, and
	 * "EventStatus" sets eventColName Status with the literal eventColVal. The name is cut at the
	 * first "OID", so "DataOIDxOID" gives an empty column name. Properties matching no prefix, or
	 * Context/Data names without the suffix, are ignored.
	 */
	private void fillOidLookupTables(Properties props) {

		for (String propName : props.stringPropertyNames()) {
			// Only one event column is kept: if several Event properties exist, the last one
			// visited sets eventColName, and stringPropertyNames has no defined order.
			if (propName.startsWith("Event") && propName.endsWith("OID")) {
				eventColOID = props.getProperty(propName);
				eventColName = propName.substring("Event".length(),
						propName.indexOf("OID"));
			} else if (propName.startsWith("Event")) {
				eventColVal = props.getProperty(propName);
				eventColName = propName.substring("Event".length());
			} else if (propName.startsWith("Key") && propName.endsWith("OID")) {
				keyColNameOidHash.put(
						propName.substring("Key".length(),
								propName.indexOf("OID")),
						props.getProperty(propName));
			} else if (propName.startsWith("Context")
					&& propName.endsWith("OID")) {
				contextNameOidHash.put(
						propName.substring("Context".length(),
								propName.indexOf("OID")),
						props.getProperty(propName));
			} else if (propName.startsWith("Data") && propName.endsWith("OID")) {
				dataNameOidHash.put(
						propName.substring("Data".length(),
								propName.indexOf("OID")),
						props.getProperty(propName));
			}
		}
	}

	/**
	 * Places each key name at the index of its column, then compacts the non-null slots into
	 * consecutive positions. Example: columns [A, B, C] with keys C and A gives keyColArr [A,
	 * null, C] and keyColOrderHash {0:A, 1:C}. A key whose name matches no column is left out of
	 * the order table but stays in keyColNameOidHash.
	 */
	private void formKeyColOrderHash(
			Hashtable<String, String> keyColNameOidHash,
			ArrayList<Fetchlet.ColumnDesc> coldesc) {
		String[] keyColArr = new String[coldesc.size()];

		for (String keyColName : keyColNameOidHash.keySet()) {
			int id = getIndexOfKeyColumn(keyColName, coldesc);
			if (id != -1)
				keyColArr[id] = keyColName;
		}

		int count = 0;
		for (int i = 0; i < keyColArr.length; i++) {
			if (keyColArr[i] != null) {
				keyColOrderHash.put(new Integer(count), keyColArr[i]);
				count++;
			}
		}
	}

	/**
	 * Exact, case-sensitive match on column name; returns the first matching index, or -1 when
	 * none matches.
	 */
	private int getIndexOfKeyColumn(String keyColName,
			ArrayList<Fetchlet.ColumnDesc> cols) {
		for (int i = 0; i < cols.size(); i++) {
			String colName = cols.get(i).getColumnName();
			if (keyColName.equals(colName))
				return i;
		}
		return -1;
	}

	/**
	 * Parses SeverityCodeOID of the form "<oid><SevOidMapsDelim><map>", where map is a list of
	 * key<operator>value pairs split by SevMutlipleMapDelim. With the defaults,
	 * "oid;a=Critical,b=Warning" sets severityCodeOID to "oid" and the table to {a:Critical,
	 * b:Warning}. Without SeverityCodeOID both stay empty or null.
	 */
	private void constructSeverityMappingTable(Properties props) {
		String severityCodeOIDStr = props.getProperty("SeverityCodeOID");

		String sevOidMapsDelim = props.getProperty("SevOidMapsDelim", ";");
		String sevMutlipleMapDelim = props.getProperty("SevMutlipleMapDelim",
				",");

		// Individual values are not validated for delimiters
		String sevMapAssignOperator = props.getProperty(
				"SevMapAssignOperator", "=");
		String multiSevMapTokStr;
		String sevMapStr;

		if (severityCodeOIDStr != null) {
			String key, value;

			StringTokenizer oidAndSevMapTok = new StringTokenizer(
					severityCodeOIDStr, sevOidMapsDelim);
			// StringTokenizer skips empty tokens, so leading delimiters are dropped; a value made
			// only of delimiters makes nextToken throw NoSuchElementException.
			severityCodeOID = oidAndSevMapTok.nextToken();
			// A severity map may follow the OID
			if (oidAndSevMapTok.hasMoreTokens()) {
				multiSevMapTokStr = (String) oidAndSevMapTok.nextElement();
				StringTokenizer multiSevMapTok = new StringTokenizer(
						multiSevMapTokStr, sevMutlipleMapDelim);

				while (multiSevMapTok.hasMoreTokens()) {
					// Cap the map at MAX_SEVERITY_MAP_ENTRIES entries and
					// ignore the rest with a warning.
					if (severityMapHash.size() == MAX_SEVERITY_MAP_ENTRIES) {
						logger.warn("Only first 50 mappings will be considered and rest of the mappings will ignored");
						qaLoggerForSnmpRcvlt
								.warn("Only first 50 mappings will be considered and rest of the mappings will ignored");
						break;
					}
					sevMapStr = multiSevMapTok.nextToken();
					// An entry with no assign operator makes indexOf return -1, and substring then
					// throws StringIndexOutOfBoundsException. Only the first occurrence of the
					// operator splits, so "a=b=c" maps a to "b=c".
					key = sevMapStr.substring(0,
							sevMapStr.indexOf(sevMapAssignOperator));
					value = sevMapStr.substring(sevMapStr
							.indexOf(sevMapAssignOperator)
							+ sevMapAssignOperator.length());

					// Hashtable.put returns the old value, so a repeated key is logged and the
					// later value replaces the earlier one.
					if (severityMapHash.put(key, value) != null) {
						logger.warn("Duplicate map value " + key + ", " + value);
						qaLoggerForSnmpRcvlt.warn("Duplicate map value " + key
								+ ", " + value);
					}
				}
			}
		}
	}

	private void parseCredential(Properties props,
			Map<String, Credential> creds) throws ReceiveletException {
		Credential credential;

		String useCredStr = props.getProperty("UseCredential");
		// Credentials are used unless UseCredential is exactly "false"; any other value, including
		// "FALSE", keeps them on.
		boolean useCred = true;

		if (useCredStr != null) {
			if (useCredStr.equals("false"))
				useCred = false;
			else
				useCred = true;
		}

		if (useCred && (creds != null)) {
			credential = creds.get("monCreds");

			if (credential != null) {
				credential = creds.get("monCreds");
				Properties credProps;

				// A v1 credential's COMMUNITY replaces the community read from the descriptor
				// properties in the constructor.
				if (credential.getCredentialType().compareTo("SNMPV1Creds") == 0) {
					credProps = credential.getProperties();

					matchCommunity = credProps.getProperty("COMMUNITY");

				} else if (credential.getCredentialType()
						.compareTo("SNMPV3Creds") == 0) {
					credProps = credential.getProperties();

					String authUser = credProps.getProperty("authUser");
					String authPwd = credProps.getProperty("authPwd");
					String authProtocol = credProps.getProperty("authProtocol");
					String privPwd = credProps.getProperty("privPwd");
					String privProtocol = credProps.getProperty("privProtocol");

					String targetHost = props.getProperty("hostname");
					String targetPortStr = props.getProperty("PORT");
					String engineId = props.getProperty("engineId");

					// An explicit engineId takes precedence; otherwise the user is registered for
					// discovery against hostname and PORT. A non-numeric PORT makes parseInt throw
					// NumberFormatException out of the constructor.
					if (engineId != null) {
						v3User = usmTracker.registerSpecifiedUser(authUser,
								engineId, authPwd, authProtocol, privPwd,
								privProtocol);
					} else if ((targetPortStr != null) && (targetHost != null)) {
						int targetPort = -1;
						targetPort = Integer.parseInt(targetPortStr);
						v3User = usmTracker.registerDiscoveredUser(authUser,
								targetHost, targetPort, authPwd, authProtocol,
								privPwd, privProtocol);
					} else {
						// Credential types other than SNMPV1Creds and SNMPV3Creds fall through
						// without any change or error; only an SNMPv3 credential lacking all
						// target details reaches this throw.
						logger.warn("SNMPv3 PushDescriptor is missing both engineId property and either hostname or PORT property");
						throw new ReceiveletException(
								ReceiveletException.ReceiveletExceptionType.INTERNAL_EXCEPTION,
								"SNMPv3 PushDescriptor is missing both engineId property and either hostname or PORT property",
								null);
					}
				}
			}
		}
	}

	public String getMatchSpecificTrap() {
		return matchSpecificTrap;
	}

	public String getMatchGenericTrap() {
		return matchGenericTrap;
	}

	public String getMatchEnterprise() {
		return matchEnterprise;
	}

	public String getMatchTrapOID() {
		return matchTrapOID;
	}

	/**
	 * Returns the community as UTF-8 bytes, or null when no community was configured. UTF-8 is a
	 * charset every Java platform must support, so the empty catch is never entered in practice.
	 */
	public byte[] getCommunity() {
		byte[] communityBytes = null;

		if (matchCommunity != null)
			try {
				communityBytes = matchCommunity.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

		return communityBytes;
	}

	public IpRangeList getMatchAgentAddress() {
		return matchAgentAddress;
	}

	public String getMatchVarBind() {
		return matchVarBind;
	}

	public String getMatchVarBindDelim() {
		return matchVarBindDelim;
	}

	public String getEventColName() {
		return eventColName;
	}

	public String getEventColVal() {
		return eventColVal;
	}

	public String getEventColOID() {
		return eventColOID;
	}

	public String getSeverityCode() {
		return severityCode;
	}

	public String getSeverityCodeOID() {
		return severityCodeOID;
	}

	public boolean getSendRawVarBinds() {
		return sendRawVarBinds;
	}

	/**
	 * These getters hand out the live tables, so changes made by callers alter this descriptor's
	 * contents and its hashCode.
	 */
	public Hashtable<String, String> getKeyColNameOidHash() {
		return keyColNameOidHash;
	}

	public Hashtable<Integer, String> getKeyColOrderHash() {
		return keyColOrderHash;
	}

	public Hashtable<String, String> getContextNameOidHash() {
		return contextNameOidHash;
	}

	public Hashtable<String, String> getDataNameOidHash() {
		return dataNameOidHash;
	}

	public Hashtable<String, String> getSeverityMapHash() {
		return severityMapHash;
	}

	public String getRunCollection() {
		return runCollection;
	}

	public SnmpV3User getV3User() {
		return v3User;
	}

	public SnmpVersion getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Picks the actor by fixed precedence: RunResponse, then RunCollection, then an event column,
	 * and DataActor when none of these is set. The protocolVersion argument is a string supplied
	 * by the caller and is separate from this descriptor's own field.
	 */
	public TrapActor getTrapActor(MetricRegistration m, VarBinds varBinds,
			String protocolVersion, TrapHandler trapHandler) {
		if (runResponse)
			return new ResponseActor(m, this, varBinds, protocolVersion,
					trapHandler);
		if (runCollection != null)
			return new CollectActor(m, this, varBinds, protocolVersion,
					trapHandler);
		if (eventColName != null)
			return new EventActor(m, this, varBinds, protocolVersion,
					trapHandler);
		return new DataActor(m, this, varBinds, protocolVersion, trapHandler);
	}

	/**
	 * Uses the same fields as equals so that equal descriptors hash alike; matchVarBindDelim,
	 * sendRawVarBinds, runCollection and runResponse take part in neither, so descriptors
	 * differing only in those are treated as the same.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((contextNameOidHash == null) ? 0 : contextNameOidHash
						.hashCode());
		result = prime
				* result
				+ ((dataNameOidHash == null) ? 0 : dataNameOidHash.hashCode());
		result = prime * result
				+ ((eventColName == null) ? 0 : eventColName.hashCode());
		result = prime * result
				+ ((eventColOID == null) ? 0 : eventColOID.hashCode());
		result = prime * result
				+ ((eventColVal == null) ? 0 : eventColVal.hashCode());
		result = prime
				* result
				+ ((keyColNameOidHash == null) ? 0 : keyColNameOidHash
						.hashCode());
		result = prime
				* result
				+ ((keyColOrderHash == null) ? 0 : keyColOrderHash.hashCode());
		result = prime
				* result
				+ ((matchAgentAddress == null) ? 0 : matchAgentAddress
						.hashCode());
		result = prime
				* result
				+ ((matchEnterprise == null) ? 0 : matchEnterprise.hashCode());
		result = prime
				* result
				+ ((matchGenericTrap == null) ? 0 : matchGenericTrap.hashCode());
		result = prime
				* result
				+ ((matchSpecificTrap == null) ? 0 : matchSpecificTrap
						.hashCode());
		result = prime * result
				+ ((matchTrapOID == null) ? 0 : matchTrapOID.hashCode());
		result = prime * result
				+ ((matchCommunity == null) ? 0 : matchCommunity.hashCode());
		result = prime * result
				+ ((matchVarBind == null) ? 0 : matchVarBind.hashCode());
		result = prime
				* result
				+ ((protocolVersion == null) ? 0 : protocolVersion.hashCode());
		result = prime * result
				+ ((severityCode == null) ? 0 : severityCode.hashCode());
		result = prime * result
				+ ((severityCodeOID == null) ? 0 : severityCodeOID.hashCode());
		result = prime * result
				+ ((severityMapHash == null) ? 0 : severityMapHash.hashCode());
		result = prime * result
				+ ((v3User == null) ? 0 : v3User.hashCode());
		return result;
	}

	/**
	 * Accepts any SnmpPushDescriptor instance, subclasses included. Each field is compared by
	 * value, with both sides null counting as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof SnmpPushDescriptor))
			return false;
		SnmpPushDescriptor other = (SnmpPushDescriptor) obj;
		if (contextNameOidHash == null) {
			if (other.contextNameOidHash != null)
				return false;
		} else if (!contextNameOidHash.equals(other.contextNameOidHash))
			return false;
		if (dataNameOidHash == null) {
			if (other.dataNameOidHash != null)
				return false;
		} else if (!dataNameOidHash.equals(other.dataNameOidHash))
			return false;
		if (eventColName == null) {
			if (other.eventColName != null)
				return false;
		} else if (!eventColName.equals(other.eventColName))
			return false;
		if (eventColOID == null) {
			if (other.eventColOID != null)
				return false;
		} else if (!eventColOID.equals(other.eventColOID))
			return false;
		if (eventColVal == null) {
			if (other.eventColVal != null)
				return false;
		} else if (!eventColVal.equals(other.eventColVal))
			return false;
		if (keyColNameOidHash == null) {
			if (other.keyColNameOidHash != null)
				return false;
		} else if (!keyColNameOidHash.equals(other.keyColNameOidHash))
			return false;
		if (keyColOrderHash == null) {
			if (other.keyColOrderHash != null)
				return false;
		} else if (!keyColOrderHash.equals(other.keyColOrderHash))
			return false;
		if (matchAgentAddress == null) {
			if (other.matchAgentAddress != null)
				return false;
		} else if (!matchAgentAddress.equals(other.matchAgentAddress))
			return false;
		if (matchEnterprise == null) {
			if (other.matchEnterprise != null)
				return false;
		} else if (!matchEnterprise.equals(other.matchEnterprise))
			return false;
		if (matchGenericTrap == null) {
			if (other.matchGenericTrap != null)
				return false;
		} else if (!matchGenericTrap.equals(other.matchGenericTrap))
			return false;
		if (matchSpecificTrap == null) {
			if (other.matchSpecificTrap != null)
				return false;
		} else if (!matchSpecificTrap.equals(other.matchSpecificTrap))
			return false;
		if (matchTrapOID == null) {
			if (other.matchTrapOID != null)
				return false;
		} else if (!matchTrapOID.equals(other.matchTrapOID))
			return false;
		if (matchCommunity == null) {
			if (other.matchCommunity != null)
				return false;
		} else if (!matchCommunity.equals(other.matchCommunity))
			return false;
		if (matchVarBind == null) {
			if (other.matchVarBind != null)
				return false;
		} else if (!matchVarBind.equals(other.matchVarBind))
			return false;
		// Enum constants are singletons, so reference comparison is sufficient here.
		if (protocolVersion != other.protocolVersion)
			return false;
		if (severityCode == null) {
			if (other.severityCode != null)
				return false;
		} else if (!severityCode.equals(other.severityCode))
			return false;
		if (severityCodeOID == null) {
			if (other.severityCodeOID != null)
				return false;
		} else if (!severityCodeOID.equals(other.severityCodeOID))
			return false;
		if (severityMapHash == null) {
			if (other.severityMapHash != null)
				return false;
		} else if (!severityMapHash.equals(other.severityMapHash))
			return false;
		if (v3User == null) {
			if (other.v3User != null)
				return false;
		} else if (!v3User.equals(other.v3User))
			return false;
		return true;
	}
}
