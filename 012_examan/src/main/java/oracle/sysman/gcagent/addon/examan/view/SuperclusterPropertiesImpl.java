/*
 * Builds a rack-by-rack inventory of an engineered system from an XML configuration document whose
 * root tag is ORACLE_CLUSTER, and renders it as JAXB-marshalled XML. initSchematicFile picks the
 * document source and records it in schemaType, schematicFile and schematicFileXml. The candidate
 * sources are values already collected in all_cn_data, extra files, a local read, or an SSH `cat`
 * of catalog.xml and then databasemachine.xml. discoverRackNumber parses that document into rack
 * IDs and picks the rack that holds the login host. getComponent runs XPath queries on one rack
 * and filters the item maps by their TYPE entry, and getExamanSystem wraps each rack's components
 * with serial, name prefix and system type. all_cn_data doubles as a cache of remote file text
 * keyed by path, comp_p accumulates components between calls, and failures are appended to
 * messages rather than thrown, so a source must be initialised before components are queried.
 */
package oracle.sysman.gcagent.addon.examan.view;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import oracle.sysman.gcagent.addon.examan.discover.ExamanDiscoverUtil;
import oracle.sysman.gcagent.addon.examan.model.CellNodeType;
import oracle.sysman.gcagent.addon.examan.model.ComponentsType;
import oracle.sysman.gcagent.addon.examan.model.ComputeNodeType;
import oracle.sysman.gcagent.addon.examan.model.ExamanSystem;
import oracle.sysman.gcagent.addon.examan.model.MessageCompValues;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageSysTypeValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.model.ObjectFactory;
import oracle.sysman.gcagent.addon.examan.model.RackType;
import oracle.sysman.gcagent.addon.examan.utils.Constants;
import oracle.sysman.gcagent.addon.examan.utils.ErrorMessageHandler;
import oracle.sysman.gcagent.addon.examan.utils.ExadataXmlParser;
import oracle.sysman.gcagent.addon.examan.utils.MessageTypeWrapper;
import oracle.sysman.gcagent.addon.examan.utils.ReadStaticDataFile;
import oracle.sysman.gcagent.addon.examan.utils.Ssh;
import oracle.sysman.gcagent.addon.examan.utils.Stopwatch;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;
import oracle.sysman.gcagent.addon.examan.utils.XmlUtils;
import oracle.xml.parser.v2.XMLDocument;

import org.xml.sax.SAXParseException;

public class SuperclusterPropertiesImpl implements ESPropertiesInterface
{
	protected static Logger logger= Logger.getLogger(SuperclusterPropertiesImpl.class.getName());

	/**
	 * Stays INVALID until a document is accepted; initSchematicFile(host,user,pass) skips all
	 * reading only when this is set and both the file name and the XML text are non-empty.
	 */
	private  Constants.OneCommandEnumType schemaType = Constants.OneCommandEnumType.INVALID;
	/**
	 * Path or label of the chosen document ("EXTRA_REMOTE_FILES" for extra files); passed together
	 * with schematicFileXml to EsUtils.getXmlDocument each time the document is parsed.
	 */
	private String schematicFile;
	/**
	 * Full XML text of the chosen document; getRemoteFile also sets it as a side effect when it
	 * reads either standard file successfully.
	 */
	private String schematicFileXml;
	/**
	 * Only written by setXd; the parsing methods in this class build their own local documents
	 * instead of reading this field.
	 */
	private XMLDocument xd=null;
	private String errMessage;
	/**
	 * Component accumulator handed to EsUtils.populateExaman and replaced by its result; it
	 * survives between calls unless reset, as getExamanSystem does for each rack.
	 */
	private ComponentsType comp_p =new ComponentsType();
	/**
	 * Holds the most recently built message; every message built into it is also appended to
	 * messages.
	 */
	private MessageType exmnMsg=null;
	private String loginHost="";
	private String loginUser="";
	private String loginPass="";
	private boolean LOGGED_IN=false;
	private List <String> rackNumberList=null;
	private String discoveredRackId="";
	/**
	 * Last Ssh session opened by getRemoteFile; getFileProperty inspects its last exception to
	 * decide whether fetched text can be parsed.
	 */
	private Ssh ssh=null;
	/**
	 * Key/value data collected for the node (for example STATICDATA_FILE_CONTENT,
	 * ONECOMMAND_CATALOG_XML, RACK_SERIAL, HOST_NAME); getRemoteFile also stores every read here
	 * under the file path, including ERROR:/WARN: results.
	 */
	protected Map<String,String> all_cn_data =new LinkedHashMap<String,String>();
	/**
	 * Filled by initSchematicFile() with EXTRA_FILEn text and EXTRA_FILE_SOURCEn entries; once
	 * non-empty it takes priority over every other document source.
	 */
	protected Map<String,String> extraFiles =new LinkedHashMap<String,String>();
	/**
	 * Diagnostics list that every method appends to without a null check, so it must be non-null
	 * before any lookup runs.
	 */
	public List<MessageType> messages = null;

	public Ssh getSsh() {
		return ssh;
	}


	/**
	 * Leaves credentials empty, so remote reads are attempted only after setters supply them or
	 * the host is set to localhost.
	 */
	public SuperclusterPropertiesImpl(){
		messages=new ArrayList<MessageType>();
	}

	public SuperclusterPropertiesImpl(String host, String user,
			String pass) {
		this.messages = new ArrayList<MessageType>();
		this.loginHost = host;
		this.loginUser = user;
		this.loginPass = pass;
	}

	/**
	 * The caller's list is kept by reference, so messages added here appear in it; passing null
	 * makes later appends fail.
	 */
	public SuperclusterPropertiesImpl(String host, String user,
			String pass, List<MessageType> messages) {
		super();
		this.messages = messages;
		this.loginHost = host;
		this.loginUser = user;
		this.loginPass = pass;
	}

	/**
	 * The map is stored by reference, not copied, so cache entries written by getRemoteFile also
	 * show up in the caller's map.
	 */
	public SuperclusterPropertiesImpl(String host, String user,
			String pass, List<MessageType> messages, Map<String, String> all_data) {
		super();
		this.messages = messages;
		this.loginHost = host;
		this.loginUser = user;
		this.loginPass = pass;
		all_cn_data=all_data;
	}


	public void setSchematicFile(String schematicFile) {
		this.schematicFile = schematicFile;
	}

	public  String getSchematicFile() {
		return schematicFile;
	}

	public  void setSchemaType(Constants.OneCommandEnumType schemaType) {
		this.schemaType = schemaType;
	}

	public  Constants.OneCommandEnumType getSchemaType() {
		return schemaType;
	}

	public void setSchematicFileXml(String schematicFileXml) {
		this.schematicFileXml = schematicFileXml;
	}

	@Override
	public  String getSchematicFileXml() {
		return schematicFileXml;
	}

	public void setXd(XMLDocument xd) {
		this.xd = xd;
	}

	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}

	public String getErrMessage() {
		return errMessage;
	}

	public void setLoginHost(String loginHost) {
		this.loginHost = loginHost;
	}

	public String getLoginHost() {
		return loginHost;
	}

	public void setLoginUser(String loginUser) {
		this.loginUser = loginUser;
	}

	public String getLoginUser() {
		return loginUser;
	}

	public void setLoginPass(String loginPass) {
		this.loginPass = loginPass;
	}

	public String getLoginPass() {
		return loginPass;
	}

	public void setLOGGED_IN(boolean lOGGED_IN) {
		LOGGED_IN = lOGGED_IN;
	}

	public boolean isLOGGED_IN() {
		return LOGGED_IN;
	}

	public void setRackNumberList(List<String> rackIdList) {
		this.rackNumberList = rackIdList;
	}

	/**
	 * Lazily runs discoverRackNumber when no list is held or it is empty; the result can still be
	 * null when no document could be parsed.
	 */
	@Override
	public List<String> getRackNumberList() {
		if (this.rackNumberList == null || this.rackNumberList.size() < 1)
		{
			discoverRackNumber();
		}
		return rackNumberList;
	}

	public void setDiscoveredRackId(String discoveredRackId) {
		this.discoveredRackId = discoveredRackId;
	}

	public String getDiscoveredRackId() {
		return discoveredRackId;
	}

	public void setMessages(List<MessageType> messages) {
		this.messages = messages;
	}

	@Override
	public List<MessageType> getMessages() {
		return messages;
	}


	/**
	 * Locates the configuration document using explicit credentials and returns whether one was
	 * accepted. Stored credentials win; otherwise the arguments must be complete, or the host must
	 * be "localhost" for a local read. Remote reads try catalog.xml first and then
	 * databasemachine.xml. On the remote path the XML text itself is recorded by getRemoteFile,
	 * while this method sets only the type and file name.
	 */
	public boolean initSchematicFile(String host,String user, String pass) {
		// Already resolved on this instance, so nothing is read again.
		if (Constants.OneCommandEnumType.INVALID != schemaType && 
				StringUtils.notEmpty(schematicFile) && 
				StringUtils.notEmpty(schematicFileXml)
				) {
			return true;
		}
		boolean found = false;
		boolean foundDatabaseMachineXml=false;
		boolean foundCatalogXml=false;
		// Stored credentials incomplete: fall back to the arguments and store them, so later
		// remote reads in getFileProperty and initSchematicFile() reuse them.
		if (!(StringUtils.notEmpty(this.getLoginHost()) &&
				StringUtils.notEmpty(this.getLoginUser()) &&
				StringUtils.notEmpty(this.getLoginPass()) )) {
			if (!(StringUtils.notEmpty(host) &&
					StringUtils.notEmpty(user) &&
					StringUtils.notEmpty(pass)) ) {
				// Local read with empty credentials through ReadStaticDataFile, again catalog.xml
				// before databasemachine.xml; this path returns immediately and never reaches the
				// SSH reads below.
				if ("localhost".equalsIgnoreCase(host)) {
					String code = "EXM-0019";
					String prob = "";
					String sol = "";
					ReadStaticDataFile rsdf = new ReadStaticDataFile(host,"","","/opt/oracle.SupportTools/onecommand/catalog.xml",messages);
					String content = rsdf.read();
					// Acceptance is a plain substring test for the opening tag followed by a
					// space, so any text containing "<ORACLE_CLUSTER " passes without being
					// parsed.
					if (StringUtils.notEmpty(content) && content.contains("<ORACLE_CLUSTER "))
					{
						found = true;
						setSchemaType(Constants.OneCommandEnumType.CATALOG);
						setSchematicFile("/opt/oracle.SupportTools/onecommand/catalog.xml");
						foundCatalogXml=true;
					} else {
						rsdf = new ReadStaticDataFile(host,"","","/opt/oracle.SupportTools/onecommand/databasemachine.xml",messages);
						content = rsdf.read();
						if (StringUtils.notEmpty(content) && content.contains("<ORACLE_CLUSTER "))
						{
							found = true;
							setSchemaType(Constants.OneCommandEnumType.DATABASEMACHINE);
							setSchematicFile("/opt/oracle.SupportTools/onecommand/databasemachine.xml");
							foundDatabaseMachineXml=true;
						}
					}
					// Reported at INFO level, naming only the databasemachine.xml path even though
					// catalog.xml was tried first.
					if (!found) {
						prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[]{user,host,"/opt/oracle.SupportTools/onecommand/databasemachine.xml"});
						sol = ErrorMessageHandler.getErrorMessage(code + ".solution", new Object[]{user,host,"/opt/oracle.SupportTools/onecommand/databasemachine.xml"});
						MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, MessageCompValues.COMPUTE, MessageStatusValues.NA,"", prob, sol, null, null);
						messages.add(exmnMsg);
					}
					return found;
				}
				// Returns without adding any message, so callers see only false.
				return false; // no credentials and not localhost
			} else {
				this.setLoginHost(host);
				this.setLoginUser(user);
				this.setLoginPass(pass);
			}
		}
		// An ERROR: result on catalog.xml ends the method at once, without trying
		// databasemachine.xml.
		String tmpSchematicFileXml = getRemoteFile("/opt/oracle.SupportTools/onecommand/catalog.xml",host,user,pass);
		if (tmpSchematicFileXml.startsWith("ERROR:")) {
			setErrMessage(tmpSchematicFileXml);
			String code = "EXM-5010";
			String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[]{user,host});
			String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", new Object[]{user,host});
			MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, MessageCompValues.COMPUTE, MessageStatusValues.NA,"/opt/oracle.SupportTools/onecommand/catalog.xml", prob, sol, null, null);
			messages.add(exmnMsg);
			return false;
		} else {
			// A missing file comes back from getRemoteFile as "WARN: Could not read file: …",
			// which fails this test and lets the databasemachine.xml attempt run.
			if ( StringUtils.notEmpty(tmpSchematicFileXml) && 
					tmpSchematicFileXml.contains("<ORACLE_CLUSTER ") && 
					tmpSchematicFileXml.length() >1 && !tmpSchematicFileXml.startsWith("WARN:")) {
				found = true;
				setSchemaType(Constants.OneCommandEnumType.CATALOG);
				setSchematicFile("/opt/oracle.SupportTools/onecommand/catalog.xml");
				foundCatalogXml=true;
			} 
		}
		// databasemachine.xml is fetched only when catalog.xml was not accepted; an ERROR: result
		// here also returns false immediately.
		if (foundCatalogXml == false) {
			tmpSchematicFileXml = getRemoteFile("/opt/oracle.SupportTools/onecommand/databasemachine.xml",host,user,pass);
			if (tmpSchematicFileXml.startsWith("ERROR:")) {
				setErrMessage(tmpSchematicFileXml);
				String code = "EXM-0019";
				String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[]{user,host,"/opt/oracle.SupportTools/onecommand/databasemachine.xml"});
				String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", new Object[]{user,host,"/opt/oracle.SupportTools/onecommand/databasemachine.xml"});
				MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, MessageCompValues.COMPUTE, MessageStatusValues.NA,"/opt/oracle.SupportTools/onecommand/databasemachine.xml", prob, sol, null, null);
				messages.add(exmnMsg);
				return false;
			} else {
				if (!found) {
					if ( StringUtils.notEmpty(tmpSchematicFileXml) && 
							tmpSchematicFileXml.contains("<ORACLE_CLUSTER ") && 
							tmpSchematicFileXml.length() >1 && !tmpSchematicFileXml.startsWith("WARN:")){
						found = true;
						setSchemaType(Constants.OneCommandEnumType.DATABASEMACHINE);
						setSchematicFile("/opt/oracle.SupportTools/onecommand/databasemachine.xml");
						foundDatabaseMachineXml=true;
					} 
				}
			}
			// Both files rejected: errMessage takes the last fetched text, often the WARN string,
			// and the message names both paths.
			if(foundDatabaseMachineXml ==false && foundCatalogXml==false) {
				setErrMessage(tmpSchematicFileXml);
				String code = "EXM-0019";
				String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[]{user,host,"/opt/oracle.SupportTools/onecommand/databasemachine.xml, /opt/oracle.SupportTools/onecommand/catalog.xml"});
				String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", new Object[]{user,host,"/opt/oracle.SupportTools/onecommand/databasemachine.xml, /opt/oracle.SupportTools/onecommand/catalog.xml"});
				MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, MessageCompValues.COMPUTE, MessageStatusValues.NA,"", prob, sol, null, null);
				messages.add(exmnMsg);
			} 
		}
		return found;
	}

	/**
	 * Chooses a document from already collected data, in this priority: STATICDATA_FILE_CONTENT, a
	 * remote read of onecommand_path, EXTRA_FILEn entries, ONECOMMAND_CATALOG_XML,
	 * ONECOMMAND_DBMACHINE_XML, and finally the SSH search. Unlike the credential overload it has
	 * no early exit, so each call re-evaluates the sources and may replace the current choice.
	 */
	public boolean initSchematicFile() {
		String staticdata_file_content = this.all_cn_data.get("STATICDATA_FILE_CONTENT");
		if (StringUtils.notEmpty(staticdata_file_content) && staticdata_file_content.contains("<ORACLE_CLUSTER "))
		{
			setSchemaType(Constants.OneCommandEnumType.STATICDATA_FILE_XML);
			setSchematicFile(all_cn_data.get("STATICDATA_FILE"));
			setSchematicFileXml(staticdata_file_content);
			return true;
		}
		boolean found = false;
		String examan_data_file_catalog=this.all_cn_data.get("ONECOMMAND_CATALOG_XML");
		String examan_data_file_dbmachine=this.all_cn_data.get("ONECOMMAND_DBMACHINE_XML");
		String onecommand_path= all_cn_data.get("onecommand_path");
		// A successful read of the custom path is recorded as CATALOG under the standard
		// catalog.xml path, not under onecommand_path. A failure only adds an EXM-5010 message and
		// falls through to the remaining sources.
		if (StringUtils.notEmpty(onecommand_path)) {
			String  tmpSchematicFileXml = getRemoteFile(onecommand_path,this.getLoginHost(),this.getLoginUser(),this.getLoginPass())	;
			if(tmpSchematicFileXml.startsWith("ERROR:")) {
				System.out.println("" + tmpSchematicFileXml);
				setErrMessage(tmpSchematicFileXml);
				String code = "EXM-5010";
				String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[]{this.getLoginUser(),this.getLoginHost()});
				String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", new Object[]{this.getLoginUser(),this.getLoginHost()});
				MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, MessageCompValues.COMPUTE, MessageStatusValues.NA,onecommand_path, prob, sol, null, null);
				messages.add(exmnMsg);
			} else {
				if ( StringUtils.notEmpty(tmpSchematicFileXml) && 
						tmpSchematicFileXml.contains("<ORACLE_CLUSTER ") && 
						tmpSchematicFileXml.length() >1 && !tmpSchematicFileXml.startsWith("WARN:")) {
					found = true;
					setSchemaType(Constants.OneCommandEnumType.CATALOG);
					setSchematicFile("/opt/oracle.SupportTools/onecommand/catalog.xml");
					setSchematicFileXml(tmpSchematicFileXml.trim());
					return found;
				} 
			}
		}
		boolean foundExtraFiles=false;
		// Scans EXTRA_FILE1 through EXTRA_FILE63; gaps are allowed, so EXTRA_FILE1 and EXTRA_FILE3
		// are both copied. Each source is stored under the renamed key EXTRA_FILE_SOURCEn.
		for (int j=1; j < 64; j++) {
			String extra_file = this.all_cn_data.get("EXTRA_FILE"+j);
			String extra_file_source = this.all_cn_data.get("EXTRA_FILE"+j+"_SOURCE");
			if(StringUtils.notEmpty(extra_file)) {
				foundExtraFiles=true;
				extraFiles.put("EXTRA_FILE"+j, extra_file);
				extraFiles.put("EXTRA_FILE_SOURCE"+j, extra_file_source);
			}
		}
		// Any extra file wins over the ONECOMMAND_* entries, and only EXTRA_FILE1's text becomes
		// the document.
		if (extraFiles.size() >0) {
			found=true;
			String fileText = extraFiles.get("EXTRA_FILE1"); // this is the catalog.xml file
			setSchematicFileXml(fileText);
			setSchemaType(Constants.OneCommandEnumType.CATALOG);
			setSchematicFile("EXTRA_REMOTE_FILES");
		} else if (StringUtils.notEmpty(examan_data_file_catalog) && examan_data_file_catalog.contains("<ORACLE_CLUSTER "))
		{
			found = true;
			setSchematicFileXml(examan_data_file_catalog);
			setSchemaType(Constants.OneCommandEnumType.CATALOG);
			setSchematicFile("/opt/oracle.SupportTools/onecommand/catalog.xml");
		} else if (StringUtils.notEmpty(examan_data_file_dbmachine) && examan_data_file_dbmachine.contains("<ORACLE_CLUSTER ")) {
			found = true;
			setSchematicFileXml(examan_data_file_dbmachine);
			setSchemaType(Constants.OneCommandEnumType.DATABASEMACHINE);
			setSchematicFile("/opt/oracle.SupportTools/onecommand/databasemachine.xml");
		} 
		else if (StringUtils.notEmpty(this.getLoginHost()) && 
				StringUtils.notEmpty(this.getLoginUser()) &&
				StringUtils.notEmpty(this.getLoginPass()) && all_cn_data.size() <2) {
			found = initSchematicFile(this.getLoginHost(),this.getLoginUser(), this.getLoginPass()); 
		}
		return found;
	}


	/**
	 * Returns a file's text, from the all_cn_data cache when present, otherwise through `cat` over
	 * SSH. The result is the file text, the Ssh known-exception text starting "ERROR:", or "WARN:
	 * Could not read file: <path>" when stderr reports a missing file. Every outcome, errors
	 * included, is cached under the path, so a failed read is not retried for that path on this
	 * instance.
	 */
	public String getRemoteFile(String filePath,String host,String user,String pass) {
		String tmpFile="";
		tmpFile = all_cn_data.get(filePath);
		if (StringUtils.notEmpty(tmpFile)) {
			return tmpFile;
		}
		// Only standard-path reads longer than 200 characters are adopted as schematicFileXml;
		// shorter text is still returned and cached.
		int MIN_FILE_LENGTH=200;
		// Created before the try so the catch block below always has an object to ask for its
		// known exception, even if the real session's constructor throws.
		ssh=new Ssh();
		boolean knownStdError=false;
		try {
			Stopwatch iWatch = new Stopwatch();
			iWatch.start();
			// The path is single-quoted and preceded by "--", so spaces and shell metacharacters
			// reach cat literally and a path beginning with "-" is not read as an option.
			ssh = new Ssh(host,user,pass,"cat -- " + quoteShellArgument(filePath));
			tmpFile =  ssh.exec();			
			StringBuilder buffer=ssh.getStdError();
			logger.info("SSC::getRemoteFile() cat " + filePath +" [Time taken " + iWatch.getElapsedMsecString() + " milliseconds]");
			// A known ERROR: exception takes precedence over the stderr check, replacing any
			// partial output.
			if (ssh.getKnownException() != null && ssh.getKnownException().startsWith("ERROR:")) {
				tmpFile =  ssh.getKnownException();
			} else if (buffer.toString().indexOf("No such file or directory")>=0) {
				logger.log(Level.WARNING, "Could not read file with cat, file: " + filePath + " Error: " + buffer.toString());
				knownStdError=true;
				tmpFile =  "WARN: Could not read file: " + filePath;
			} else if (StringUtils.notEmpty(tmpFile) && tmpFile.length() > MIN_FILE_LENGTH &&
					(filePath.equals("/opt/oracle.SupportTools/onecommand/catalog.xml") || filePath.equals("/opt/oracle.SupportTools/onecommand/databasemachine.xml"))) {
				setSchematicFileXml(tmpFile);
			}
			// Any other stderr text is only logged; the returned content is kept as read.
			if (!knownStdError && buffer != null && buffer.toString().length() > 0) {
				logger.log(Level.WARNING, "Unknown std.error ssh cat, file: " + filePath + " Error: " + buffer.toString());
			}
		} catch (Throwable t) {
			tmpFile = ssh.getKnownException();
		}
		all_cn_data.put(filePath, tmpFile);
		return tmpFile;
	}

	/**
	 * Wraps the argument in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen); for example a'b becomes 'a'\''b', and null becomes the empty quoted string
	 * ''.
	 */
	private static String quoteShellArgument(String arg) {
		if (arg == null) {
			return "''";
		}
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	public ArrayList <Map<String,String>> getComponent(Constants.EngSystemNodeEnumType rackCompType) {
		return getComponent(rackCompType,true);
	}

	/**
	 * Parses the current document into its rack IDs, stores them, and returns the rack to work on.
	 * A single rack is returned and recorded directly. With several racks, each rack's ITEM
	 * children are searched for an ITEM_HOSTNAME or ITEM_ADMINNAME equal to loginHost or a dotted prefix of it, so an
	 * item named "host1" matches a login host of "host1.dom". Only a match or a single rack
	 * updates discoveredRackId.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String discoverRackNumber() {

		String currentRackId="";
		ArrayList<Map<String,String>> list=null;
		List <String> racklist=null;
		XmlUtils xmlUtils=new XmlUtils();
		LinkedHashMap<String,String> ht=null;
		XMLDocument xd=null;
		// Either the text or the file name is enough; EsUtils.getXmlDocument receives both. A
		// parse failure is only logged, leaving racklist null.
		if (getSchematicFileXml() != null || getSchematicFile() != null) {
			try {
				xd= EsUtils.getXmlDocument(getSchematicFileXml(),getSchematicFile());
			} catch (Exception e) {
				logger.log(Level.SEVERE, " getRackList used in discoverRackId() failed." ,e);
			}
			if (xd!=null) racklist = EsUtils.getRackList(xd);
		}
		// An empty list is stored as well, and getRackNumberList treats it as missing and triggers
		// discovery again.
		if (racklist != null) {
			setRackNumberList(racklist);
		}
		if (racklist != null && racklist.size()==1) {
			currentRackId=racklist.get(0);
			setDiscoveredRackId(currentRackId);
			return currentRackId;
		}
		// more than 1 rack
		boolean discoveredComputeNode=false;
		String firstRack="0";
		if (racklist != null && racklist.size() >1) {
			currentRackId=racklist.get(0);
			firstRack=racklist.get(0);
			boolean foundNode=false;
			// foundNode stops the outer loop after the first matching rack; the break only leaves
			// the inner item loop.
			for (int j=0; j < racklist.size() && foundNode == false; j++) {
				currentRackId=racklist.get(j);
				String xpath = "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + currentRackId + "']/ITEM/*" ;
				try {
					list=xmlUtils.getElements(xd,xpath,true);
					for (int i=0;i<list.size();i++) {
						// The cast relies on XmlUtils.getElements returning LinkedHashMap entries.
						ht=(LinkedHashMap<String,String>)list.get(i);
						String curHost=ht.get("ITEM_HOSTNAME");
						String curHost2=ht.get("ITEM_ADMINNAME");
						if (ht.get("ITEM_HOSTNAME") != null || ht.get("ITEM_ADMINNAME") != null ) {
							if (curHost != null && (this.getLoginHost().equals(curHost) || this.getLoginHost().startsWith(curHost + "."))) {
								foundNode = true;
								setDiscoveredRackId(currentRackId);
								discoveredComputeNode=true;
								break;
							} else if (curHost2 != null && (this.getLoginHost().equals(curHost2) || this.getLoginHost().startsWith(curHost2 + "."))) {
								foundNode = true;
								setDiscoveredRackId(currentRackId);
								discoveredComputeNode=true;
								break;
							}
						}
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, " discoverRackId() failed." ,e);
				}
			}	
		} else {
			logger.log(Level.INFO, " discoverRackId() using default of 1 because it failed." );
			currentRackId="1";
		}
		// Every path without a host match ends here. With several racks the first listed rack is
		// returned; with no rack list firstRack is still "0", which replaces the value set above.
		// discoveredRackId stays unchanged in both cases.
		if (discoveredComputeNode == false) {
			currentRackId=firstRack;
		}
		return currentRackId;
	}

	/**
	 * Queries the discovered rack, discovering it first when unknown. If that yields nothing, it
	 * tries each known rack in list order and returns the first non-empty result, or the last
	 * (empty) one.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList <Map<String,String>> getComponent(Constants.EngSystemNodeEnumType rackCompType,boolean includeEmpty) {

		ArrayList<Map<String,String>> list=new ArrayList<Map<String,String>>();
		String rackId="";
		if (StringUtils.isEmpty(getDiscoveredRackId())) {
			rackId= discoverRackNumber();
			list = getComponent(rackId,rackCompType,includeEmpty);
		} else {
			rackId= getDiscoveredRackId();
			list = getComponent(rackId,rackCompType,includeEmpty);
		}
		// if the list is empty, try each known rack in turn
		if (list == null || list.size() <1) {
			List <String> rackIdList = getRackNumberList();
			if (rackIdList != null) {
				for (int i=0; i < rackIdList.size(); i++) {
					list = getComponent(rackIdList.get(i),rackCompType,includeEmpty);
					if (list != null && list.size() > 0) {
						return list;
					}
				}
				return list;
			}
		}
		return list;
	}

	/**
	 * Returns one translated map per matching rack item. The XPath union pulls each ITEM's child
	 * elements for the rack, and each resulting map's toString(), for example "{ITEM_TYPE=cell,
	 * …}", is matched whole against a TYPE regex for the requested kind. Since matches() must
	 * cover the entire string and '.' does not cross line breaks, a value containing a newline
	 * makes that item fail every filter. rackId is inserted unescaped inside single quotes in each
	 * path.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList <Map<String,String>> getComponent(String rackId, Constants.EngSystemNodeEnumType rackCompType,boolean showEmptySlots) {
		String xpath="/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/@ID|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/TYPE|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/HOSTNAME|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ADMINNAME|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ADMINIP|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ILOMNAME|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ILOMIP|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ILOM/NAME|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ILOM/IP|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ULOC|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ADMIN/*|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/DNS/*|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ILOM/*|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/IBNET/*|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/VIP/*|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/CLIENT/*|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/RACKID|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/UHEIGHT|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ULOCATION|" +
				"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/DOMAIN";

		ArrayList <Map<String, String>> newList=new ArrayList<Map<String,String>>(); 
		Map<String,String> rackLocationType = new LinkedHashMap<String,String>();
		Map<String,String> translatedMap = new LinkedHashMap<String,String>();
		XmlUtils xmlUtils=new XmlUtils();
		LinkedHashMap<String,String> ht=null;
		ArrayList<Map<String,String>> list=null;
		// With neither text nor file name there is nothing to parse, so an empty list is returned
		// and no message is added.
		if (StringUtils.isEmpty(getSchematicFileXml()) &&
				StringUtils.isEmpty(getSchematicFile())) {
			logger.info ("Skip parsing when no datafile is provided.");
			return newList;
		}
		String filterOption=".*";
		if (rackCompType.equals(Constants.EngSystemNodeEnumType.CELL)) {
			filterOption=".*TYPE=cell.*";
		} else if (rackCompType.equals(Constants.EngSystemNodeEnumType.IP)) {
			filterOption=".*TYPE=cisco.*";
		} else if (rackCompType.equals(Constants.EngSystemNodeEnumType.PDU)) {
			// for PDU matching use TYPE=pdu field
			filterOption=".*TYPE=pdu.*";
		} else if (rackCompType.equals(Constants.EngSystemNodeEnumType.KVM)) {
			// for KVM matching use TYPE=kvm field
			filterOption=".*TYPE=kvm.*";
		} else if (rackCompType.equals(Constants.EngSystemNodeEnumType.IB)) {
			filterOption=".*TYPE=ib.*";
		} else if (rackCompType.equals(Constants.EngSystemNodeEnumType.COMPUTE)) {
			filterOption=".*TYPE=comp.*";
		} else if (rackCompType.equals(Constants.EngSystemNodeEnumType.ILOM)) {
			// ILOM entries come from their host items, so this narrower query adds CLIENTNAME and
			// CLIENTIP and the filter accepts both cell and compute items.
			xpath = "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/@ID|" +
					"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/TYPE|" +
					"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/HOSTNAME|" +
					"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ADMINNAME|" +
					"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ADMINIP|" +
					"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ILOMNAME|" +
					"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ILOMIP|" +
					"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/CLIENTNAME|" +
					"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/CLIENTIP|" +
					"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ILOM/NAME|" +
					"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ILOM/IP|" +
					"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ULOC|" +
					"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/UHEIGHT|" +
					"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/ULOCATION|" +
					"/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='" + rackId + "']/ITEM/UHEIGHT" ;
			filterOption=".*TYPE=cell.*|.*TYPE=comp.*";
		} else {
			logger.severe("Failed to provide a valid Eng. System component type for Xpath matching.");
			return newList;
		}
		try {

			XMLDocument xd= EsUtils.getXmlDocument(getSchematicFileXml(),getSchematicFile());
			list=xmlUtils.getElements(xd,xpath,true);
			// Counts every item that passed the filter, including ones later skipped, and is used
			// below to number PDUs that lack a position.
			int itemTypeCount=0;
			for (int i=0;i<list.size();i++) {
				ht=(LinkedHashMap<String,String>)list.get(i);
				String dumpMapText = ht.toString();
				if (filterOption != null && filterOption.length() > 0 
						&& dumpMapText.matches(filterOption)) {
					itemTypeCount += 1;
					// Maps with more than four entries are treated as populated items; smaller
					// ones fall to the sparse-entry branch below.
					if (ht.size() > 4) {
						// PDUs without ITEM_ULOC get a sequential rack position
						boolean ignoreComp=false;
						// Example: the second matched PDU with no ITEM_ULOC gets
						// RACK_BEGIN_POSITION "1" (count 2 minus 1); every PDU is given height 1.
						if (ht.get("ITEM_ULOC")==null && rackCompType.equals(Constants.EngSystemNodeEnumType.PDU)) {
							ht.put("RACK_BEGIN_POSITION",(itemTypeCount-1) +"");
							ht.put("RACK_HEIGHT","1");
						} else if (rackCompType.equals(Constants.EngSystemNodeEnumType.PDU)) {
							ht.put("RACK_BEGIN_POSITION",ht.get("ITEM_ULOC"));
							ht.put("RACK_HEIGHT","1");
						}
						translatedMap=EsUtils.translateMapKeys(ht);
						// Records position to type for each populated item, so later PDU and
						// sparse entries can be checked against positions already occupied;
						// document order therefore matters.
						rackLocationType.put(translatedMap.get("RACK_BEGIN_POSITION"),translatedMap.get("ITEM_TYPE"));
						if (rackCompType.equals(Constants.EngSystemNodeEnumType.ILOM) &&
								(
										this.getSchemaType().equals(Constants.OneCommandEnumType.DATABASEMACHINE)
										|| this.getSchemaType().equals(Constants.OneCommandEnumType.CATALOG) 
										|| this.getSchemaType().equals("EXTRA_REMOTE_FILES")
								)) 
						{
							// For ILOMs the host's type becomes ILOM_TYPE (compute or cell), the
							// host name moves to PARENT_HOST (raw ITEM_HOSTNAME first, else
							// translated ADMIN_NAME), and ITEM_TYPE is overwritten with "ilom".
							String tmpItemType = ht.get("ITEM_TYPE");
							if (tmpItemType.matches("comp.*")) {
								translatedMap.put("ILOM_TYPE","compute");
							} else if (tmpItemType.matches("cell.*")) {
								translatedMap.put("ILOM_TYPE","cell");
							}
							String tmpParentHost = ht.get("ITEM_HOSTNAME");
							String tmpParentHost2 = translatedMap.get("ADMIN_NAME");
							if (StringUtils.notEmpty(tmpParentHost)) {
								translatedMap.remove("ITEM_HOSTNAME");
								translatedMap.put("PARENT_HOST", tmpParentHost);
							} else if (StringUtils.notEmpty(tmpParentHost2)) {
								translatedMap.remove("ADMIN_NAME");
								translatedMap.put("PARENT_HOST", tmpParentHost2);
							}
							translatedMap.put("ITEM_TYPE", "ilom");
						} else if (rackCompType.equals(Constants.EngSystemNodeEnumType.PDU)) {
							String hostName = (translatedMap.get("ADMIN_NAME")!=null)?translatedMap.get("ADMIN_NAME"):"";
							logger.info("## PDU from onecommand: " + hostName);
							// Names containing pdua, pdu0a or pdu1, or ending in pdu01, face
							// right; everything else faces left, for example "x-pdua" goes right
							// and "x-pdub" goes left.
							if (hostName.matches(".*pdua.*|.*pdu0a.*|.*pdu1.*|.*pdu01")) {
								translatedMap.put("RACK_FRONT_SIDE", "right");
							} else {
								translatedMap.put("RACK_FRONT_SIDE", "left");
							}
							// The position was recorded just above, so for a populated PDU this
							// passes when ADMIN_NAME is set and a non-null type was stored for its
							// position; otherwise the PDU is logged and dropped.
							if (StringUtils.notEmpty(translatedMap.get("ADMIN_NAME")) && 
									!(rackLocationType.get(translatedMap.get("RACK_BEGIN_POSITION")) == null)) {
							} else {
								ignoreComp=true;
								logger.info("SSC: Skipping entry..");
								logger.info("SSC: val1:" + translatedMap.get("ADMIN_NAME") +", val2:" + translatedMap.get("RACK_BEGIN_POSITION"));
								for(String key:ht.keySet()){
									String value=ht.get(key);
									logger.info(".." + key + ":" + value);
								}
							}
						}
						// don't add certain kinds of components
						if (ignoreComp==false) {
							newList.add(translatedMap);
						}
					} else {
						// Sparse entries are considered only when empty slots are requested or for
						// PDUs, which are always examined.
						if (showEmptySlots || rackCompType.equals(Constants.EngSystemNodeEnumType.PDU)) {
							translatedMap=EsUtils.translateMapKeys(ht);
							//Extra logic to special map pdu front side
							// if pdua = front = right
							// else pdub = front = left
							if (rackCompType.equals(Constants.EngSystemNodeEnumType.PDU)) {
								String hostName = (translatedMap.get("ADMIN_NAME")!=null)?translatedMap.get("ADMIN_NAME"):"";
								logger.info("## PDU from onecommand: " + hostName);
								if (hostName.matches(".*pdua.*|.*pdu0a.*|.*pdu1.*|.*pdu01")) {
									translatedMap.put("RACK_FRONT_SIDE", "right");
								} else {
									translatedMap.put("RACK_FRONT_SIDE", "left");
								}
							}
							// PDUs without empty slots are kept only when ADMIN_NAME is set and an
							// earlier populated item occupies the same position.
							if (!showEmptySlots) {
								if (StringUtils.notEmpty(translatedMap.get("ADMIN_NAME")) && 
										!(rackLocationType.get(translatedMap.get("RACK_BEGIN_POSITION")) == null)) {
									newList.add(translatedMap);
								} else {
									logger.info("SSC: Skipping entry..");
									for(String key:ht.keySet()){
										String value=ht.get(key);
										logger.info(".." + key + ":" + value);
									}
								}
							} else {
								// With empty slots shown, an entry is kept only when ADMIN_NAME is
								// set and no populated item was seen at that position; sparse
								// entries are never recorded in rackLocationType.
								if (StringUtils.notEmpty(translatedMap.get("ADMIN_NAME")) && 
										rackLocationType.get(translatedMap.get("RACK_BEGIN_POSITION")) == null) {
									newList.add(translatedMap);
								}
							} 
						}
					} 
				}
			}
		}
		catch (Exception e) {
			exmnMsg = new MessageTypeWrapper();
			exmnMsg.setCode("EXM-5006"); // Could not parse Database Machine xml
			String problem = ErrorMessageHandler.getErrorMessage("EXM-5006"+".problem", null);
			String solution = ErrorMessageHandler.getErrorMessage("EXM-5006"+".solution", null);
			exmnMsg.setProblem(problem);
			exmnMsg.setSolution(solution);
			exmnMsg.setLevel(MessageLevelValues.WARN);
			exmnMsg.setStatus(MessageStatusValues.NA);
			exmnMsg.setField("databasemachine.xml");
			exmnMsg.setComp(MessageCompValues.COMPUTE);
			exmnMsg.setRawMessage("getComponent with xpath on onecommand file: "+ xpath + " e="+e);
			messages.add(exmnMsg);
			logger.log(Level.SEVERE, "Problem parsing onecommand xml: " ,e);
		}
		return newList;
	}

	/**
	 * Returns the first component whose toString() matches the regex. Non-matching maps are
	 * cleared in place while scanning, so with no match the last map comes back empty, and with no
	 * components the result is null.
	 */
	public Map<String,String> getExamanPropertyMap(Constants.EngSystemNodeEnumType rackCompType, String match) {
		ArrayList<Map<String,String>> mapList=getComponent(rackCompType);
		Map<String,String> mapComponent=null;
		String mapLine="";
		for (int i=0; i < mapList.size();i++) {
			mapComponent = mapList.get(i);
			mapLine=mapComponent.toString();
			if (mapLine.matches(match)) {
				break;
			} else {
				mapComponent.clear();
			}
		}
		return mapComponent;
	}

	/**
	 * Reads only rack IDs "0" and "1" with empty slots hidden, keeps the maps whose toString()
	 * matches, and clears the rest in place.
	 */
	@Override
	public ArrayList <Map<String,String>> getExamanPropertyList(Constants.EngSystemNodeEnumType rackCompType, String match) {
		// components from racks 0 and 1
		ArrayList<Map<String,String>> mapList=getComponent("0",rackCompType, false);
		ArrayList <Map <String, String>> mapList1=getComponent("1",rackCompType, false);
		mapList.addAll(mapList1);
		ArrayList  <Map<String,String>> list= new ArrayList<Map<String,String>>();
		Map<String,String> mapComponent=null;
		String mapLine="";
		for (int i=0; i < mapList.size();i++) {
			mapComponent = mapList.get(i);
			mapLine=mapComponent.toString();
			logger.info(" ... property dump ... "  + mapLine);
			if (mapLine.matches(match)) {
				list.add(mapComponent);
			} else {
				mapComponent.clear();
			}
		}
		return list;
	}

	/**
	 * Collects one value per component for the listed types, with null where the key is absent;
	 * any other type adds nothing. Each component map is also printed to standard output.
	 */
	@Override
	public  ArrayList<String> getExamanProperty (Constants.EngSystemNodeEnumType rackCompType,String getKey) {
		String retValue="";
		String debug="";
		ArrayList<Map<String,String>> mapList=getComponent(rackCompType);
		ArrayList<String> list=new ArrayList<String>();
		logger.info ("###  getExamanProperty() with type: "  +  rackCompType + " found size: " + mapList.size());
		Map<String,String> mapComponent=null;
		for (int i=0; i < mapList.size();i++) {
			debug.concat("component ");
			mapComponent = mapList.get(i); 
			System.out.println(mapComponent.toString());
			// For each component take the value of the key specified
			if (rackCompType.equals(Constants.EngSystemNodeEnumType.CELL)) {
				retValue=mapComponent.get(getKey);
				list.add(retValue);
				debug=debug + "\n ... cell node: " + retValue;
			} else if (rackCompType.equals(Constants.EngSystemNodeEnumType.COMPUTE)) {
				retValue=mapComponent.get(getKey);
				list.add(retValue);
				debug=debug + "\n ... compute node";
			} else if (rackCompType.equals(Constants.EngSystemNodeEnumType.KVM)) {
				retValue=mapComponent.get(getKey);
				list.add(retValue);
				debug=debug + " \n ... to KVM node";
			} else if (rackCompType.equals(Constants.EngSystemNodeEnumType.PDU)) {
				retValue=mapComponent.get(getKey);
				list.add(retValue);
				debug=debug + "\n ... to PDU node";
			} else if (rackCompType.equals(Constants.EngSystemNodeEnumType.IP)) {
				retValue=mapComponent.get(getKey);
				list.add(retValue);
				debug=debug + "\n ... to IP node";
			} else if (rackCompType.equals(Constants.EngSystemNodeEnumType.IB)) {
				retValue=mapComponent.get(getKey);
				list.add(retValue);
				debug=debug + "\n ... to IB node";
			} else if (rackCompType.equals(Constants.EngSystemNodeEnumType.ILOM)) {
				retValue=mapComponent.get(getKey);
				list.add(retValue);
				debug=debug + "\n ... to ILOM node";
			}
		}
		return(list);
	}

	/**
	 * The JAXBElement supplies the root element name Components. On a JAXBException the error is
	 * printed and whatever bytes were written (possibly none) are returned, decoded with the
	 * platform default charset.
	 */
	public  String generateExamanXml(ComponentsType comp) {
		ByteArrayOutputStream esXML = new ByteArrayOutputStream();
		try{
			JAXBContext jaxbContext = JAXBContext.newInstance(ComponentsType.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(new JAXBElement(new QName("Components"), ComponentsType.class, comp),esXML);
		}catch(JAXBException e){
			System.out.println(e.toString());
		}
		return esXML.toString();
	}

	/**
	 * comp_p is not reset here, so components gathered by earlier calls on this instance are
	 * passed back into EsUtils.populateExaman along with the new ones.
	 */
	@Override
	public  String getExamanSchemaComponentsXml (Constants.EngSystemNodeEnumType[] components) {
		String examanXml="";
		for (Constants.EngSystemNodeEnumType item:components) {
			ArrayList<Map<String,String>>mapList=getComponent(item);
			comp_p = EsUtils.populateExaman(mapList,item, comp_p,messages);
		}
		examanXml= generateExamanXml(comp_p);
		return examanXml;
	}

	public  ComponentsType getExamanSchemaComponents (Constants.EngSystemNodeEnumType[] components) {
		for (Constants.EngSystemNodeEnumType item:components) {
			ArrayList<Map<String,String>>mapList=getComponent(item);
			comp_p = EsUtils.populateExaman(mapList,item,comp_p,messages);
		}
		return comp_p;
	}

	/**
	 * Always re-runs initSchematicFile before building all racks with empty slots hidden.
	 */
	@Override
	public  String getExamanSchemaXml() {
		boolean showEmptyRacks=false;
		boolean showAllRacks=true;
		initSchematicFile();
		ExamanSystem eSys = getExamanSystem(showEmptyRacks,showAllRacks);
		String xml = generateExamanSystemXML(eSys);
		return xml;
	}

	/**
	 * Queries the seven component kinds in fixed order, each through the auto-selected rack, into
	 * the shared comp_p.
	 */
	public  String getExamanSchemaXml(boolean showEmptyRacks) {
		Constants.EngSystemNodeEnumType[] c = {Constants.EngSystemNodeEnumType.CELL,Constants.EngSystemNodeEnumType.COMPUTE,Constants.EngSystemNodeEnumType.IP,Constants.EngSystemNodeEnumType.IB,Constants.EngSystemNodeEnumType.ILOM,Constants.EngSystemNodeEnumType.KVM,Constants.EngSystemNodeEnumType.PDU};
		String examanXml="";
		for (Constants.EngSystemNodeEnumType item:c) {
			ArrayList<Map<String,String>>mapList=getComponent(item,showEmptyRacks);
			comp_p = EsUtils.populateExaman(mapList,item,comp_p,messages);
		}
		examanXml= generateExamanXml(comp_p);
		return examanXml;
	}

	@Override
	public  ComponentsType getExamanSchemaComponents(boolean showEmptyRacks) {
		return getExamanSchemaComponents(showEmptyRacks, "");
	}

	/**
	 * An empty rackId means the discovered or fallback rack; any other value queries that rack
	 * directly.
	 */
	public  ComponentsType getExamanSchemaComponents(boolean showEmptySlots, String rackId) {
		Constants.EngSystemNodeEnumType[] c = {Constants.EngSystemNodeEnumType.CELL,Constants.EngSystemNodeEnumType.COMPUTE,Constants.EngSystemNodeEnumType.IP,Constants.EngSystemNodeEnumType.IB,Constants.EngSystemNodeEnumType.ILOM,Constants.EngSystemNodeEnumType.KVM,Constants.EngSystemNodeEnumType.PDU};
		ArrayList <Map <String, String>> mapList=null;
		for (Constants.EngSystemNodeEnumType item:c) {
			if (StringUtils.isEmpty(rackId)) {
				mapList=getComponent(item,showEmptySlots);
			} else {
				mapList=getComponent(rackId,item,showEmptySlots);
			}
			comp_p = EsUtils.populateExaman(mapList,item,comp_p,messages);
		}
		return comp_p;
	}

	public  ExamanSystem getExamanSystem (boolean showEmptyRacks) {
		return getExamanSystem(showEmptyRacks, false);
	}

	@Override
	public ExamanSystem getExamanSchema(boolean showEmptyRackSlots, boolean showAllClusterNodes) {
		ExamanSystem eSys = new ExamanSystem();
		eSys = getExamanSystem(showEmptyRackSlots, showAllClusterNodes);
		return eSys;
	}

	/**
	 * Builds one RackType per rack ID, or only the active rack unless showAllClusterNodes is set.
	 * For example, racks ["1","2"] with active rack "2" and the flag off yield only rack 2. Each
	 * rack gets its components, serial, machine type, name prefix, system type and origin host.
	 * With no rack list the result has no racks.
	 */
	public ExamanSystem getExamanSystem (boolean showEmptyRackSlots, boolean showAllClusterNodes) {
		ExamanSystem eSys = new ExamanSystem();
		ObjectFactory obj=new ObjectFactory();
		String rackId="";
		// The document is located only when no XML text is held yet.
		if (StringUtils.isEmpty(getSchematicFileXml())) { 
			initSchematicFile();
		} 
		RackType rack = obj.createRackType();
		String activeRackId = discoverRackNumber();
		List <String> list= getRackNumberList();
		int rackCount=(list == null)?0:list.size();
		for  ( int j=0; j < rackCount;j++) {
			ComponentsType comp=obj.createComponentsType();

			if (list != null) {
				rackId = list.get(j);
				if (showAllClusterNodes || rackId.equals(activeRackId)) {
					logger.info("RACK ID=" + rackId + " showAllRacks: " + showAllClusterNodes + " or only discovered, empty components: " + showEmptyRackSlots);
				} else {
						continue;
				}
			}
			// Reset per rack so getExamanSchemaComponents starts from an empty accumulator and
			// racks do not share components.
			comp_p = new ComponentsType();
			comp = getExamanSchemaComponents(showEmptyRackSlots,rackId);
			rack = obj.createRackType();
			String rack_id=all_cn_data.get("RACK_SERIAL");
			// A blank, "NA" or one-character rack ID such as "1" takes RACK_SERIAL from collected
			// data; a catalog serial found below can replace it.
			if (StringUtils.isEmpty(rackId) ||"NA".equals(rackId) ||  (rackId.length() == 1 && StringUtils.notEmpty(rack_id))) 
				rack.setRackSerial(rack_id);
			// discover the rack serial number
			Map <String,String> staticCatalogMap =new LinkedHashMap<String,String>();
			String machineTypes="";
			String BNP="";
			try {
			// Catalog keys are looked up as RACK<id>.<field>. A missing serial key makes matches()
			// throw, which is reported as EXM-5000 and skips setting the machine type. A serial
			// made only of zeros is not applied.
			staticCatalogMap = getFileProperty("catalog.xml",".*");
			machineTypes =staticCatalogMap.get("RACK" +rackId+".MACHINETYPES");
			String rackSerialNumber = staticCatalogMap.get("RACK" +rackId+".RACK_SERIAL");
			if (rackSerialNumber.matches("0+")) {
				logger.info("Serial number is invalid for rackId:"  + rackId+":"+rackSerialNumber);
			} else {
				logger.info("Serial number is valid for rackId:"  + rackId+":"+rackSerialNumber);
				rack.setRackSerial(rackSerialNumber);
			}
			// Any machine-type string containing "EXPANSION" in any case selects the expansion
			// rack type; everything else gets the default type.
			if (machineTypes != null && machineTypes.toUpperCase().indexOf("EXPANSION") > -1) {
				rack.setRackMachineType("EXADATA_STORAGE_EXPANSION");
			} else {
				rack.setRackMachineType("SUPERCLUSTER");
			}
			BNP = staticCatalogMap.get("PAGE0.PREFIX");
			} catch (Exception ex) {
				String es_type="supercluster";
				String code="EXM-5000";
				String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[]{this.loginHost});
				String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
				MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code,MessageLevelValues.WARN,ExamanDiscoverUtil.convertTypeToMessageSysType(es_type), MessageCompValues.COMPUTE,MessageStatusValues.UNKNOWN,null, prob,sol,null,null);
				exmnMsg.setRawMessageFromException(ex);
				messages.add(exmnMsg);
			}
			BNP = staticCatalogMap.get("PAGE0.PREFIX");
			// Prefix lookup order: PAGE0.PREFIX, then RACK<id>.PREFIX from the catalog, then the
			// same key from em.param.
			if (StringUtils.notEmpty(BNP)) {
				logger.info("BNP from Static File: PAGE0.PREFIX: " + BNP);
				rack.setBaseNamePrefix(BNP);
			} else {
				BNP = staticCatalogMap.get("RACK" + rackId + ".PREFIX");
				logger.info("BNP from Static File: RACK" + rackId + ".PREFIX" + BNP);
				if (StringUtils.notEmpty(BNP)) {
					rack.setBaseNamePrefix(BNP);
				}
			}
			if (StringUtils.isEmpty(BNP)) {
				// fall back to em.param for the prefix
				Map <String,String> paramMap = getFileProperty("em.param","RACK" + rackId+".PREFIX");
				String rackBNP=paramMap.get("RACK" + rackId+".PREFIX");
				if (StringUtils.notEmpty(rackBNP)) {
					rack.setBaseNamePrefix(rackBNP);
				}
			}
			// determine the system type
			String RACK_BASE="";
			String cpuModel=all_cn_data.get("CPU_INFO_CMD");
			String serverModel=all_cn_data.get("SERVER_MODEL");
			String engSystemSubtype=all_cn_data.get("ENG_SYSTEM_SUBTYPE");
			// System type order: ENG_SYSTEM_SUBTYPE as given, else derived from CPU_INFO_CMD with
			// SERVER_MODEL defaulting to "XX", else from the catalog machine types.
			if (StringUtils.notEmpty(engSystemSubtype)) {
				RACK_BASE = engSystemSubtype.trim();
				logger.info("discoverESRackType engSystemSubtype: " + engSystemSubtype + " -> " + RACK_BASE);
			} else if (cpuModel != null) {
				if(StringUtils.isEmpty(serverModel)) serverModel = "XX";
				RACK_BASE = EsUtils.getSystemType(cpuModel,serverModel);
				logger.info("discoverESRackType EsUtils.getSystemType from cpuMode: " + cpuModel + " ->" + RACK_BASE);
			}
			if (StringUtils.isEmpty(RACK_BASE) && StringUtils.notEmpty(machineTypes)) {
				RACK_BASE = EsUtils.getStaticSystemType(machineTypes);
			}
			if (StringUtils.notEmpty(RACK_BASE)) {
				rack.setSystemType(RACK_BASE);
			}
			rack.setId(rackId);
			rack.setRackNumber(rackId);
			String host_name=all_cn_data.get("HOST_NAME");
			// For a local read the collected HOST_NAME names the origin, since "localhost" would
			// not identify the node.
			if (this.getLoginHost().equals("localhost"))
				rack.setDiscoveredFrom(host_name);
			else
				rack.setDiscoveredFrom(this.getLoginHost());
			rack.setMachineSize(42);
			rack.setComponents(comp);

			eSys.getRacks().add(rack);
			comp=obj.createComponentsType();
			rack=obj.createRackType();
		}
		return eSys;
	}

	/**
	 * Marshals the whole system. On failure it returns a fixed fallback document carrying an
	 * EXM-4020 error message with the exception text, so callers always receive XML-shaped text.
	 */
	public static String generateExamanSystemXML(ExamanSystem eSys) {
		String examanXML = "";

		try{  
			ByteArrayOutputStream esXML = new ByteArrayOutputStream();
			JAXBContext jaxbContext = JAXBContext.newInstance(ExamanSystem.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(eSys,esXML);
			examanXML = esXML.toString();
		}catch(JAXBException ex){
			examanXML = "<examanSystem><Racks id=\"1\"><Messages><Seq>0</Seq><Code>EXM-4020</Code><Level>ERROR</Level><Problem>Unexpected exception:" +
					ex.getLocalizedMessage() +"</Problem>" +
					"<Solution>Please send the details of this condition to Oracle Support.</Solution>" +
					"</Messages></Racks></examanSystem>";
		}
		return examanXML;
	}

	/**
	 * Prints the ITEM_HOSTNAME property of every cell and compute node in each rack to standard
	 * output.
	 */
	public void showExamanSystem(ExamanSystem eSys) {
		System.out.println("\n#### SHOW SYSTEM: ");
		java.util.List<RackType> racks = eSys.getRacks();
		ObjectFactory obj=new ObjectFactory();
		RackType rack = obj.createRackType();
		for (int j =0; j < racks.size(); j++) {
			rack = racks.get(j);
			System.out.println("\n### RACK ID="+ rack.getId());

			for (int c=0; c< rack.getComponents().getCellNodes().size();c++) {
				CellNodeType cell= rack.getComponents().getCellNodes().get(c);
				for (int i=0; i < cell.getProperties().getProperty().size();i++) {
					String name=cell.getProperties().getProperty().get(i).getNAME();
					String value=cell.getProperties().getProperty().get(i).getVALUE();
					if (name.equals("ITEM_HOSTNAME") || name.equals("ITEM_HOSTNAME")) {
						System.out.println(" " +name + " " +value);
					}
				}
			}
			for (int c=0; c < rack.getComponents().getComputeNodes().size();c++) {
				ComputeNodeType comp= rack.getComponents().getComputeNodes().get(c);
				for (int i=0; i < comp.getProperties().getProperty().size();i++) {
					String name=comp.getProperties().getProperty().get(i).getNAME();
					String value=comp.getProperties().getProperty().get(i).getVALUE();
					if (name.equals("ITEM_HOSTNAME")) {
						System.out.println(" " +name + " " +value);
					}
				}
			}
		}
	}

	public  String getTargetXml(Constants.EngSystemNodeEnumType[] components) {

		String targetsXml="";
		String examanXml="";
		for (Constants.EngSystemNodeEnumType item:components) {
			ArrayList<Map<String,String>>mapList=getComponent(item);
			comp_p = EsUtils.populateExaman(mapList,item,comp_p,messages);
		}
		examanXml= generateExamanXml(comp_p);
		return targetsXml;
	}

	/**
	 * Trims the text and has ExadataXmlParser flatten it into a key/value map, then keeps the
	 * entries selected by matchParamKey through keyMatch. Empty input returns an empty map without
	 * a message. A SAX error is reported as EXM-6006 and any other failure as EXM-4019. After a
	 * failure keyMatch still runs on the empty map.
	 */
	public Map<String,String> getExadataXmlFileProperty (String fileXml,String matchParamKey) {
		Stopwatch timer = new Stopwatch();
		timer.start();
		logger.info("getExadataXmlFileProperty() matchParamKey=" + matchParamKey);
		Map <String,String> map= new LinkedHashMap<String,String>();

		ExadataXmlParser dm= new ExadataXmlParser();
		Map<String,String> ht = new LinkedHashMap<String,String>();
		try {
			if (StringUtils.isEmpty(fileXml)) {
				logger.log(Level.SEVERE, "getExadataXmlFileProperty() fileXml is EMPTY! ");
				return ht;
			}
			// Trimming keeps leading whitespace or line breaks left from a remote read away from
			// the parser, which rejects anything before an XML declaration.
			fileXml = fileXml.trim();
			ht = dm.createMap(fileXml);
		} catch (SAXParseException e) {
			logger.log(Level.SEVERE, "getExadataXmlFileProperty() SAXParseException: " + e);
			exmnMsg = new MessageTypeWrapper();
			exmnMsg.setCode("EXM-6006");
			String problem = ErrorMessageHandler.getErrorMessage("EXM-6006"+".problem", null);
			String solution = ErrorMessageHandler.getErrorMessage("EXM-6006"+".solution",
					new Object[]{"match=" + matchParamKey});
			exmnMsg.setProblem(problem);
			exmnMsg.setSolution(solution);
			exmnMsg.setLevel(MessageLevelValues.WARN);
			exmnMsg.setStatus(MessageStatusValues.NA);
			exmnMsg.setField("databasemachine.xml");
			exmnMsg.setComp(MessageCompValues.COMPUTE);
			exmnMsg.setRawMessage("getExadataXmlFileProperty with xpath on onecommand file match: "+ matchParamKey + " e="+e);
			messages.add(exmnMsg);
		} catch (Exception ex) {
			// exception occurs while reading string
			logger.log(Level.SEVERE, "getExadataXmlFileProperty() could not read file Exception: " + ex);
			String code = "EXM-4019"; // Exception occured while reading file
			String problem = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] {fileXml});
			String solution = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
			exmnMsg = new MessageTypeWrapper(code, MessageSysTypeValues.SUPERCLUSTER,
					MessageCompValues.EXAMAN, MessageStatusValues.NA, "databasemachine.xml",
					problem, solution, null, ex.getLocalizedMessage());
			messages.add(exmnMsg); 
		}

		map=ExadataXmlParser.keyMatch(ht, matchParamKey);
		logger.info("getExadataXmlFileProperty() [Time taken " + timer.getElapsedMsecString() + " milliseconds]");
		return map;
	}

	/**
	 * Returns properties for a file type: "em.param" from collected data, "catalog.xml" from
	 * whichever onecommand document is chosen (databasemachine.xml included), and any other type
	 * from STATICDATA_FILE_CONTENT. Without full credentials, and unless the host is "localhost",
	 * it records EXM-5007 and returns an empty map.
	 */
	@Override
	public  Map<String, String> getFileProperty(String fileType,String matchParamKey) {
		Map<String,String> map = new LinkedHashMap<String,String>();
		boolean processFileLines=false;
		if (!("localhost".equals(this.getLoginHost())) &&
				(StringUtils.isEmpty(this.getLoginHost()) ||
						StringUtils.isEmpty(this.getLoginUser()) ||
						StringUtils.isEmpty(this.getLoginPass())) ) {
			exmnMsg = new MessageTypeWrapper();
			exmnMsg.setCode("EXM-5007"); // Missing Oracle Secure Shell connection parameters
			String problem = ErrorMessageHandler.getErrorMessage("EXM-5007"+".problem",
					new Object[]{this.getLoginUser(),this.getLoginHost(),""});
			String solution = ErrorMessageHandler.getErrorMessage("EXM-5007"+".solution",
					new Object[]{this.getLoginUser(),this.getLoginHost(),fileType});
			exmnMsg.setProblem(problem);
			exmnMsg.setSolution(solution);
			exmnMsg.setLevel(MessageLevelValues.WARN);
			exmnMsg.setStatus(MessageStatusValues.NA);
			exmnMsg.setField(fileType);
			exmnMsg.setComp(MessageCompValues.COMPUTE);
			exmnMsg.setSysType(MessageSysTypeValues.EXAMAN);
			exmnMsg.setRawMessage("getFileProperty with user: "+ this.getLoginUser() + " accessing fileType: " +  fileType);
			messages.add(exmnMsg);
			return map;
		} 
		String fileText="";
		if ("em.param".equals(fileType)) {
			map = EsUtils.getEmParam(all_cn_data,matchParamKey);
		} else if ("catalog.xml".equals(fileType)) {
			// Text source order: EXTRA_FILE1, then the CATALOG text already held, then the
			// collected catalog or databasemachine entries, and finally a remote read of the
			// chosen file; if no document was found the text stays empty.
			boolean okFile=initSchematicFile();
			boolean useExamanData=false;
			String examan_data_file_catalog=this.all_cn_data.get("ONECOMMAND_CATALOG_XML");
			String examan_data_file_dbmachine=this.all_cn_data.get("ONECOMMAND_DBMACHINE_XML");
			if (okFile && extraFiles.size() > 0) {
				useExamanData=true;
				logger.info(" onecommand file = extra_file1");
				fileText = extraFiles.get("EXTRA_FILE1"); // this is the catalog.xml file
				setSchematicFileXml(fileText);
			} else if (okFile && this.getSchemaType().equals(Constants.OneCommandEnumType.CATALOG) && StringUtils.notEmpty(getSchematicFileXml())) {
				useExamanData=true;
				logger.info(" catalog.xml from custom path onecommand_path= " + this.getSchematicFile());
				fileText= getSchematicFileXml();
			} else if (okFile && this.getSchemaType().equals(Constants.OneCommandEnumType.CATALOG) && StringUtils.notEmpty(examan_data_file_catalog)) {
				useExamanData=true;
				logger.info(" catalog.xml from examan_data.sh file ");
				fileText = examan_data_file_catalog;
				setSchematicFileXml(fileText);
			} else if (okFile && this.getSchemaType().equals(Constants.OneCommandEnumType.DATABASEMACHINE) && StringUtils.notEmpty(examan_data_file_dbmachine)) {
				useExamanData=true;
				fileText = examan_data_file_dbmachine;
				setSchematicFileXml(fileText);
				logger.info(" databasemachine.xml from examan_data.sh file ");
			} else if (okFile) {
				fileText = getRemoteFile(getSchematicFile(),getLoginHost(),getLoginUser(),getLoginPass());
			}
				// Text beginning WARN or ERROR yields an empty map. A last exception on the
				// session held in ssh also does, unless the text came from collected data.
				if (fileText.startsWith("WARN")) {
					processFileLines=false;
				} else if (fileText.startsWith("ERROR") ) {
					logger.log(Level.SEVERE, "getFileProperty(fileType="+fileType+") getSchematicFile(): " + getSchematicFile() + " failed from host: " + getLoginHost());
					processFileLines=false;
				} else  if (!useExamanData && ssh != null &&  ssh.getLastException() != null) {
					processFileLines=false;
				} else {
					if ((useExamanData || StringUtils.notEmpty(fileText))) {
					processFileLines=true;
						map = getExadataXmlFileProperty(fileText,matchParamKey);
					}
				}
		} else if (StringUtils.notEmpty(fileType) && StringUtils.notEmpty(all_cn_data.get("STATICDATA_FILE_CONTENT"))) {
			fileText =  all_cn_data.get("STATICDATA_FILE_CONTENT");
			map = getExadataXmlFileProperty(fileText,matchParamKey);
		} else {
			exmnMsg = new MessageTypeWrapper();
			exmnMsg.setCode("EXM-5008"); // Wrong file type will not read file
			String problem = ErrorMessageHandler.getErrorMessage("EXM-5008"+".problem",null);
			String solution = ErrorMessageHandler.getErrorMessage("EXM-5008"+".solution",
					new Object[]{fileType + " : "  + matchParamKey});
			exmnMsg.setProblem(problem);
			exmnMsg.setSolution(solution);
			exmnMsg.setLevel(MessageLevelValues.WARN);
			exmnMsg.setStatus(MessageStatusValues.NA);
			exmnMsg.setField(fileType);
			exmnMsg.setComp(MessageCompValues.COMPUTE);
			exmnMsg.setSysType(MessageSysTypeValues.EXAMAN);
			exmnMsg.setRawMessage("getFileProperty with user: "+this.getLoginUser() + " provided wrong fileType: " +  fileType);
			messages.add(exmnMsg);
		}
		return map;
	}

	/**
	 * Runs the command exactly as given over a new local session, leaving the ssh field untouched,
	 * so callers must quote arguments themselves. A "command not found" on stderr yields "" plus
	 * an EXM-6007 warning, and any throwable yields the session's known-exception text.
	 */
	public  String runRemoteCommand(String cmd,String host,String user,String pass) {
		Ssh  ssh =  new Ssh();
		String tmpCmdOutput="";
		try {
			ssh.setCommand(cmd);
			ssh.setHost(host);
			ssh.setUser(user);
			ssh.setPass(pass);
			tmpCmdOutput =  ssh.exec();
			StringBuilder buffer=ssh.getStdError();
			if (buffer.toString().indexOf("command not found")>=0) {
				tmpCmdOutput="";
				exmnMsg = new MessageTypeWrapper();
				exmnMsg.setCode("EXM-6007"); // Command not found remotely
				String problem = ErrorMessageHandler.getErrorMessage("EXM-6007"+".problem", new Object[]{user,host,cmd});
				String solution = ErrorMessageHandler.getErrorMessage("EXM-6007"+".solution", new Object[]{user,host,cmd});
				exmnMsg.setProblem(problem);
				exmnMsg.setSolution(solution);
				exmnMsg.setLevel(MessageLevelValues.WARN);
				exmnMsg.setStatus(MessageStatusValues.NA);
				exmnMsg.setField(cmd);
				exmnMsg.setComp(MessageCompValues.COMPUTE);
				messages.add(exmnMsg);
			}
		}catch(Throwable t) {
			tmpCmdOutput = ssh.getKnownException();
		}
		return tmpCmdOutput;
	}

	/**
	 * Builds all racks with empty slots hidden; the document is located only if no XML text is
	 * held yet, unlike getExamanSchemaXml(), which always re-initialises.
	 */
	@Override
	public ExamanSystem getExamanSchema() {
		boolean showEmptyRacks = false;
		boolean showAllRacks = true;
		ExamanSystem eSys = new ExamanSystem();
		eSys = getExamanSystem(showEmptyRacks, showAllRacks);
		return eSys;
	}

	public Map<String, String> getOneProperty(String rackId, boolean showEmptySlots) {

		String xpath = "//RACK[@ID='" + rackId + "']/*|//PAGE1/*|//*|//RACK[@ID='" + rackId + "']/ITEM/*";

		logger.info("Using xpath: " + xpath);
		XmlUtils xmlUtils=new XmlUtils();
		Map<String,String> mp= new LinkedHashMap<String,String>();
		try {
			XMLDocument xd= EsUtils.getXmlDocument(getSchematicFileXml(),getSchematicFile());
			mp=xmlUtils.getAllXml(xd,xpath,showEmptySlots);
		}
		catch (Exception e) {
			exmnMsg = new MessageTypeWrapper();
			exmnMsg.setCode("EXM-5006"); // Could not parse Database Machine xml
			String problem = ErrorMessageHandler.getErrorMessage("EXM-5006"+".problem", null);
			String solution = ErrorMessageHandler.getErrorMessage("EXM-5006"+".solution", null);
			exmnMsg.setProblem(problem);
			exmnMsg.setSolution(solution);
			exmnMsg.setLevel(MessageLevelValues.WARN);
			exmnMsg.setStatus(MessageStatusValues.NA);
			exmnMsg.setField("databasemachine.xml");
			exmnMsg.setComp(MessageCompValues.COMPUTE);
			exmnMsg.setRawMessage("getComponent with xpath on onecommand file: "+ xpath + " e="+e);
			messages.add(exmnMsg);
			logger.log(Level.SEVERE, "Problem parsing onecommand xml: " ,e);
		}
		return mp;
	}

	/**
	 * Lets a caller accumulate several racks into its own ComponentsType, starting a new one when
	 * given null; the shared comp_p is neither read nor changed.
	 */
	@Override
	public ComponentsType getMultiRackSchemaComponents (ComponentsType comp,Constants.EngSystemNodeEnumType[]c , boolean showEmptySlots, String rackId) {
		if (comp == null) {
			comp = new ComponentsType();
		}
		ArrayList <Map <String, String>> mapList=null;
		for (Constants.EngSystemNodeEnumType item:c) {
			if (StringUtils.isEmpty(rackId)) {
				mapList=getComponent(item,showEmptySlots);
			} else {
				mapList=getComponent(rackId,item,showEmptySlots);
			}
			comp = EsUtils.populateExaman(mapList, item, comp,messages);
		}
		return comp;
	}
}
