/*
 * Finds a cluster-layout XML document (collected static data, a custom path, extra files,
 * collected catalog or databasemachine text, or a file read over SSH or locally) and turns its
 * rack items into component maps and JAXB model objects. initSchematicFile picks the source and
 * fills schemaType, schematicFile and schematicFileXml, and every parsing method rebuilds its
 * document from those two fields. discoverRackNumber uses that document to get the rack list and
 * the rack holding the login host; getComponent then runs XPath per rack and component type and
 * filters the item maps with a regex. The builder methods loop over component types, hand the maps
 * to EsUtils.populateExaman, and wrap the result in RackType and ExamanSystem objects that JAXB
 * marshals to XML. Failures are rarely thrown: they are appended as MessageType entries to the
 * shared messages list, so callers must read that list after each call.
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

/**
 * This class contains methods to build xml from the data given by onecommand
 * and also has some methods to discover components like databasemachine.xml, em.param etc
 */

public class ExadataPropertiesImpl implements ESPropertiesInterface 
{

	protected static Logger  logger = Logger.getLogger(ExadataPropertiesImpl.class.getName());
	/**
	 * Stays INVALID until a source is chosen; the three-argument initSchematicFile treats a
	 * non-INVALID type plus non-empty file and text as "already resolved" and returns at once.
	 */
	private Constants.OneCommandEnumType schemaType = Constants.OneCommandEnumType.INVALID;
	/**
	 * Holds either a path or the label EXTRA_REMOTE_FILES, naming where schematicFileXml came
	 * from; EsUtils.getXmlDocument receives both fields when a document is built.
	 */
	private String schematicFile;
	private String schematicFileXml;
	private XMLDocument xd = null;
	/**
	 * Receives the last "ERROR:" reply from getRemoteFile, or the second reply when neither
	 * default file qualified.
	 */
	private String errMessage;
	/**
	 * Shared accumulator for components; some builders start from its current value and others
	 * replace it, so results depend on which builder ran last.
	 */
	private ComponentsType comp = new ComponentsType();
	/**
	 * Scratch slot for messages built in several methods; each use creates a new wrapper before
	 * adding it to messages.
	 */
	private MessageType exmnMsg = null;
	/**
	 * Login fields default to empty strings so the notEmpty checks treat unset values as missing;
	 * a host of "localhost" alone is enough for the local read paths.
	 */
	private String loginHost = "";
	private String loginUser = "";
	private String loginPass = "";
	private boolean LOGGED_IN = false;
	/**
	 * Null until discoverRackNumber succeeds in parsing; getRackNumberList uses null or empty as
	 * the trigger for discovery.
	 */
	private List<String> rackNumberList = null;
	/**
	 * Empty means no rack was matched yet; getComponent(type, boolean) checks this to decide
	 * whether to run discovery again.
	 */
	private String discoveredRackId = "";
	/**
	 * The Ssh of the latest getRemoteFile call; getFileProperty checks its last exception, so the
	 * field must keep pointing at that call's object.
	 */
	private Ssh ssh = null;
	/**
	 * Values collected from the node, keyed by names such as STATICDATA_FILE_CONTENT,
	 * ONECOMMAND_CATALOG_XML, EXTRA_FILEn, RACK_SERIAL, EM_PARAM, HOST_NAME and CPU_INFO_CMD; the
	 * five-argument constructor replaces this default map with the caller's.
	 */
	protected  Map<String, String> all_cn_data = new LinkedHashMap<String,String>();
	/**
	 *  Hash more details from the extra files provided by customer
	 */
	protected  Map<String, String> extraFiles = new LinkedHashMap<String,String>();
	
	/**
	 * Sink for every diagnostic of this class; the constructors that take a list store the
	 * caller's reference, so messages appear in that list as they are added.
	 */
	public List<MessageType> messages = null;
	

	/**
	 * Leaves the login fields empty, so getFileProperty reports EXM-5007 unless a host is set
	 * later.
	 */
	public ExadataPropertiesImpl(){
		messages = new ArrayList<MessageType>();
	}
	

	public ExadataPropertiesImpl( String host, String user, String pass)
	{
		messages = new ArrayList<MessageType>();
		this.loginHost = host;
		this.loginUser = user;
		this.loginPass = pass;
	}

	/**
	 * Stores the caller's list itself, so messages added here are visible to the caller at once.
	 */
	public ExadataPropertiesImpl( String host, String user, String pass, List<MessageType> messages){
		this.messages = messages;
		this.loginHost = host;
		this.loginUser = user;
		this.loginPass = pass;
	
	}
	
	/**
	 * The caller's map replaces the default one, and all lookups into collected data go to it.
	 */
	public ExadataPropertiesImpl( String host, String user, String pass, List<MessageType> messages, Map<String, String> all_data){
		this.messages = messages;
		this.loginHost = host;
		this.loginUser = user;
		this.loginPass = pass;
		this.all_cn_data = all_data;
	
	}

	/**
	 * @param schematicFile the schematicFile
	 */
	public void setSchematicFile(String schematicFile) {
		this.schematicFile = schematicFile;
	}

	/**
	 * @return the schematicFile
	 */
	public String getSchematicFile() {
		return schematicFile;
	}

	/**
	 * @param schemaType the schemaType
	 */
	public void setSchemaType(Constants.OneCommandEnumType schemaType) {
		this.schemaType = schemaType;
	}

	/**
	 * @return the schemaType
	 */
	public Constants.OneCommandEnumType getSchemaType() {
		return schemaType;
	}

	/**
	 * @param schematicFileXml the schematicFileXml
	 */
	public void setSchematicFileXml(String schematicFileXml) {
		this.schematicFileXml = schematicFileXml;
	}

	/**
	 * @return the schematicFileXml
	 */
	@Override
	public String getSchematicFileXml() {
		return schematicFileXml;
	}

	/**
	 * @param xd the xd
	 */
	public void setXd(XMLDocument xd) {
		this.xd = xd;
	}

	/**
	 * @param errMessage the errMessage
	 */
	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}

	/**
	 * @return the errMessage
	 */
	public String getErrMessage() {
		return errMessage;
	}


	/**
	 * @param loginHost the host
	 */
	public void setLoginHost(String loginHost) 
	{
		this.loginHost = loginHost;
	}

	/**
	 * @return the host
	 */
	public String getLoginHost() 
	{
		return loginHost;
	}


	/**
	 * @param loginUser the user
	 */
	public void setLoginUser(String loginUser) 
	{
		this.loginUser = loginUser;
	}

	/**
	 * @return the loginUser
	 */
	public String getLoginUser() 
	{
		return loginUser;
	}


	/**
	 * @param loginPass the password
	 */
	public void setLoginPass(String loginPass) 
	{
		this.loginPass = loginPass;
	}

	/**
	 * @return the loginPass
	 */
	public String getLoginPass() 
	{
		return loginPass;
	}

	/**
	 * @param LOGGED_IN the login status
	 */
	public void setLOGGED_IN(boolean LOGGED_IN) 
	{
		this.LOGGED_IN = LOGGED_IN;
	}

	/**
	 * @return the login status
	 */
	public boolean isLOGGED_IN() 
	{
		return LOGGED_IN;
	}

	
	/**
	 * @param rackIdList the rackIdList
	 */
	public void setRackNumberList(List<String> rackIdList) 
	{
		this.rackNumberList = rackIdList;
	}

	@Override
	public List<String> getRackNumberList() 
	{
		// Discovery only sets the list when a document was parsed, so the result can still be null
		// after this call.
		if(rackNumberList == null || rackNumberList.size()< 1){
			discoverRackNumber();
		}
		return rackNumberList;
	}
	
	/**
	 * @param discoveredRackId the active rack in this cluster
	 */
	public void setDiscoveredRackId(String discoveredRackId) 
	{
		this.discoveredRackId = discoveredRackId;
	}

	public String getDiscoveredRackId(){
		return discoveredRackId;
	}
	
	/**
	 * @param messages the messages
	 */
	public void setMessages(List<MessageType> messages){
		this.messages = messages;
	}
	
	/* (non-Javadoc)
	 * @see oracle.sysman.gcagent.addon.examan.view.ESPropertiesInterface#getMessages()
	 */
	@Override
	public List<MessageType> getMessages(){
		return messages;
	}
	
	/**
	 * Tries sources in a fixed order and returns true once one is chosen: static data, custom
	 * onecommand_path over SSH, EXTRA_FILEn entries, collected catalog text, collected
	 * databasemachine text, then the three-argument overload. It must run before any parsing,
	 * since getComponent and discoverRackNumber read only schematicFile and schematicFileXml.
	 */
	public boolean initSchematicFile(){
		
		// Static data wins over everything and returns at once with type STATICDATA_FILE_XML,
		// which none of the later branches here can override.
		String staticdata_file_content = all_cn_data.get("STATICDATA_FILE_CONTENT");
		if(StringUtils.notEmpty(staticdata_file_content) && staticdata_file_content.contains("<ORACLE_CLUSTER ")){
			this.setSchemaType(Constants.OneCommandEnumType.STATICDATA_FILE_XML);
			this.setSchematicFile(all_cn_data.get("STATICDATA_FILE"));
			this.setSchematicFileXml(staticdata_file_content);
			logger.fine("--> Found static content, returning");
			logger.fine("--> Constants.OneCommandEnumType.STATICDATA_FILE_XML ");
			logger.fine("--> " + all_cn_data.get("STATICDATA_FILE"));
			return true;
		}
		boolean found = false;
		String examan_data_file_catlog = all_cn_data.get("ONECOMMAND_CATALOG_XML");
		String examan_data_file_dbmachine  = all_cn_data.get("ONECOMMAND_DBMACHINE_XML");
		/**
		 * 1- Try using the CUSTOM path provided
		 */
		String onecommand_path = all_cn_data.get("onecommand_path");
		if(StringUtils.notEmpty(onecommand_path)){
			logger.fine("--> Onecommand path is set "+onecommand_path+", retreiving the contents ");
			// An "ERROR:" reply records EXM-5010 but does not return; the other sources are still
			// tried. A "WARN:" reply or text without the cluster root element also falls through,
			// without a message.
			String tmpSchematicFileXml = getRemoteFile( onecommand_path, this.getLoginHost(), this.getLoginUser(), this.getLoginPass()); 
			if(tmpSchematicFileXml.startsWith("ERROR:")){
				this.setErrMessage(tmpSchematicFileXml);
				String code = "EXM-5010";
				String prob = ErrorMessageHandler.getErrorMessage(code+".problem", new Object[] { this.getLoginUser(), this.getLoginHost()});
				String sol = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] { this.getLoginUser(), this.getLoginHost()});	
				MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, MessageCompValues.COMPUTE, MessageStatusValues.NA, onecommand_path, prob, sol, null, null);
				messages.add(exmnMsg);
			} else if (StringUtils.notEmpty(tmpSchematicFileXml) && tmpSchematicFileXml.contains("<ORACLE_CLUSTER ") && tmpSchematicFileXml.length() > 1 && !tmpSchematicFileXml.startsWith("WARN:")) {
				found = true;
				this.setSchemaType(Constants.OneCommandEnumType.CATALOG);
				this.setSchematicFile(onecommand_path);
				this.setSchematicFileXml(tmpSchematicFileXml.trim());
				logger.fine("--> type : " + Constants.OneCommandEnumType.CATALOG);
				logger.fine("--> onecommand :" + onecommand_path);	
				return found;
			}
		}
		
		/**
		 * 2- Check and fill any match for XML files provided in EXTRA_FILE
		 * Currently only blindly chooses file 1 which is expected to be databasemachine.xml
		 */
		boolean foundExtraFiles = false;	
		// Checks EXTRA_FILE1 through EXTRA_FILE63 one index at a time, so gaps in numbering are
		// allowed; since extraFiles is a field, calling again puts the same keys again and
		// overwrites rather than duplicates them.
		for ( int j=1;  j < 64; j++ ){
			String extra_file = all_cn_data.get("EXTRA_FILE"+j);
			String extra_file_source = all_cn_data.get("EXTRA_FILE"+j+"_SOURCE");
			if(StringUtils.notEmpty(extra_file)){
				foundExtraFiles = true;
				extraFiles.put("EXTRA_FILE"+j,extra_file);
				extraFiles.put("EXTRA_FILE_SOURCE"+j,extra_file_source);
			}
		}
		
		/**
		 * If extra files were found, set variables to the extra file content.
		 * Uses extra file 1. 
		 * 
		 */
		if(extraFiles.size() > 0) {
			// Any collected extra file makes this the chosen source, whether or not its text has
			// the cluster root element; only EXTRA_FILE1 is used and the label EXTRA_REMOTE_FILES
			// is stored in place of a path.
			found = true;
			String fileText = extraFiles.get("EXTRA_FILE1");
			this.setSchematicFileXml(fileText);
			this.setSchemaType(Constants.OneCommandEnumType.CATALOG);
			this.setSchematicFile("EXTRA_REMOTE_FILES");
		} 
		
		/**
		 * 3- If none exists, check for onecommand on the local machine
		*/
		
		else if (StringUtils.notEmpty(examan_data_file_catlog) && examan_data_file_catlog.contains("<ORACLE_CLUSTER ")){
			// Collected catalog text beats collected databasemachine text; the default path is
			// recorded even though the text came from collected data.
			found = true;
			this.setSchematicFileXml(examan_data_file_catlog);
			this.setSchemaType(Constants.OneCommandEnumType.CATALOG);
			this.setSchematicFile("/opt/oracle.SupportTools/onecommand/catalog.xml");
		} else if (StringUtils.notEmpty(examan_data_file_dbmachine) && examan_data_file_dbmachine.contains("<ORACLE_CLUSTER ")){
			found = true;
			this.setSchematicFileXml(examan_data_file_dbmachine);
			this.setSchemaType(Constants.OneCommandEnumType.DATABASEMACHINE);
			this.setSchematicFile("/opt/oracle.SupportTools/onecommand/databasemachine.xml");
		}
		else if ( (StringUtils.notEmpty(this.getLoginHost()) && StringUtils.notEmpty(this.getLoginUser()) && StringUtils.notEmpty(this.getLoginPass())) || (StringUtils.notEmpty(this.getLoginHost()) && "localhost".equals(this.getLoginHost()) ) )  {
			/**
			 * 4- If no onecommand found on local machine, try with the login credentials
			 */
			found = this.initSchematicFile(this.getLoginHost(), this.getLoginUser(), this.getLoginPass());
		}
		return found;
	}
	
	/**
	 * Checks catalog.xml first, then databasemachine.xml;
	 * a file counts when it contains <ORACLE_CLUSTER 
	 * @return true if one of the files was found
	 */
	public boolean initSchematicFile(String host, String user, String pass){
		// Makes repeated calls cheap: getFileProperty and getExamanSystem call initSchematicFile
		// again, and a resolved source is not fetched twice.
		if(this.schemaType != Constants.OneCommandEnumType.INVALID && StringUtils.notEmpty(this.schematicFile) && StringUtils.notEmpty(this.schematicFileXml)){
			return true;
		}
		boolean found = false;
		boolean foundDatabaseMachineXml = false;
		boolean foundCatalogXml = false;
		// Stored credentials take priority; the arguments only fill them in when the stored ones
		// are incomplete, yet the remote reads below always use the arguments.
		if(StringUtils.notEmpty(this.getLoginHost()) && StringUtils.notEmpty(this.getLoginUser()) && StringUtils.notEmpty(this.getLoginPass())){
			
		}else if( (StringUtils.notEmpty(host) && StringUtils.notEmpty(user) && StringUtils.notEmpty(pass)) ){
			this.setLoginHost(host);
			this.setLoginUser(user);
			this.setLoginPass(pass);
		}else{
			// Without complete credentials only "localhost" in any case is tried, reading the two
			// default files through ReadStaticDataFile with empty user and password; any other
			// host returns false with no message.
			if("localhost".equalsIgnoreCase(host)){
				String code = "EXM-0019";
				String prob = "";
				String sol = "";
				ReadStaticDataFile rsdf = new ReadStaticDataFile( host, "", "", "/opt/oracle.SupportTools/onecommand/catalog.xml", messages);
				String content = rsdf.read();
				// This branch records only the type and path; schematicFileXml is not set from the
				// content read here.
				if(StringUtils.notEmpty(content) && content.contains("<ORACLE_CLUSTER ")){
					found = true;
					this.setSchemaType(Constants.OneCommandEnumType.CATALOG);
					this.setSchematicFile("/opt/oracle.SupportTools/onecommand/catalog.xml");
					foundCatalogXml = true;
				} else {
					rsdf = new ReadStaticDataFile( host, "", "", "/opt/oracle.SupportTools/onecommand/databasemachine.xml", messages);
					content = rsdf.read();
					
					if(StringUtils.notEmpty(content) && content.contains("<ORACLE_CLUSTER ")){
						found = true;
						this.setSchemaType(Constants.OneCommandEnumType.DATABASEMACHINE);
						this.setSchematicFile("/opt/oracle.SupportTools/onecommand/databasemachine.xml");
						foundDatabaseMachineXml = true;
					} 
				}
				
				// The EXM-0019 text names only the databasemachine path even though the catalog
				// file was tried first.
				if(!found){
					prob = ErrorMessageHandler.getErrorMessage(code+".problem", new Object[] { user, host, "/opt/oracle.SupportTools/onecommand/databasemachine.xml"});
					sol = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] { user, host, "/opt/oracle.SupportTools/onecommand/databasemachine.xml"});	
					MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, MessageCompValues.COMPUTE, MessageStatusValues.NA, "", prob, sol, null, null);
					messages.add(exmnMsg);
				}
				return found;
			}
			
			return false;
		}
		// getRemoteFile itself stores replies longer than 200 characters from the two default
		// paths into schematicFileXml, which is why no setter for the text is called here.
		String tmpSchematicFileXml = getRemoteFile( "/opt/oracle.SupportTools/onecommand/catalog.xml", host, user, pass); 
		// A connection-level "ERROR:" on the catalog read returns false at once, and
		// databasemachine.xml is not tried.
		if(tmpSchematicFileXml.startsWith("ERROR:")){
			/**
			 * Could not read the catalog file? Return 
			 */
			this.setErrMessage(tmpSchematicFileXml);
			String code = "EXM-5010";
			String prob = ErrorMessageHandler.getErrorMessage(code+".problem", new Object[] { user, host});
			String sol = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] { user, host});	
			MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, MessageCompValues.COMPUTE, MessageStatusValues.NA, "/opt/oracle.SupportTools/onecommand/catalog.xml", prob, sol, null, null);
			messages.add(exmnMsg);
			return false;
		}
		if (StringUtils.notEmpty(tmpSchematicFileXml) && tmpSchematicFileXml.contains("<ORACLE_CLUSTER ") && tmpSchematicFileXml.length() > 1 && !tmpSchematicFileXml.startsWith("WARN:")) {
			// Found catalog file
			found = true;
			this.setSchemaType(Constants.OneCommandEnumType.CATALOG);
			this.setSchematicFile("/opt/oracle.SupportTools/onecommand/catalog.xml");
			foundCatalogXml = true;
		}
		// A "WARN:" reply for a missing catalog file, or text without the root element, leads here
		// to the second default file.
		if(!foundCatalogXml){
			
			tmpSchematicFileXml = getRemoteFile( "/opt/oracle.SupportTools/onecommand/databasemachine.xml", host, user, pass); 
			if(tmpSchematicFileXml.startsWith("ERROR:")){
				this.setErrMessage(tmpSchematicFileXml);
				String code = "EXM-0019";
				String prob = ErrorMessageHandler.getErrorMessage(code+".problem", new Object[] { user, host, "/opt/oracle.SupportTools/onecommand/databasemachine.xml"});
				String sol = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] { user, host, "/opt/oracle.SupportTools/onecommand/databasemachine.xml"});	
				MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, MessageCompValues.COMPUTE, MessageStatusValues.NA, "/opt/oracle.SupportTools/onecommand/databasemachine.xml", prob, sol, null, null);
				messages.add(exmnMsg);
				return false;
			}
			
			if (!found && StringUtils.notEmpty(tmpSchematicFileXml) && tmpSchematicFileXml.contains("<ORACLE_CLUSTER ") && tmpSchematicFileXml.length() > 1 && !tmpSchematicFileXml.startsWith("WARN:")) {
				// Found databasemachine file
				found = true;
				this.setSchemaType(Constants.OneCommandEnumType.DATABASEMACHINE);
				this.setSchematicFile("/opt/oracle.SupportTools/onecommand/databasemachine.xml");
				foundDatabaseMachineXml = true;
			}
			// With neither file valid, EXM-0019 lists both paths and errMessage receives the
			// second reply, which may be a WARN text or file content.
			if(!foundDatabaseMachineXml && !foundCatalogXml){
				this.setErrMessage(tmpSchematicFileXml);
				String code = "EXM-0019";
				String prob = ErrorMessageHandler.getErrorMessage(code+".problem", new Object[] { user, host, "/opt/oracle.SupportTools/onecommand/databasemachine.xml, /opt/oracle.SupportTools/onecommand/catalog.xml"});
				String sol = ErrorMessageHandler.getErrorMessage(code+".solution", new Object[] { user, host, "/opt/oracle.SupportTools/onecommand/databasemachine.xml, /opt/oracle.SupportTools/onecommand/catalog.xml"});	
				MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, MessageCompValues.COMPUTE, MessageStatusValues.NA, "", prob, sol, null, null);
				messages.add(exmnMsg);
			}
		}
		return found;
	}
	
	/**
	 * Runs cat on the remote host and returns the file text or a marker: the Ssh known-exception
	 * text starting "ERROR:" for connection problems, or "WARN: Could not read file: <path>" when
	 * stderr reports a missing file. Callers branch on these prefixes, so they must stay as they
	 * are.
	 */
	public String getRemoteFile(String filePath, String host, String user, String pass){
		// Creating a plain Ssh first gives the catch block an object to query if the four-argument
		// constructor throws.
		ssh = new Ssh();
		String tmpFile = "";
		boolean knownStdError = false;
		try 
		{
			// Quoting keeps a path with spaces or quotes as one argument to cat instead of letting
			// the shell split or expand it.
			ssh = new Ssh( host, user, pass, "cat " + shellQuote(filePath));
			tmpFile = ssh.exec();
			StringBuilder buffer = ssh.getStdError();
			if(ssh.getKnownException() !=  null && ssh.getKnownException().startsWith("ERROR:")) { // Connection problem occurred
				tmpFile = ssh.getKnownException();
			}
			else if(buffer.toString().indexOf("No such file or directory")>=0){
				logger.log(Level.WARNING, "Could not read file with cat, file: " + filePath + " Error: " + buffer.toString()); 
				knownStdError = true;
				tmpFile = "WARN: Could not read file: "+ filePath ;
			}
			else if(StringUtils.notEmpty(tmpFile) && tmpFile.length() > 200 && 
					(filePath.equals("/opt/oracle.SupportTools/onecommand/catalog.xml") || filePath.equals("/opt/oracle.SupportTools/onecommand/databasemachine.xml") )																		){
					// Only the two default paths, and only replies over 200 characters, update
					// schematicFileXml here; custom paths and extra files are stored by the
					// callers.
					this.setSchematicFileXml(tmpFile);
			}
			
			// Unexpected stderr is only logged; the stdout text is still returned as the file
			// content.
			if(!knownStdError && buffer != null && buffer.toString().length() > 0)  {
				logger.log(Level.WARNING, "Unknown std.error ssh cat, file: " + filePath + " Error: " + buffer.toString()); 
			}
		}
		catch(Throwable t)
		{
			// Any throwable is turned into the Ssh known-exception text instead of propagating.
			tmpFile = ssh.getKnownException();
		}
		return tmpFile;
	}
	
	/**
	 * Wraps a value in single quotes so the remote shell takes it as one literal word.
	 * @param value the value to quote
	 * @return the quoted value
	 */
	private static String shellQuote(String value){
		// Null becomes two quotes, an empty shell argument.
		if(value == null){
			return "''";
		}
		// Each embedded quote closes the quoted run, adds an escaped quote and reopens it: a'b
		// becomes 'a'\''b', which the shell joins back into a'b.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	public ArrayList<Map<String,String>> getComponent(Constants.EngSystemNodeEnumType rackCompType){
			
		// Passing true keeps empty slots in the result.
		return getComponent(rackCompType,true);
	}
	/**
	 * Returns the rack holding the login host, or the first rack of the cluster when none matches.
	 * Also fills the rack number list.
	 * @return the rack id
	 */
	@Override
	public String discoverRackNumber(){
		// With one rack that rack is returned; with several, each rack's ITEM children are scanned
		// for an ITEM_HOSTNAME or ITEM_ADMINNAME found as a substring of loginHost, and with none,
		// "1" is used. Example: racks ["1","2"], login host "dbadm02.lab", item hostname "dbadm02"
		// in rack 2 gives "2". The unmatched fallback returns the first rack but leaves
		// discoveredRackId empty, so later getComponent calls run discovery again.
		String currentRackId = "";
		ArrayList<Map<String,String>> list = null;
		List<String> racklist = null;
		
		XmlUtils xmlUtils = new XmlUtils();
		LinkedHashMap<String, String> ht = null;
		XMLDocument xd = null;
		// Either field is enough; getXmlDocument receives both and works out which one to use.
		if(this.getSchematicFileXml() != null || this.getSchematicFile() != null) {
			try {
				xd = EsUtils.getXmlDocument(this.getSchematicFileXml(), this.getSchematicFile());
			} catch (Exception e) {
				logger.log(Level.SEVERE, " getRackList used in discoverRackId() failed.", e);
			}
			if(xd  != null){
				racklist = EsUtils.getRackList(xd);
			}	
		} 
		if(racklist != null){
			this.setRackNumberList(racklist);
		}
		// A single rack is taken without checking hosts.
		if(racklist != null && racklist.size() ==1){
			currentRackId = racklist.get(0);
			this.setDiscoveredRackId(currentRackId);
			return currentRackId;
		}
		
		boolean discoveredComputeNode = false;
		// Stays "1" when the list is null or empty, so the unmatched fallback below also yields
		// "1" in that case.
		String firstRack = "1";
		if(racklist != null && racklist.size() > 1){
			currentRackId = racklist.get(0);
			firstRack = racklist.get(0);
			boolean foundNode = false;
			// foundNode ends this loop after a match, so currentRackId stays on the matched rack.
			for(int j=0; j< racklist.size() && !foundNode; j++){
				currentRackId =  racklist.get(j);
				String xpath = "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+currentRackId+"']/ITEM/*";
				try {
					list = xmlUtils.getElements(xd, xpath, true);
					for(int i=0; i < list.size(); i++) {
						 // Each map holds one item's fields; only the hostname and admin-name keys
						 // are checked here.
						 ht = (LinkedHashMap)list.get(i);
						 String curHost = ht.get("ITEM_HOSTNAME");
						 String curHost2 = ht.get("ITEM_ADMINNAME");
						 if(ht.get("ITEM_HOSTNAME") != null || ht.get("ITEM_ADMINNAME") != null) {
							 // An item name matches the login host or a dotted prefix of it, so a
							 // short item name matches a fully qualified login host, e.g. "cel01"
							 // for "cel01.lab".
							 if(curHost != null && (this.getLoginHost().equals(curHost) || this.getLoginHost().startsWith(curHost + "."))) {
								 foundNode = true;
								 this.setDiscoveredRackId(currentRackId);
								 discoveredComputeNode = true;
								 break;
							 } else if (curHost2 != null && (this.getLoginHost().equals(curHost2) || this.getLoginHost().startsWith(curHost2 + "."))) {
								 // Verified host using adminname
								 foundNode = true;
								 this.setDiscoveredRackId(currentRackId);
								 discoveredComputeNode = true;
								 break;
							 }
						 }
						 
					 }
				} catch (Exception e){
					// A failure on one rack is logged and the next rack is still scanned.
					logger.log(Level.SEVERE, " discoverRackId() failed.", e);
				}
			}
		} else {
			logger.log(Level.INFO, " discoverRackId() using default of 1 because it failed.");
			currentRackId = "1";
		}
		
		// Also replaces the last rack id from the loop when no host matched.
		if(!discoveredComputeNode){
			//not find a node with host name on rack, just continue and use the first rack 
			currentRackId = firstRack;
		}
		
		return currentRackId;
	}
	
	/**
	 * Parses DATABASEMACHINE.XML and return list of hash map with rack number only equal to provide 
	 * @param rackCompType Type to process cell|compute|ip|pdu|kvm
	 * @return list of hash map with rack number only equal to provide 
	 */
	public ArrayList<Map<String,String>> getComponent(Constants.EngSystemNodeEnumType rackCompType, boolean includeEmpty){
		// Uses the cached rack id when one was discovered; otherwise discovery runs first, and
		// both paths end in the three-argument getComponent.
		ArrayList<Map<String,String>> list = new ArrayList<Map<String,String>>();
		String rackId = "";
		if(StringUtils.isEmpty(this.getDiscoveredRackId())){
			rackId = discoverRackNumber();
			list = getComponent(rackId, rackCompType, includeEmpty);
		} else {
			rackId = this.getDiscoveredRackId();
			list = this.getComponent(rackId, rackCompType, includeEmpty);
		}
		return list;
	}
	
	/**
	 * Parses DATABASEMACHINE.XML and return list of hash map with item type equal to provide
	 * @param rackId Rack number. 
	 * @param rackCompType Type to process cell|compute|ip|pdu|kvm|ib|ilom
	 * @param showEmptySlots 
	 * @return list of hash map with item type equal to provide
	 */
	@Override
	public ArrayList<Map<String,String>> getComponent(String rackId, Constants.EngSystemNodeEnumType rackCompType, boolean showEmptySlots){
		
		// Builds one XPath union over the rack's ITEM data, turns each ITEM into a map, keeps maps
		// whose text matches the type's regex, translates their keys with
		// EsUtils.translateMapKeys, and applies ILOM and PDU rewrites. Maps with more than four
		// entries count as populated items, smaller ones as empty slots kept only under the
		// showEmptySlots and PDU rules. An empty list comes back when there is no source or the
		// type is unknown.
		Stopwatch timer = new Stopwatch();
		timer.start();
		// Every branch of the union is limited to the RACK whose ID attribute equals rackId, so
		// items of other racks never enter the result.
		String xpath = "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/@ID|"+
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/TYPE|"+
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/HOSTNAME|"+
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ADMINNAME|"+
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ADMINIP|"+
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/CLIENTNAME|"+
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/CLIENTIP|"+	
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ILOMNAME|"+
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ILOMIP|"+	
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ILOM/NAME|"+	
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ILOM/IP|"+
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ULOC|"+
				  
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ADMIN/*|"+	
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/DNS/*|"+	
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ILOM/*|"+	
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/IBNET/*|"+	
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/VIP/*|"+		
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/CLIENT/*|"+
				  
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/RACKID|"+
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/UHEIGHT|"+
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ULOCATION|"+
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/UHEIGHT|"+
				  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/DOMAIN";
		
		ArrayList<Map<String,String>> newList = new ArrayList<Map<String,String>>();
		Map<String,String> rackLocationType = new LinkedHashMap<String,String>();
		Map<String,String> translatedMap = new LinkedHashMap<String,String>();

		XmlUtils xmlUtils = new XmlUtils();
		Map<String,String> ht = null;
		ArrayList<Map<String, String>> list = null;
		// No source at all gives an empty list and no message.
		if(StringUtils.isEmpty(getSchematicFileXml()) && StringUtils.isEmpty(getSchematicFile())){
			logger.info("Skip parsing when no datafile is provided.");
			return newList;
		}
		// Filters are applied with String.matches to the whole map text, so they are padded with
		// .* on both sides; e.g. "{RACK_ID=1, ITEM_TYPE=cell, ...}" matches ".*TYPE=cell.*".
		String filterOption = ".*";
		if(rackCompType.equals(Constants.EngSystemNodeEnumType.CELL)){
			filterOption = ".*TYPE=cell.*";
		}else if(rackCompType.equals(Constants.EngSystemNodeEnumType.IP)){
			filterOption = ".*TYPE=cisco.*";
		}else if(rackCompType.equals(Constants.EngSystemNodeEnumType.PDU)){
			filterOption = ".*TYPE=pdu.*";
		}else if(rackCompType.equals(Constants.EngSystemNodeEnumType.KVM)){
			filterOption = ".*TYPE=kvm.*";
		}else if(rackCompType.equals(Constants.EngSystemNodeEnumType.IB)){
			filterOption = ".*TYPE=ib.*";
		}else if(rackCompType.equals(Constants.EngSystemNodeEnumType.COMPUTE)){
			filterOption = ".*TYPE=comp.*";
		}else if(rackCompType.equals(Constants.EngSystemNodeEnumType.ILOM)){
			// The ILOM XPath omits ADMINIP, DOMAIN and the ADMIN, DNS, ILOM, IBNET, VIP and CLIENT
			// subtrees, keeping names, addresses and rack position of each server item.
			xpath = "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/@ID|"+
					  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/TYPE|"+
					  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/HOSTNAME|"+
					  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ADMINNAME|"+
					  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/CLIENTNAME|"+
					  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/CLIENTIP|"+	
					  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ILOMNAME|"+
					  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ILOMIP|"+	
					  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ILOM/NAME|"+	
					  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ILOM/IP|"+
					  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ULOC|"+
					  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/UHEIGHT|"+
					  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/ULOCATION|"+
					  "/ORACLE_CLUSTER/PAGE0/RACKS/RACK[@ID='"+rackId+"']/ITEM/UHEIGHT";
			/**
			 * ILOMs are taken from the cell and compute items.
			 */
			filterOption = ".*TYPE=cell.*|.*TYPE=comp.*";
		}else{
			// Any type besides the seven handled above returns an empty list.
			logger.severe("Failed to provide a valid Eng. System component type for Xpath matching.");
			return newList;
		}
		
		
		try {
			
			// The document is parsed again on every call from the stored text or path; nothing is
			// cached between calls.
			XMLDocument xd = EsUtils.getXmlDocument(this.getSchematicFileXml(), this.getSchematicFile());
			list = xmlUtils.getElements(xd, xpath, true);
			
			// Counts every item passing the filter, populated or empty, and gives PDUs without a
			// ULOC their position.
			int itemTypeCount = 0;
			for(int i=0; i < list.size(); i++) 
			{
				//Gets item [i] of the map list
				ht = list.get(i);
				String dumpMapText = ht.toString();
				if(filterOption != null && filterOption.length() > 0 && dumpMapText.matches(filterOption))
				{ 
					//Test for selecting rack type and getting some properties
					++itemTypeCount;
					// Maps with four or fewer entries go to the empty-slot branch below.
					if(ht.size() > 4) { // This should check if the set has data, has keys 
						boolean ignoreComp = false;
						
						// pdu uloc may be missing in the onecommand file
						if(ht.get("ITEM_ULOC") == null && rackCompType.equals(Constants.EngSystemNodeEnumType.PDU)){
							// Evaluates as (itemTypeCount - 1) + "", so the third matching PDU
							// without a ULOC gets RACK_BEGIN_POSITION "2" and height "1".
							ht.put("RACK_BEGIN_POSITION", itemTypeCount-1 + "");
							ht.put("RACK_HEIGHT", "1");
						}else if(rackCompType.equals(Constants.EngSystemNodeEnumType.PDU)){
							ht.put("RACK_BEGIN_POSITION",ht.get("ITEM_ULOC"));
							ht.put("RACK_HEIGHT", "1");
						}
						
						
						translatedMap = EsUtils.translateMapKeys(ht);
						// Records which item type sits at each begin position; the empty-slot
						// branch reads this, so an empty slot is judged only against populated
						// items that came earlier in document order.
						rackLocationType.put(translatedMap.get("RACK_BEGIN_POSITION"), translatedMap.get("ITEM_TYPE"));
						
						// The ILOM rewrite applies only when the schema type is DATABASEMACHINE or
						// CATALOG; for STATICDATA_FILE_XML the translated map keeps its original
						// item type.
						if(rackCompType.equals(Constants.EngSystemNodeEnumType.ILOM) && 
								(this.getSchemaType().equals(Constants.OneCommandEnumType.DATABASEMACHINE) || 
								this.getSchemaType().equals(Constants.OneCommandEnumType.CATALOG) || 
								this.getSchemaType().equals("EXTRA_REMOTE_FILES"))) {
							
							/**
							 * Set ILOM type to either compute or cell
							 * Change Item type to ilom
							 * Keep parent to either ADMIN NAME or ITEM_HOSTNAME
							 */
							String tmpItemType = ht.get("ITEM_TYPE");
							// Reads the type from the untranslated map ht, while ADMIN_NAME below
							// comes from the translated map.
							if(tmpItemType.matches("comp.*")){ 
								translatedMap.put("ILOM_TYPE", "compute");
							} else	if(tmpItemType.matches("cell.*")){ 
								translatedMap.put("ILOM_TYPE", "cell");
							}

							String tmpParentHost = ht.get("ITEM_HOSTNAME");
							String tmpParentHost2 = translatedMap.get("ADMIN_NAME");
							// Set parent host to map
							if(StringUtils.notEmpty(tmpParentHost)){ 
								translatedMap.remove("ITEM_HOSTNAME");
								translatedMap.put("PARENT_HOST", tmpParentHost);
							} else if(StringUtils.notEmpty(tmpParentHost2)) { 
								translatedMap.remove("ADMIN_NAME");
								translatedMap.put("PARENT_HOST", tmpParentHost2);
							}
							// Remove ITEM_TYPE and put ilom so it can be easy to filter base on collection targets
							translatedMap.put("ITEM_TYPE", "ilom");
						}else if(rackCompType.equals(Constants.EngSystemNodeEnumType.PDU)){
							// A missing admin name becomes "" so the regex below can run.
							String hostName = translatedMap.get("ADMIN_NAME")!=null?translatedMap.get("ADMIN_NAME"):"";
							logger.info("## PDU from onecommand: " + hostName);
							// Admin names matching a pattern go right, all others left; e.g.
							// "r1pdua" gives right and "r1pdub" gives left, while ".*pdu01" has no
							// trailing .* and needs the name to end with pdu01.
							if(hostName.matches(".*pdua.*|.*pdu0a.*|.*pdu1.*|.*pdu01")){
								translatedMap.put("RACK_FRONT_SIDE", "right");
							}else{
								translatedMap.put("RACK_FRONT_SIDE", "left");
							}
							
							// The position was recorded just above, so this mostly requires a
							// non-empty ADMIN_NAME and a non-null item type; failing entries are
							// logged key by key and dropped.
							if(StringUtils.notEmpty(translatedMap.get("ADMIN_NAME") ) && rackLocationType.get(translatedMap.get("RACK_BEGIN_POSITION")) != null)  {
								
							}else {
								ignoreComp = true;
								logger.info("Exadata: Skipping entry..");
								logger.info("Exadata: val1:" + translatedMap.get("ADMIN_NAME") + ", val2:" + translatedMap.get("RACK_BEGIN_POSITION"));
								for (String key : ht.keySet()) {
									String value = ht.get(key);
									logger.info(".." + key + ":" + value );	
								}
							}
							
						}
						
						if(!ignoreComp)
							newList.add(translatedMap);
						
					} else {
						// Empty slots are handled when showEmptySlots is set, and PDU slots
						// always.
						if(showEmptySlots || rackCompType.equals(Constants.EngSystemNodeEnumType.PDU)){
							translatedMap = EsUtils.translateMapKeys(ht);
							if(rackCompType.equals(Constants.EngSystemNodeEnumType.PDU)){
								String hostName = translatedMap.get("ADMIN_NAME")!=null?translatedMap.get("ADMIN_NAME"):"";
								logger.info("## PDU from onecommand: " + hostName);
								if(hostName.matches(".*pdua.*|.*pdu0a.*|.*pdu1.*|.*pdu01")){
									translatedMap.put("RACK_FRONT_SIDE", "right");
								}else{
									translatedMap.put("RACK_FRONT_SIDE", "left");
								}
							}
							// Without showEmptySlots (PDUs only) a slot is kept when it has an
							// admin name and a populated item already holds its position; with
							// showEmptySlots it is kept only when no populated item claimed that
							// position yet.
							if(!showEmptySlots){
								if(StringUtils.notEmpty(translatedMap.get("ADMIN_NAME") ) && rackLocationType.get(translatedMap.get("RACK_BEGIN_POSITION")) != null)  {
									newList.add(translatedMap);	
								}else {
									logger.info("Exadata: Skipping entry..");
									for (String key : ht.keySet()) {
										String value = ht.get(key);
										logger.info(".." + key + ":" + value );	
									}
								}
							}else if(rackLocationType.get(translatedMap.get("RACK_BEGIN_POSITION")) == null) {
									newList.add(translatedMap);
							}
						}
					} 
				}
			}
			
		} catch (Exception e){
			
			/**
			 * This is not a real error, just log a message.
			 */
			exmnMsg = new MessageTypeWrapper();
			// Parse or XPath failures become a WARN EXM-5006 message with the XPath in the raw
			// text, and any maps built before the failure are still returned.
			exmnMsg.setCode("EXM-5006");
			
			String problem = ErrorMessageHandler.getErrorMessage("EXM-5006.problem", null);
			String solution = ErrorMessageHandler.getErrorMessage("EXM-5006.solution", null);
			
			exmnMsg.setProblem(problem);
			exmnMsg.setSolution(solution);
			exmnMsg.setLevel(MessageLevelValues.WARN);
			exmnMsg.setStatus(MessageStatusValues.NA);
			exmnMsg.setField("databasemachine.xml");
			exmnMsg.setComp(MessageCompValues.COMPUTE);
			exmnMsg.setRawMessage("getComponent with xpath on onecommand file: "+xpath + " e="+ e);
			
			messages.add(exmnMsg);
			
			logger.log(Level.SEVERE, "Problem parsing onecommand xml: ", e);
			
		}
		
		// Elapsed time is logged on every call, since each call parses the document anew.
		logger.info("getComponent() onecommand "+rackCompType +" [Time taken "+timer.getElapsedMsecString()+ " milliseconds]");
		
		return newList;
		
	}
	
	/**
	 * Returns the first component whose map text matches the regex, clearing every map before it
	 * in place; with no match the last map is returned empty, and with no components null is
	 * returned. Clearing only touches this call's list, since getComponent builds new maps each
	 * time.
	 */
	public Map<String,String> getExamanPropertyMap(Constants.EngSystemNodeEnumType rackCompType, String match){
		  
		  Map<String,String> mapComponent = null;
			ArrayList<Map<String,String>> mapList = this.getComponent(rackCompType);
	    String mapLine = "";
	    for(int i=0; i < mapList.size(); i++) {
	    	mapComponent = mapList.get(i);
	    	mapLine = mapComponent.toString();
	      if (!mapLine.matches(match)) {
	        mapComponent.clear();
	      } else {
	        break;
	      }
	    }
	    return mapComponent;
	  }
	
	/**
	 * getExamanPropertyList returns a list of maps, it matches with regex expression provided.
	 * @param rackCompType cell|compute|ip|ib|ilom|pdu|kvm
	 * @param match Regex expression to use for filtering XML components
	 * @return List of maps 
	 */
	@Override
	public ArrayList<Map<String,String>> getExamanPropertyList(Constants.EngSystemNodeEnumType rackCompType, String match){
		// Keeps components whose whole map text matches, clearing the others in place; patterns
		// usually need .* on both ends to match.
		ArrayList<Map<String,String>> mapList = this.getComponent(rackCompType);
		ArrayList<Map<String,String>> list = new ArrayList<Map<String,String>>();
		  Map<String,String> mapComponent = null;
	    String mapLine = "";
	    for(int i=0; i < mapList.size(); i++) {
	      mapComponent = mapList.get(i);
	      mapLine = mapComponent.toString();
	      if (mapLine.matches(match)) {
	    	  list.add(mapComponent);
	      } else {
	        mapComponent.clear();
	      }
	    }
	    return list;
	  }
	
	
	@Override
	public ArrayList<String> getExamanProperty(Constants.EngSystemNodeEnumType rackCompType, String getKey)
	{
		// Collects the value at getKey from every component, skipping null and empty values; the
		// type branches all do the same lookup and differ only in the debug text they append.
		String retValue = "";
		String debug = "";
		ArrayList<Map<String, String>> mapList = this.getComponent(rackCompType);
		ArrayList<String> list = new ArrayList<String>();
		
		Map<String,String> mapComponent = null;
		for(int i=0; i < mapList.size(); i++) 
		{
			debug.concat("component ");
			mapComponent = mapList.get(i);
			
			if(rackCompType.equals(Constants.EngSystemNodeEnumType.CELL))
			{
				retValue = mapComponent.get(getKey);
				if(StringUtils.notEmpty(retValue)){
					list.add(retValue);
				}
				debug = debug + "\n ... cell node: " + retValue;
			}
			else if(rackCompType.equals(Constants.EngSystemNodeEnumType.COMPUTE))
			{
				retValue = mapComponent.get(getKey);
				if(StringUtils.notEmpty(retValue)){
					list.add(retValue);
				}
				debug = debug + "\n ... compute node";
			}
			else if(rackCompType.equals(Constants.EngSystemNodeEnumType.KVM))
			{
				retValue = mapComponent.get(getKey);
				if(StringUtils.notEmpty(retValue)){
					list.add(retValue);
				}
				debug = debug + " \n ... to KVM node";
			}
			else if(rackCompType.equals(Constants.EngSystemNodeEnumType.PDU))
			{
				retValue = mapComponent.get(getKey);
				if(StringUtils.notEmpty(retValue)){
					list.add(retValue);
				}
				debug = debug + "\n ... to PDU node";
			}
			else if(rackCompType.equals(Constants.EngSystemNodeEnumType.IP))
			{
				retValue = mapComponent.get(getKey);
				if(StringUtils.notEmpty(retValue)){
					list.add(retValue);
				}
				debug = debug + "\n ... to IP node";
			}
			else if(rackCompType.equals(Constants.EngSystemNodeEnumType.IB))
			{
				retValue = mapComponent.get(getKey);
				if(StringUtils.notEmpty(retValue)){
					list.add(retValue);
				}
				debug = debug + "\n ... to IB node";
			}
			else if(rackCompType.equals(Constants.EngSystemNodeEnumType.ILOM))
			{
				retValue = mapComponent.get(getKey);
				if(StringUtils.notEmpty(retValue)){
					list.add(retValue);
				}
				debug = debug + "\n ... to ILOM node";
			}
		}
		return list;
	}
	
	/**
	 * Uses JAXB
	 * @param comp
	 * @return Components xml
	 */
	public String generateExamanXml(ComponentsType comp){
		// The stream is created before the try so whatever was written, possibly nothing, is
		// returned when marshalling fails.
		ByteArrayOutputStream esXML = new ByteArrayOutputStream();
		 
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(ComponentsType.class);
		 
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
		 
			// output pretty printed
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// Wrapping in a JAXBElement with the QName Components gives the output that root
			// element; ComponentsType is marshalled through the wrapper rather than directly.
			JAXBElement<ComponentsType> je2 = new JAXBElement(new QName("Components"), ComponentsType.class, comp);
			jaxbMarshaller.marshal(je2, esXML);
			 
		  } catch (JAXBException e) {
			System.out.println(e.toString());
		  }
		// ByteArrayOutputStream.toString decodes with the platform default charset.
		return esXML.toString();
	}
	
	
	/**
	 * Display the Components object as an Xml string
	 */
	@Override
	public String getExamanSchemaComponentsXml(Constants.EngSystemNodeEnumType[] components) {
		// Starts from the current comp field rather than a new object, so the output depends on
		// what earlier builders left in it.
		String examanXml = "";
		for(Constants.EngSystemNodeEnumType item : components)
	    {
			ArrayList<Map<String, String>> mapList = getComponent(item);
			// Types are processed in array order, and each populateExaman call receives the comp
			// returned by the previous one.
			comp = EsUtils.populateExaman(mapList, item, comp, messages);
	    }
		examanXml = generateExamanXml(comp);
		return examanXml;
	}
	
	public ComponentsType getExamanSchemaComponents(Constants.EngSystemNodeEnumType[] components)
	{
		String examanXml = "";
		
		for(Constants.EngSystemNodeEnumType item : components)
	    {
			ArrayList<Map<String, String>> mapList = getComponent(item);
			// Same accumulation as above, returning the field itself.
			comp = EsUtils.populateExaman(mapList, item, comp, messages);
	    }
		return comp;
	}
	
	/* (non-Javadoc)
	 * @see oracle.sysman.gcagent.addon.examan.view.ESPropertiesInterface#getExamanSchemaXml()
	 */
	@Override
	public String getExamanSchemaXml(){
		
		// Returns all racks without empty slots; initSchematicFile runs first so getExamanSystem
		// finds a chosen source.
		boolean showEmptyRacks = false;
		boolean showAllRacks = true;
		initSchematicFile();
		ExamanSystem eSys = getExamanSystem(showEmptyRacks, showAllRacks);
		String xml = generateExamanSystemXML(eSys);
		
		return xml;
	}
	
	public String getExamanSchemaXml(boolean showEmptyRacks){
		// Seven types in a fixed order, each for the discovered rack only, accumulated into the
		// current comp field.
		Constants.EngSystemNodeEnumType[] c = {Constants.EngSystemNodeEnumType.CELL,
				Constants.EngSystemNodeEnumType.COMPUTE,
				Constants.EngSystemNodeEnumType.IP,
				Constants.EngSystemNodeEnumType.IB,
				Constants.EngSystemNodeEnumType.ILOM,
				Constants.EngSystemNodeEnumType.KVM,
				Constants.EngSystemNodeEnumType.PDU
				};

		String examanXml = "";
		for(Constants.EngSystemNodeEnumType item : c)
		{
			ArrayList<Map<String, String>> mapList = getComponent(item, showEmptyRacks );
			comp = EsUtils.populateExaman(mapList, item, comp, messages);
		}
		examanXml = generateExamanXml(comp);
		return examanXml;
	}
	
	/* (non-Javadoc)
	 * @see oracle.sysman.gcagent.addon.examan.view.ESPropertiesInterface#getExamanSchemaComponents(boolean)
	 */
	@Override
	public ComponentsType getExamanSchemaComponents(boolean showEmptyRacks){
		// An empty rack id means the discovered rack is used.
		return getExamanSchemaComponents( showEmptyRacks, "");
	}
	
	public ComponentsType getExamanSchemaComponents(boolean showEmptySlots, String rackId){
		
		Constants.EngSystemNodeEnumType[] c = {Constants.EngSystemNodeEnumType.CELL,
				Constants.EngSystemNodeEnumType.COMPUTE,
				Constants.EngSystemNodeEnumType.IP,
				Constants.EngSystemNodeEnumType.IB,
				Constants.EngSystemNodeEnumType.ILOM,
				Constants.EngSystemNodeEnumType.KVM,
				Constants.EngSystemNodeEnumType.PDU
				};
		// A fresh object per call, so getExamanSystem gets separate components for each rack it
		// builds.
		comp = new ComponentsType();
		ArrayList<Map<String, String>> mapList = null;
		for(Constants.EngSystemNodeEnumType item : c)
		{
			if (StringUtils.isEmpty(rackId)) {
				mapList = getComponent(item, showEmptySlots );
			} else {
				mapList = this.getComponent(rackId, item, showEmptySlots );
			}
			comp = EsUtils.populateExaman(mapList, item, comp, messages);
		}
		return comp;
	}
	
	/* (non-Javadoc)
	 * @see oracle.sysman.gcagent.addon.examan.view.ESPropertiesInterface#getMultiRackSchemaComponents(oracle.sysman.gcagent.addon.examan.model.ComponentsType, oracle.sysman.gcagent.addon.examan.utils.Constants.EngSystemNodeEnumType[], boolean, java.lang.String)
	 */
	@Override
	public ComponentsType getMultiRackSchemaComponents(ComponentsType comp, Constants.EngSystemNodeEnumType[] c, boolean showEmptySlots, String rackId){
		// A null argument gets a new object; otherwise results are added to the caller's object,
		// so several racks can be merged into one.
		if(comp == null){
			comp = new ComponentsType();
		}
		ArrayList<Map<String, String>> mapList = null;
		for(Constants.EngSystemNodeEnumType item : c)
		{
			if (StringUtils.isEmpty(rackId)) {
				mapList = getComponent(item, showEmptySlots );
			} else {
				mapList = this.getComponent(rackId, item, showEmptySlots );
			}
			comp = EsUtils.populateExaman(mapList, item, comp, messages);
		}
		return comp;
	}
	
	public ExamanSystem getExamanSystem( boolean showEmptyRacks){
		return getExamanSystem(showEmptyRacks, false);
	}
	
	/**
	 * For each listed rack, or only the active one unless showAllClusterNodes is set, builds the
	 * components and then fills rack serial, machine type, the setIsZDBLRA flag, base name prefix,
	 * system type and discovered-from. A source is chosen first when no text is stored.
	 */
	public ExamanSystem getExamanSystem( boolean showEmptyRackSlots, boolean showAllClusterNodes){
		ExamanSystem eSys = new ExamanSystem();
		ObjectFactory obj = new ObjectFactory();
		String rackId = "";
		if(StringUtils.isEmpty(this.getSchematicFileXml())){
			initSchematicFile();
		}
		
		RackType rack = obj.createRackType();	
		// Discovery runs before the list is read so the list reflects the current document.
		String activeRackId = discoverRackNumber();	
		List<String> list = this.getRackNumberList();
		// Used nowhere below; a null list builds no racks and returns an empty ExamanSystem.
		int rackCount = list==null?0:list.size();
		ComponentsType comp = obj.createComponentsType();
		if(list != null){
			for(int j=0; j< list.size() ; j++){
				rackId =  list.get(j);
				if(showAllClusterNodes || rackId.equals(activeRackId)) {
					logger.info("RACK ID=" + rackId + " showAllRacks: "+showAllClusterNodes +" or only discovered, empty components: "+ showEmptyRackSlots);
					
					comp = this.getExamanSchemaComponents(showEmptyRackSlots, rackId);
					rack = obj.createRackType();
					// Collected RACK_SERIAL is used when the rack id is empty, "NA", or a single
					// character such as "1"; a two-character id such as "10" gets no serial here,
					// and the catalog value below can override it.
					String rack_id =	this.all_cn_data.get("RACK_SERIAL");
					if(StringUtils.isEmpty(rackId) || "NA".equals(rackId) ) {
						rack.setRackSerial(rack_id);
					}else if( rackId.length() == 1 && StringUtils.notEmpty(rack_id) ) {
						rack.setRackSerial(rack_id);
					}
					boolean zdlra = false;
					Map<String, String> staticCatalogMap = new LinkedHashMap<String, String>();
					String machineTypes = "";
					String BNP = "";
					//Check catalog for machinetypes and rack serial
					try{
						// Catalog keys carry the rack id, e.g. rack "1" reads RACK1.MACHINETYPES
						// and RACK1.RACK_SERIAL; a serial made only of zeros such as "0000" is
						// logged and not set.
						staticCatalogMap = this.getFileProperty("catalog.xml", ".*");
						machineTypes = staticCatalogMap.get("RACK"+rackId+".MACHINETYPES");
						String rackSerialNumber = staticCatalogMap.get("RACK"+rackId+".RACK_SERIAL");
						if(rackSerialNumber.matches("0+")){
							logger.info("Serial number is invalid for rackId:"+rackId+":"+rackSerialNumber);		
						}else{
							logger.info("Serial number is valid for rackId:"+rackId+":"+rackSerialNumber);
							rack.setRackSerial(rackSerialNumber);
						}
						// Calculating if ZDLRA
						if(all_cn_data.get("EM_PARAM") != null){
							zdlra = EsUtils.processZdlra(this.getSchematicFileXml(), all_cn_data.get("EM_PARAM"));
							if(zdlra){
								zdlra = true;
								rack.setIsZDBLRA(1);
							}else if(machineTypes != null && machineTypes.toUpperCase().indexOf("ZDLRA") > -1){
								rack.setIsZDBLRA(1);
								zdlra = true;
							}else{
								rack.setIsZDBLRA(0);
							}
						}
						
						// EXPANSION in the machine types wins over the ZDLRA result; anything else
						// gets the default type.
						if (machineTypes != null && machineTypes.toUpperCase().indexOf("EXPANSION") > -1) {
							rack.setRackMachineType("EXADATA_STORAGE_EXPANSION");
						} else if(zdlra){
							rack.setRackMachineType("ZDLRA");
							logger.info("#### MachineTypes: " + machineTypes + ", therefore setRackMachineType:  " + "ZDLRA");
						}else{
							rack.setRackMachineType("EXADATA");
						}
						BNP = staticCatalogMap.get("PAGE0.PREFIX");
						
					}catch(Exception ex){
						String es_type = "exadata";
						// Any failure in the block above becomes a WARN EXM-5000 message and the
						// rack is still built from what was set so far.
						String code = "EXM-5000";
						String prob = ErrorMessageHandler.getErrorMessage(code+".problem", new Object[] { this.loginHost });
						String sol = ErrorMessageHandler.getErrorMessage(code+".solution", null);	
						MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.WARN, ExamanDiscoverUtil.convertTypeToMessageSysType(es_type), MessageCompValues.COMPUTE, MessageStatusValues.UNKNOWN,null, prob,sol,null,null);
						exmnMsg.setRawMessageFromException(ex);
						messages.add(exmnMsg);
					}
					
					// Calculating base name prefix
					if(StringUtils.notEmpty(staticCatalogMap.get("PAGE0.PREFIX"))){
						BNP = staticCatalogMap.get("PAGE0.PREFIX");
						logger.info("--> BNP from Static File: PAGE0.PREFIX: "+BNP);	
						rack.setBaseNamePrefix(BNP);
					} else {
						BNP = staticCatalogMap.get("RACK"+rackId+".PREFIX");
						logger.info("--> BNP from Static File: RACK"+rackId+".PREFIX"+BNP);	
						if(StringUtils.notEmpty(BNP)){
							rack.setBaseNamePrefix(BNP);
						}
					}
					if(StringUtils.isEmpty(BNP)) {
						Map<String, String> paramMap = getFileProperty("em.param", "RACK"+rackId+".PREFIX");
						String rackBNP = paramMap.get("RACK"+rackId+".PREFIX");
						if(StringUtils.notEmpty(rackBNP)){
							rack.setBaseNamePrefix(rackBNP);
						}
					}
					
					String RACK_BASE="";			
					// System type order: trimmed ENG_SYSTEM_SUBTYPE, then a value from
					// CPU_INFO_CMD with server model "XX" when none was collected, then one from
					// the catalog machine types.
					String cpuModel = this.all_cn_data.get("CPU_INFO_CMD");
					String serverModel = this.all_cn_data.get("SERVER_MODEL");
					String engSystemSubtype = this.all_cn_data.get("ENG_SYSTEM_SUBTYPE");
					if(StringUtils.notEmpty(engSystemSubtype)){
						RACK_BASE = engSystemSubtype.trim();
						logger.info("discoverESRackType engSystemSubtype: "+engSystemSubtype+" -> " + RACK_BASE);
					} else if(cpuModel!=null) {
						if(StringUtils.isEmpty(serverModel)) {
							serverModel = "XX";
						}
						RACK_BASE = EsUtils.getSystemType(cpuModel, serverModel);
						logger.info("discoverESRackType EsUtils.getSystemType from cpuMode: "+cpuModel+" ->" +RACK_BASE);
					}
					if(StringUtils.isEmpty(RACK_BASE) && StringUtils.notEmpty(machineTypes)) {
						RACK_BASE = EsUtils.getStaticSystemType(machineTypes);
					}
					if(StringUtils.notEmpty(RACK_BASE)){
						rack.setSystemType( RACK_BASE );
					}
					rack.setId(rackId);
					rack.setRackNumber(rackId);
					//discoveredFrom set to host
					String host_name = this.all_cn_data.get("HOST_NAME");
					// For a "localhost" login the collected HOST_NAME is reported, so the rack
					// shows a real host name.
					if(this.getLoginHost().equals("localhost")){
						rack.setDiscoveredFrom(host_name);
					} else {
						rack.setDiscoveredFrom(this.getLoginHost());
					}
					
					rack.setMachineSize( 42);
					rack.setComponents(comp);
					
					eSys.getRacks().add(rack);
					// New objects after each rack so the next iteration cannot change the rack
					// just added.
					comp = obj.createComponentsType();
					rack = obj.createRackType();
				}
			}
		}
		
		
		return eSys;
	}
	
	/**
	 * On JAXBException a hand-built document carrying the exception message under code EXM-4020 is
	 * returned, so callers always receive XML text.
	 */
	public static String generateExamanSystemXML(ExamanSystem eSys){
		
		String examanXML = null;
		try {
		  ByteArrayOutputStream esXML = new ByteArrayOutputStream();
		  JAXBContext jaxbContext = JAXBContext.newInstance(ExamanSystem.class);
		  Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
		  // output pretty printed
		  jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		  jaxbMarshaller.marshal(eSys, esXML);
		  examanXML = esXML.toString();
		  } catch (JAXBException ex) {
			examanXML = "<examanSystem><Racks id=\"1\"><Messages><Seq>0</Seq><Code>EXM-4020</Code><Level>ERROR</Level><Problem>Unexpected exception:" +
		                ex.getLocalizedMessage()+"</Problem><Solution>Please send the details of this condition Oracle Support.</Solution>" +
				        "</Messages></Racks></examanSystem>";
		  }
		  return examanXML;
	}
	
	
	/**
	 * Prints the host names of the cell and compute nodes of each rack
	 * @param eSys
	 */
	public void showExamanSystem(ExamanSystem eSys){

		// Prints the ITEM_HOSTNAME properties of each rack's cell and compute nodes to standard
		// output.
		System.out.println("\n#### SHOW SYSTEM: ");
		List<RackType> racks = eSys.getRacks();
		ObjectFactory obj = new ObjectFactory();
		CellNodeType cell = null;
		ComputeNodeType comp=null;
		RackType rack = obj.createRackType();

		int i =0;
		for(int j=0; j < racks.size(); j++){
			rack = racks.get(j);
			System.out.println("\n### RACK ID=" + rack.getId());
			
			for(int c=0; c < rack.getComponents().getCellNodes().size() ;c++){
				cell = rack.getComponents().getCellNodes().get(c);
				for(i=0; i< cell.getProperties().getProperty().size();i++){
					String name = cell.getProperties().getProperty().get(i).getNAME();
					String value = cell.getProperties().getProperty().get(i).getVALUE();
					if(name.equals("ITEM_HOSTNAME") || name.equals("ITEM_HOSTNAME")){
						System.out.println(" " + name + " " + value);
					}
				}
			}
						
			for(int c=0; c < rack.getComponents().getComputeNodes().size() ;c++){
				comp = rack.getComponents().getComputeNodes().get(c);
				for(i=0; i< comp.getProperties().getProperty().size();i++){
					String name = comp.getProperties().getProperty().get(i).getNAME();
					String value = comp.getProperties().getProperty().get(i).getVALUE();
					if(name.equals("ITEM_HOSTNAME")){
						System.out.println(" " + name + " " + value);
					}
				}
			}

		}

	}
	
	
	
	/**
	 * @param fileXml the file content in string format
	 * @param matchParamKey If provided with ".*" returns all values, else returns only the matching keys.
	 * @return Hash of properties from a map list obtained by parsing the panel list of the XML_CLUSTER file
	 */
	public Map<String,String> getExadataXmlFileProperty( String fileXml, String matchParamKey)
	{	
		// Flattens the XML text into a key map with ExadataXmlParser.createMap and filters it with
		// keyMatch. Empty input returns an empty map at once; parse failures add EXM-5006 (SAX
		// errors) or EXM-4019 (anything else) and keyMatch then runs on the empty map.
		Stopwatch timer = new Stopwatch();
		timer.start();
		logger.info("--> getExadataXmlFileProperty() matchParamKey="+matchParamKey);
		Map<String, String> map = new LinkedHashMap<String, String>();
		ExadataXmlParser dm = new ExadataXmlParser();
		Map<String,String> ht = new LinkedHashMap<String,String>();
		try 
		{
			if(StringUtils.isEmpty(fileXml)) {
				logger.log(Level.SEVERE, "getExadataXmlFileProperty() fileXml is EMPTY! ");
				return ht;
			}
			// Trimming matters because an XML declaration preceded by whitespace is rejected by
			// XML parsers.
			fileXml = fileXml.trim();
			ht = dm.createMap(fileXml);
		} catch(SAXParseException e) {
		  /**
			 * This is not a real error, just log a message.
             * EXM-5006=Problem parsing onecommand XML with xpath: <xpath>
			 */
			exmnMsg = new MessageTypeWrapper();
						
			exmnMsg.setCode("EXM-5006");
			
			String problem = ErrorMessageHandler.getErrorMessage("EXM-5006.problem", null);
			String solution = ErrorMessageHandler.getErrorMessage("EXM-5006.solution", null);
			
			exmnMsg.setProblem(problem);
			exmnMsg.setSolution(solution);
			exmnMsg.setLevel(MessageLevelValues.WARN);
			exmnMsg.setStatus(MessageStatusValues.NA);
			exmnMsg.setField("databasemachine.xml");
			exmnMsg.setComp(MessageCompValues.COMPUTE);
			exmnMsg.setRawMessage("getExadataXmlFileProperty with xpath on onecommand file match: "+matchParamKey + " e="+ e);
			
			messages.add(exmnMsg);
			logger.log(Level.SEVERE, "getExadataXmlFileProperty() Problem parsing onecommand xml with SAXParseException: " + e);
			
		} catch (Exception ex){
			// EXM-4019=Problem occurred parsing file: <fileName>
			logger.log(Level.SEVERE, "getExadataXmlFileProperty() could not read file Exception: " + ex);
			
			String code = "EXM-4019";
			// The whole file text is passed as the file-name parameter of the EXM-4019 problem
			// text.
			String problem = ErrorMessageHandler.getErrorMessage(code+".problem", new Object[] { fileXml });
			String solution = ErrorMessageHandler.getErrorMessage(code+".solution", null);
			
			exmnMsg = new MessageTypeWrapper(code, MessageSysTypeValues.EXADATA, MessageCompValues.EXAMAN, 
							MessageStatusValues.NA, "databasemachine.xml", problem, solution,	null,ex.getLocalizedMessage());
			
			messages.add(exmnMsg);
			
		}
		//match values fields have to be converted to Map keys/values
		map = ExadataXmlParser.keyMatch(ht, matchParamKey);
		logger.info("getExadataXmlFileProperty() [Time taken "+timer.getElapsedMsecString()+ " milliseconds]");
		return map;
	}
	
	@Override
	public Map<String, String> getFileProperty(String fileType, String matchParamKey){
		// Requires a "localhost" login or complete credentials, otherwise adds EXM-5007. em.param
		// comes from collected data, catalog.xml goes through the source chain, any other
		// non-empty type parses the collected static data, and the rest add EXM-5008.
		Map<String,String> map = new LinkedHashMap<String,String>();
		boolean processFileLines = false;
		if("localhost".equals(this.getLoginHost()) ||  (!StringUtils.isEmpty(this.getLoginHost()) && !StringUtils.isEmpty(this.getLoginUser()) && !StringUtils.isEmpty(this.getLoginPass()))) {
			String fileText = "";
			if("em.param".equals(fileType)) {
				map = EsUtils.getEmParam( all_cn_data, matchParamKey);
			} else if("catalog.xml".equals(fileType)) {
				// Runs source selection again; its earlier choices and the extraFiles map decide
				// which text is parsed below.
				boolean okFile = initSchematicFile();
				boolean useExamanData = false;
				String examan_data_file_catalog = all_cn_data.get("ONECOMMAND_CATALOG_XML");
				String examan_data_file_dbmachine = all_cn_data.get("ONECOMMAND_DBMACHINE_XML");
				// Order: extra file 1, then the stored text when the type is CATALOG, then
				// collected catalog text, then collected databasemachine text, and last a remote
				// read of schematicFile.
				if(okFile && extraFiles.size() > 0) { 
					useExamanData = true;
					logger.info(" onecommand file = "+"extra_file1");
					fileText = extraFiles.get("EXTRA_FILE1");
					this.setSchematicFileXml(fileText);
				} else if(okFile && this.getSchemaType().equals(Constants.OneCommandEnumType.CATALOG) && StringUtils.notEmpty(this.getSchematicFileXml())) { 
					useExamanData = true;
					logger.info(" catalog.xml from custom path onecommand_path= "+this.getSchematicFile());
					fileText = this.getSchematicFileXml();
				} else if(okFile && this.getSchemaType().equals(Constants.OneCommandEnumType.CATALOG) && StringUtils.notEmpty(examan_data_file_catalog)) { 
					useExamanData = true;
					logger.info(" catalog.xml from examan_data.sh file ");
					fileText = examan_data_file_catalog;
					this.setSchematicFileXml(fileText);
				}else if(okFile && this.getSchemaType().equals(Constants.OneCommandEnumType.DATABASEMACHINE) && StringUtils.notEmpty(examan_data_file_dbmachine)) { 
					useExamanData = true;
					fileText = examan_data_file_dbmachine;
					this.setSchematicFileXml(fileText);
					logger.info(" databasemachine.xml from examan_data.sh file ");
				} else if(okFile){
					// Reached for other schema types such as STATICDATA_FILE_XML, or when no
					// collected text applies; the stored path is read again over SSH.
					fileText = getRemoteFile( this.getSchematicFile(), this.getLoginHost(), this.getLoginUser(), this.getLoginPass());
				}
				// WARN or ERROR replies leave the map empty, and so does a recorded exception on
				// the ssh field, unless the text came from collected data.
				if(fileText.startsWith("WARN")) {
					processFileLines = false;
				} else if(fileText.startsWith("ERROR")){
					// Reading the file failed, return an empty map
					logger.log(Level.SEVERE, "getFileProperty(fileType="+fileType+") getSchematicFile(): "+ this.getSchematicFile() + " failed from host: "+ this.getLoginHost());
					processFileLines = false;
				} else if (!useExamanData && ssh != null && ssh.getLastException() != null) {
					// The last ssh call failed
					processFileLines = false;
				} else if(useExamanData || StringUtils.notEmpty(fileText)) {
					processFileLines = true;
					map = this.getExadataXmlFileProperty(fileText, matchParamKey);
				}
			} else if( StringUtils.notEmpty(fileType)  && StringUtils.notEmpty(all_cn_data.get("STATICDATA_FILE_CONTENT"))){
				// Any other non-empty file type is answered from the collected static data text,
				// whatever name was passed.
				fileText = all_cn_data.get("STATICDATA_FILE_CONTENT");
				map = this.getExadataXmlFileProperty(fileText, matchParamKey);
			} else {
				exmnMsg = new MessageTypeWrapper();
				exmnMsg.setCode("EXM-5008");
				String problem = ErrorMessageHandler.getErrorMessage("EXM-5008.problem", null);
				String solution = ErrorMessageHandler.getErrorMessage("EXM-5008.solution", new Object[] { fileType+" : " + matchParamKey });
				exmnMsg.setProblem(problem);
				exmnMsg.setSolution(solution);
				exmnMsg.setLevel(MessageLevelValues.WARN);
				exmnMsg.setStatus(MessageStatusValues.NA);
				exmnMsg.setField(fileType);
				exmnMsg.setComp(MessageCompValues.COMPUTE);
				exmnMsg.setSysType(MessageSysTypeValues.EXAMAN);
				messages.add(exmnMsg);
				exmnMsg.setRawMessage("getFileProperty with user: "+getLoginUser()+" provided wrong fileType: " + fileType); 
				messages.add(exmnMsg);	
			}
			
		} else {
			exmnMsg = new MessageTypeWrapper();
			exmnMsg.setCode("EXM-5007");
			
			String problem = ErrorMessageHandler.getErrorMessage("EXM-5007.problem", new Object[] { getLoginUser(), getLoginHost(),""});
			String solution = ErrorMessageHandler.getErrorMessage("EXM-5007.solution", new Object[] { getLoginUser(), getLoginHost(),fileType });
			
			exmnMsg.setProblem(problem);
			exmnMsg.setSolution(solution);
			exmnMsg.setLevel(MessageLevelValues.WARN);
			exmnMsg.setStatus(MessageStatusValues.NA);
			exmnMsg.setField(fileType);
			exmnMsg.setComp(MessageCompValues.COMPUTE);
			exmnMsg.setSysType(MessageSysTypeValues.EXAMAN);
			exmnMsg.setRawMessage("getFileProperty with user: "+getLoginUser()+" accessing fileType: "+fileType);
			messages.add(exmnMsg);
		}
		return map;
	}
	
	
	
	/**
	 * Uses its own local Ssh, so the ssh field and the last-exception check in getFileProperty are
	 * unaffected. "command not found" on stderr turns the output into "" and adds EXM-5007; a
	 * throwable yields the known-exception text.
	 */
	public String runRemoteCommand( String cmd, String host, String user, String pass )
	{
		Ssh ssh = new Ssh();
		String tmpCmdOutput = "";
		try 
		{
			ssh.setCommand( cmd );
			ssh.setHost( host );
			ssh.setUser( user );
			ssh.setPass( pass );
			
			tmpCmdOutput = ssh.exec();
			StringBuilder buffer = ssh.getStdError();
			if(buffer.toString().indexOf("command not found")>=0){
				tmpCmdOutput = "";
				exmnMsg = new MessageTypeWrapper();
				exmnMsg.setCode("EXM-5007");
				String problem = ErrorMessageHandler.getErrorMessage("EXM-5007.problem", new Object[] { user, host, cmd});
				String solution = ErrorMessageHandler.getErrorMessage("EXM-5007.solution", new Object[] { user, host, cmd});
				exmnMsg.setProblem(problem);
				exmnMsg.setSolution(solution);
				exmnMsg.setLevel(MessageLevelValues.WARN);
				exmnMsg.setStatus(MessageStatusValues.NA);
				exmnMsg.setField(cmd);
				exmnMsg.setComp(MessageCompValues.COMPUTE);
				exmnMsg.setRawMessage("running command: "+cmd+" cmd output ="+buffer.toString());
				messages.add(exmnMsg);
			} 
		}
		catch(Throwable t)
		{
			tmpCmdOutput = ssh.getKnownException();
		}
		
		return tmpCmdOutput;
	}

	@Override
	/**
	 * Returns the Schema Model object
	 */
	public ExamanSystem getExamanSchema(){

		// Same flags as getExamanSchemaXml but without calling initSchematicFile; getExamanSystem
		// does that itself when no text is stored.
		boolean showEmptyRacks = false;
		boolean showAllRacks = true;
		return getExamanSystem(showEmptyRacks, showAllRacks);
	}
	
	@Override
	public ExamanSystem getExamanSchema(boolean showEmptyRackSlots, boolean showAllClusterNodes){

		// The first ExamanSystem is replaced by the one getExamanSystem builds.
		ExamanSystem eSys = new ExamanSystem();
		eSys = getExamanSystem(showEmptyRackSlots, showAllClusterNodes);
		return eSys;
	}
	
	/**
	 * Gets all properties of the rack from the onecommand xml.
	 * @param rackId the rack
	 * @param showEmptySlots whether empty values are kept
	 * @return map of properties
	 */
	public Map<String,String> getOneProperty(String rackId, boolean showEmptySlots){
		
		/**
		 * One Command Rack number
		 */
		String xpath = 
				"//RACK[@ID='"+rackId+"']/*|"+	
				"//PAGE1/*|"+
				"//*|"+
				"//RACK[@ID='"+rackId+"']/ITEM/*";
		logger.info("Using xpath: " + xpath);
		XmlUtils xmlUtils = new XmlUtils();
		Map<String,String> mp = new LinkedHashMap<String,String>();
		try {
			// The document is built anew from the stored text or path; on failure EXM-5006 is
			// added and an empty map is returned.
			XMLDocument xd = EsUtils.getXmlDocument(this.getSchematicFileXml(), this.getSchematicFile());
			mp =xmlUtils.getAllXml(xd, xpath, showEmptySlots);
		} catch(Exception e){
			
			exmnMsg = new MessageTypeWrapper();
			exmnMsg.setCode("EXM-5006");
			
			String problem = ErrorMessageHandler.getErrorMessage("EXM-5006.problem", null);
			String solution = ErrorMessageHandler.getErrorMessage("EXM-5006.solution", null);
			
			exmnMsg.setProblem(problem);
			exmnMsg.setSolution(solution);
			exmnMsg.setLevel(MessageLevelValues.WARN);
			exmnMsg.setStatus(MessageStatusValues.NA);
			exmnMsg.setField("databasemachine.xml");
			exmnMsg.setComp(MessageCompValues.COMPUTE);
			
			exmnMsg.setRawMessage("getComponent with xpath on onecommand file: "+xpath + " e="+ e);
			
			// Not real error anymore, only log it for now
			messages.add(exmnMsg);
			
			logger.log(Level.SEVERE, "Problem parsing onecommand xml: ", e);
		}
		return mp;
	}


}
