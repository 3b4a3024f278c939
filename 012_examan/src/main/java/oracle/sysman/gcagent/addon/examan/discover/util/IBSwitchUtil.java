/*
 * Discovers InfiniBand switches and the hosts cabled to them by running commands on a switch over
 * ssh and parsing what comes back. Remote output comes in through execCommand or GetAllSwitchData.
 * The parsers turn text into maps: GUID to device and vendor ids, and connector to logical port.
 * parseIBFabric turns link lines into IBFabricImpl records and resolves each end's host name,
 * domain and IP. The get*List methods then group those records into switch components and into
 * compute, cell or ZFS server components. The two ibnetdiscover output fields are the only
 * per-instance state, and each stays null until its setter runs.
 */
package oracle.sysman.gcagent.addon.examan.discover.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.gcagent.addon.examan.discover.ExamanDiscoverUtil;
import oracle.sysman.gcagent.addon.examan.discover.component.IBFabricImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.IBSwitchComponentImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.ServerComponentImpl;
import oracle.sysman.gcagent.addon.examan.model.MessageCompValues;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.utils.Constants;
import oracle.sysman.gcagent.addon.examan.utils.ErrorMessageHandler;
import oracle.sysman.gcagent.addon.examan.utils.FileUtil;
import oracle.sysman.gcagent.addon.examan.utils.HostCommands;
import oracle.sysman.gcagent.addon.examan.utils.MessageTypeWrapper;
import oracle.sysman.gcagent.addon.examan.utils.OsUtils;
import oracle.sysman.gcagent.addon.examan.utils.Ssh;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

/**
 * Infiniband switch and fabric discovery helpers.
 */
public final class IBSwitchUtil
{
	
	/**
	 * Shared by every static method here for severe, info and warning output about parsing and ssh
	 * problems.
	 */
	protected static Logger logger = Logger.getLogger(IBSwitchUtil.class.getName()); 
	
	/**
	 * Holds the result of setIbnetdiscover_pOutput. That result may be a WARN or known-exception
	 * string instead of command output, because it comes straight from execCommand.
	 */
	private String ibnetdiscover_pOutput = null;
	/**
	 * Filled by setIbnetdiscover_lOutputByRunning or setIbnetdiscover_lOutput, and returned
	 * unchanged by its getter.
	 */
	private String ibnetdiscover_lOutput = null;
	/**
	 * Runs a command on a remote host over ssh.
	 * 
	 * @param command
	 * @param regexFilter - will display lines that match this regex, null for all data
	 * @param host
	 * @param user
	 * @param user_passwd
	 * @return
	 */
	public static String execCommand(String command, String regexFilter, String host, String user, String user_passwd){
		// Starts as "" so the stderr fall-through check at the end always compares against a
		// non-null value.
		String retVal = "";
		String stdError = "";
		Ssh ssh = new Ssh(host,user,user_passwd,command);
		retVal = ssh.runRemoteCommand(false);
		stdError = ssh.getStdError().toString();
		// The checks run in a fixed order. An invalid-command text on stderr wins over a known ssh
		// exception, which wins over an invalid-command text on stdout. Only output that passes
		// all three reaches the regex filter.
		if (stdError.indexOf("error: invalid command") >=0){//switch is writing invalid command to stderror
			retVal = "WARN: Storage Node returned invalid command: " + command + ", try: help";
		}else if( StringUtils.notEmpty(ssh.getKnownException())  ){
			retVal = ssh.getKnownException();
		}else if(StringUtils.notEmpty(retVal) && retVal.indexOf("invalid command") >=0){//switch is writing invalid command to stdout
			retVal = "WARN:  Std.Out Storage Node returned invalid command: " + command + ", try: help";
		}else if( ! StringUtils.notEmpty(retVal) ){
		    //no output, fall through to the std.error check
		}else{
           // An empty or null filter returns the whole output unchanged. Otherwise only lines that
           // match the regex in full are kept, because String.matches anchors at both ends, so
           // "^Port.*" is needed rather than "Port".
           if(  StringUtils.notEmpty(regexFilter ) ){
	           String [] lines = StringUtils.getLinesFromString(retVal);
	           StringBuilder tmpMatchSb = new StringBuilder();
	           for( String line : lines){
	        	   if( line.matches(regexFilter ) ){
	        		   tmpMatchSb.append(line + "\n");
	        	   }
	           }
	           // When no line matches, the result is "" rather than the unfiltered output. This
	           // return skips the stderr check below.
	           if( tmpMatchSb.length() > 0 ){
	        	   retVal = tmpMatchSb.toString();
	           }else{
	        	   retVal = "";
	           }
           }           		

		   return retVal;
		}
		
		// Reached only when stdout was empty. A non-empty stderr then becomes a WARN string that
		// carries the command, and if stderr is also empty the caller gets the empty output.
		if(  StringUtils.notEmpty(stdError) && StringUtils.isEmpty(retVal)  ){//fall through
			retVal= "WARN: Unknown std.error in ssh while running " + command +" Error: " + stdError;
		}
		
		return retVal;
	}
	
    public void setIbnetdiscover_lOutputByRunning(String host,String user,String passwd){
	   // Appends the usual sbin and bin directories to PATH so ibnetdiscover is found under a
	   // non-login ssh shell. No filter is passed, so the full output is stored.
	   String path = "export PATH=$PATH:/usr/local/bin:/usr/bin:/usr/sbin:/bin:/sbin; ";
	   ibnetdiscover_lOutput = execCommand(path + "ibnetdiscover -l", null, host, user, passwd);
    }
    
    public String getIbnetdiscover_lOutput(){
    	return ibnetdiscover_lOutput;
    }
    
    /**
     * Lets a caller supply saved ibnetdiscover -l text instead of running the command, for example
     * before calling parseDeviceIdAndVendorId.
     */
    public void setIbnetdiscover_lOutput(String cmdOut){
    	ibnetdiscover_lOutput = cmdOut;
    }    
    
    /**
     * Despite its setter-style name, this runs ibnetdiscover -p on the host and stores the output.
     * It uses the same PATH prefix as the -l variant.
     */
    public void setIbnetdiscover_pOutput(String host,String user,String passwd){
	   String path = "export PATH=$PATH:/usr/local/bin:/usr/bin:/usr/sbin:/bin:/sbin; ";
	   ibnetdiscover_pOutput = execCommand(path + "ibnetdiscover -p" , null, host, user, passwd);
    }
    
    public String getIbnetdiscover_pOutput(){
    	return ibnetdiscover_pOutput;
    }
    
    /**
     * Build map of GUID to deviceId and vendorId
     * @param ibnetdiscover_lOutput_p
     * @return
     */
    public static Map<String,String> parseDeviceIdAndVendorId(String ibnetdiscover_lOutput_p ){
    	// If two lines share a GUID, the later line overwrites the earlier one.
    	Map<String,String> retVal = new Hashtable();
    	String [] lines = StringUtils.getLinesFromString(ibnetdiscover_lOutput_p);
    	for (int i=0; i < lines.length; i++){
    		String line  = lines[i].trim();
    		// A line needs at least 10 whitespace-separated tokens. Token 2 is the key, and tokens
    		// 6 and 8 are stored as "devid=<t6>,vendid=<t8>". Shorter lines are logged as severe
    		// and skipped, so an empty input yields an empty map.
    		String [] parts = line.split("\\s+");
    		if (parts.length < 10){
    			logger.severe("Unexpected line format\n=>"+line);
    			continue;
    		}
    		String guid = parts[2].trim( ); // guid key
    		String devid = parts[6].trim( );
    		String vendid = parts[8].trim( );
    		retVal.put(guid, "devid="+devid+",vendid="+vendid);
    	}
    	return retVal;
    }    

    /**
     * Runs examan_data.sh on the switch, saves its output under out_dir and returns the parsed data.
     * Known ssh problems are added to messages.
     */
    public static Map<String,String> GetAllSwitchData(String host, String user, String passwd, String out_dir, List<MessageType> messages){
        Map<String,String> map = new LinkedHashMap<String,String>();
        String output = "";
        String command = "";
        String fileName = "examan_data.sh";
        try{
            // The script text is loaded from the jar. Its ${CheckSwitch} placeholder is replaced
            // with "switch" before it is sent, so the whole script travels as the ssh command.
            command = FileUtil.readFileFromJar("examan_data.sh");
            command = command.replace("${CheckSwitch}", "switch");
        }catch(UnsupportedEncodingException e){
            logger.severe("ERROR: Cant find local file or jar file examan_data.sh - UnsupportedEncodingException reading file: " + fileName);
        }catch(IOException e){
            logger.severe("ERROR: Cant find local file or jar file examan_data.sh - IOException reading file: " + fileName);
        }
        // If the script could not be read, an empty map is returned and no ssh session or output
        // file is made.
        if( "".equals(command) ){
            return map;
        }
        Ssh ssh = new Ssh(host,user,passwd,command);
        output = ssh.runRemoteCommand();

        //short host name is part of the output file name
        int indx = -1;
        // Only the part before the first dot is used in the file name. For example, host "sw1.dom"
        // with user "root" gives examan_switch_data-sw1root.xml in out_dir.
        if( host != null ){
            indx = host.indexOf(".");
        }
        String substr = host;
        if( indx >= 0 ){
            substr = host.substring(0, indx);
        }
        String filename = out_dir + Constants.FS + "examan_switch_data-" + substr + user + ".xml";
        // The raw output is written whether or not it parses, so a failed run still leaves its
        // text on disk. A failed write is only logged.
        boolean b = OsUtils.writeFile(filename, output);
        logger.info("Writing to " + filename + (b ? " was successful" : " failed"));

        // Output counts as valid only if it is longer than 80 characters and contains EXAMAN_DATA
        // at a position after the first character. Only then is it parsed as XML into the returned
        // map.
        if( StringUtils.notEmpty(output) && output.length() > 80 && output.indexOf("EXAMAN_DATA") > 0 ){
            map = StringUtils.mapFromXml(output);
        }else if( StringUtils.notEmpty(ssh.getKnownException()) ){
            map.put("ERROR", ssh.getKnownException() + ", output=" + output);
            logger.severe("ERROR: Known SSH problem running: GetAllSwitchData() on: " + host + " REASON:  " + ssh.getKnownException());
            String code = "EXM-0017";
            MessageTypeWrapper exmnMsg = new MessageTypeWrapper();
            exmnMsg.setCode(code);
            String problem = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[]{user, host, "examan_data.sh"});
            String solution = ErrorMessageHandler.getErrorMessage(code + ".solution", new Object[]{user, host});
            exmnMsg.setProblem(problem);
            exmnMsg.setSolution(solution);
            exmnMsg.setLevel(MessageLevelValues.WARN);
            exmnMsg.setStatus(MessageStatusValues.NA);
            exmnMsg.setField("examan_data.sh");
            exmnMsg.setComp(MessageCompValues.COMPUTE);
            exmnMsg.setRawMessage("running command: examan_data.sh cmd output =" + output + " Reason: " + ssh.getKnownException());
            messages.add(exmnMsg);
        }else{
            // Any other failure gives a single ERROR entry holding the raw output, and no message
            // is added.
            map.put("ERROR", " output=" + output);
            logger.severe("ERROR: fail to return data from GetAllSwitchData() on switch " + host);
        }
        return map;
    }

    /**
     * Build map of connector to logical switch port.
     * 
     * @param ibsw_dcsport_Out
     * @return
     * 
     */
    public static Map<String,Integer> getConnectorToSwitchPortMap(String ibsw_dcsport_Out){

        Map<String,Integer>retVal = new Hashtable();
        //get lines that start with Connector section
        String [] ports = StringUtils.matchRegexLinesFromString(ibsw_dcsport_Out, "^Connector.*");
        String physicalPort = ""  ;
        Integer logicalPort = -1;
        for (int i=0; i < ports.length; i++ ){
           String line  = ports[i];
           // The split uses single spaces, so the token positions below assume exactly one space
           // between fields. With the sample line shown, parts[1] is "1" and parts[6] is "0",
           // which maps connector 1 to logical port 0.
           String [] parts = line.split("[ ]");
           //Connector: 1 DRM: 0 00 Port: 0 00 Port: 1 9 Port: 2 8 Port: 3 7 Port: 4 6 Port: 5 5 Port: 6 4 Port: 7 3 Port: 8 2 Port: 9 35 Port: 10 34 Port: 11 33
           if( line.indexOf("-") < 0 ){
               physicalPort = parts[1].trim( ); // connector key
               logicalPort =  Integer.parseInt ( parts[6].trim( ) ) ;
               retVal.put(physicalPort, logicalPort);
           }
        }

        // With fewer than 36 parsed connectors, the whole parsed map is replaced by
        // Constants.connectorPortMap rather than merged with it.
        if( retVal == null || retVal.size() < 36 ){
           retVal = Constants.connectorPortMap;
        }

       return retVal;
    }


    public static String  getConnectorHexPort(Map map, Integer valueMatch ){

    	// sCount is assigned but not read by the loop that follows.
    	int sCount = 0;

    	sCount= map.size( );

    	String key = "";

    	Iterator it = map.keySet().iterator();

        // Iteration order is the map's own order. With a Hashtable from
        // getConnectorToSwitchPortMap, that order is not connector order.
        while( it.hasNext()  ){
            key = (String)it.next();
            int value =   (Integer) map.get(key);
            // The Integer is unboxed because value is an int, so the comparison is numeric. If
            // valueMatch were null, unboxing would throw NullPointerException.
            if( value == valueMatch ){
                break;
            }
        }

        // Returns the first matching key found. If nothing matches, it returns the last key
        // visited, and for an empty map it returns "".
        return  key;
    }

    static String findWithin( String section, String startsWith, String endsWith ) {
    	  String foundString = "";
    	  // Both arguments are used as regex fragments, so callers must escape metacharacters, as
    	  // parseIBFabric does with "\\( ". The reluctant group captures the shortest text between
    	  // the first start and the next end.
    	  Pattern p = Pattern.compile( startsWith + "(.*?)" + endsWith);
    	  Matcher m = p.matcher( section );
    	  if( m.find() ) {
    	    foundString = m.group(1);  
    	  }
    	  // Returns "" when there is no match, so callers can test the result with notEmpty.
    	  return foundString;
    	}  

    public static String fixBadIbnetData(String ibnetData){
        StringBuilder sb = new StringBuilder();
        String [] lines = StringUtils.getLinesFromString(ibnetData);
        
        //join line pairs unless the second line is long enough to stand alone
        for( int i=0; i < lines.length; ){
        	String line1 = lines[i++];
        	String line2 = "";
        	if( i < lines.length && lines[i].length() <= 52 ){
        		line2 = lines[i++];
        	}
            sb.append( line1);
       	    // A second line of 52 characters or fewer is appended to the first without a newline,
       	    // so a wrapped tail is rejoined. For example, a 70-character line followed by a
       	    // 20-character line becomes one 90-character line. A second line longer than 52
       	    // characters stays on its own line.
       	    if( line2.length() > 52 ){
        	  sb.append("\n");
        	}
            sb.append(line2);
            sb.append("\n");
        }
        
        return sb.toString();
    }
    
    public static List<IBFabricImpl> parseIBFabric(String ibnetData  ){
        String fromName = "";
        String fromIpAddress = "";
        String fromConnect = "";
        String fromPort = "";
        String fromGuid = "";
        String fromType = "";
        String toName = "";
        String toIpAddress = "";
        String toPrivateIp="";
        String toConnect = "";
        String toPort = "";
        String toGuid = "";
        String toType = "";
        boolean validLine = false;
        Map <String,String> haveIpList = new Hashtable();        
        Map <String,String> haveDomainList = new Hashtable();        
        List<IBFabricImpl> ibFabricList = new ArrayList<IBFabricImpl>();
        IBFabricImpl ibFabric=null;
        // Wrapped lines are rejoined first so that the length and token-count checks below see
        // whole link lines.
        ibnetData = fixBadIbnetData(ibnetData );
        String [] lines = StringUtils.getLinesFromString(ibnetData);
        for( int i=0; i < lines.length; i++){
            String line = lines[i].trim();
            if( line.contains("ibwarn:") ){
             //ibwarn: [4426] mad_rpc: _do_madrpc failed; dport (Lid 1)
                continue;
            }
            // Lines shorter than 64 characters, or with 12 or fewer tokens, are dropped before any
            // field is read. This guarantees that indexes 0 to 10 exist.
            if( line.length() < 64 ){
                //too short for a link line
                continue;
            }
            String [] lineparts = line.split("\\s+");
            if( lineparts.length <= 12 ){
                //not enough fields for a link line
                continue;
            }            
            
            // Every per-line field is reset here so nothing carries over from the previous link
            // line.
            validLine = false;
            
            fromName = "";
            fromIpAddress = "";
            // Tokens 0, 2 and 3 describe the local end and tokens 7, 9 and 10 the remote end.
            // These positions are fixed, so a change in the line layout shifts every field.
            fromConnect = lineparts[0];
            fromPort = lineparts[2];
            fromGuid = lineparts[3];
            fromType = "";
            toName = "";
            toIpAddress = "";
            toPrivateIp = "";
            toType = "";
            toConnect = lineparts[7];
            toPort = lineparts[9];
            toGuid = lineparts[10];
            ibFabric = new IBFabricImpl();
            
                    // Text inside "( " and " )" holds both node descriptions, separated by " - ".
                    // Single quotes are then stripped from each side.
                    String bothExtract = findWithin(line, "\\( ", " \\)");
                    String fromExtract = "";
	            	String toExtract = "";
	            	if( StringUtils.notEmpty(bothExtract) ){
	            		// Splitting on " - " assigns the first piece to the from side. Any later
	            		// pieces each overwrite toExtract, so the last piece wins when there are
	            		// more than two.
	            		String [] bothSplit = bothExtract.split(" - ");
	            		int j=0;
	            		for(String b : bothSplit){
	            			j++;
	            			if( j==1 ){
	            			   fromExtract = b.replaceAll("'","");
	            			}else{
		             		   toExtract = b.replaceAll("'","");
	            			}
	            		}
	            	}else{
	            		 // Without the parenthesised pair, only the first quoted text is used for
	            		 // the from side. The to side stays empty, so the line fails the validLine
	            		 // check below.
	            		 fromExtract = findWithin(line, "'", "'");
	            		 fromExtract = fromExtract.replaceAll("'","");
	            		 toExtract = "";
	            	}

                    // Some from branches read fixed indexes, such as fromparts[1] for a lone SUN
                    // token. An index out of range is caught here and logged at INFO, and any name
                    // already set is kept.
                    try{
                        String [] fromparts = fromExtract.trim().split("\\s+");
	            		
	            		// For SUN entries, the name is token 5 when token 1 starts with IB and
	            		// token 4 otherwise. The IP is taken from the last token only when there
	            		// are exactly 6 or 7 tokens.
	            		if( fromparts.length > 0 && fromparts[0].startsWith("SUN")  ){
	                        if( fromparts[1].startsWith("IB") ){
	                            fromName = setIfNotEmpty( fromparts,5 );
	                        }else{
	                            fromName = setIfNotEmpty( fromparts,4 );
	                        }
	                        fromType = "switch";
	                        if ( fromparts.length==6){
	                          fromIpAddress = fromparts[5];
	                        }
	                        if ( fromparts.length==7){
	                          fromIpAddress = fromparts[6];
	                        }                                
	            		}else if( fromparts.length > 1 && fromparts[0].startsWith("MT25408") ){ //root
	                        fromName = fromparts[0];
	                        fromType = "connectx";
	                        fromIpAddress = "";
	            		}else if( fromparts.length > 1 && "EL-C".equals (fromparts[1]   ) ){
	                        fromName = fromparts[0];
	                        fromType = "EL-C";
	                        if ( fromparts.length > 2 ){
	                          fromIpAddress = fromparts[2];
	                        }
	            		}else{
	                    	fromName   = fromparts[0];
	                    	// In the general case, type code C gives cell, and S gives
	                    	// application_ldom or compute depending on the name pattern. Any other
	                    	// code leaves the type empty. An IP is read only when there are at
	                    	// least four tokens.
	                    	if( fromparts.length > 1 && "C".equals (fromparts[1]   ) ) {
	                      	  fromType = "cell";
	                    	}else if( fromparts.length > 1 && "S".equals (fromparts[1]   ) && fromName.matches(".*appadm\\d{2}")  ) {
	                      	  fromType = "application_ldom";
	                    	}else if( fromparts.length > 1 && "S".equals (fromparts[1]   ) ) {
	                      	  fromType = "compute";
	                    	}
	                        if ( fromparts.length >= 4  ) {
	                        	fromIpAddress = fromparts[2];
	                        }
	            		}
                    }catch(Exception ex){
                    	logger.log(Level.INFO,"line="+line,ex);
                    }
	            	
	            	// The to side is parsed without a try block, so every index read below is
	            	// guarded by a length check or setIfNotEmpty.
	            	if( StringUtils.notEmpty (  toExtract )  ){
	            	    String [] toparts =                  toExtract.split("\\s+");
	            		
	            		if( toparts.length > 0 && toparts[0].startsWith("SUN") ){
	                        if( toparts.length > 1 && toparts[1].startsWith("IB") ){
	                            toName = setIfNotEmpty ( toparts , 5);
	                        }else{
	                            toName = setIfNotEmpty ( toparts , 4);
	                        }
	                        toType = "switch";
	                        if ( toparts.length==6){
	                          toIpAddress = toparts[5];
	                        }else if ( toparts.length==7){
	                          toIpAddress = toparts[6];
	                        }
	                      
	            		}else if( toparts.length > 0 && toparts[0].startsWith("MT25408") ){ //root
	                        toName = toparts[0];
	                        toType = "connectx";
	                        toIpAddress = "";
	            		}else if( toparts.length > 1 && "EL-C".equals ( toparts[1] ) ){
	                        toName = toparts[0];
	                        toType = "EL-C";
	                        if ( toparts.length > 2 ){
	                          toIpAddress = toparts[2];
	                          toPrivateIp = toparts[2];
	                        }
	            		}else if( toparts.length > 1 && toparts[0].matches (".*h\\d-storadm.*|.*sn\\d{1}") ){ //storageadm node
	                        toName = toparts[0];
	                        toType = "zfs";
	                        if ( toparts.length > 2 ){
	                          toIpAddress = toparts[2];
	                          toPrivateIp = toparts[2];
	                        }
	            		}else{
	                    	// The to side recognises more codes than the from side: rootadm names
	                    	// become root_domain and BDA becomes bda. In each case the IP is
	                    	// copied into the private IP too.
	                    	toName           =  setIfNotEmpty ( toparts, 0 );
	                    	if( toparts.length > 1 && "C".equals (toparts[1]   ) ) {
	                      	  toType = "cell";
	                    	}else if( toparts.length > 1 && "S".equals (toparts[1]   ) && toName.matches(".*appadm\\d{2}|.*appadm\\d{4}")  ) {
	                      	  toType = "application_ldom";
	                    	}else if( toparts.length > 1 && "S".equals (toparts[1]   ) && toName.matches(".*rootadm\\d{2}|.*rootadm\\d{4}")  ) {
	                      	  toType = "root_domain";
	                    	}else if( toparts.length > 1 && "S".equals (toparts[1]   ) ) {
	                      	  toType = "compute";
	                    	}else  if( toparts.length > 1 && "BDA".equals (toparts[1]   ) ) {
	                          toType = "bda";
	                        }
	                    	
	                        if ( toparts.length >= 4  ) {
	                        	toIpAddress = toparts[2];
	                        	toPrivateIp = toparts[2];
	                        }
	            		}
	            	}
	            	// A link is kept only when both ends have a name. Lines that name only one
	            	// node produce no record.
	            	validLine = StringUtils.notEmpty(fromName) && StringUtils.notEmpty(toName);
	            	
	            	if( validLine ){
                            Map<String,String> discMap = new Hashtable();                                        
	            		// The domain is taken from the full name before it is shortened. A
	            		// successful host lookup below replaces it.
	            		String fromDomain =  ExamanDiscoverUtil.getHostDomain(fromName);
                        String fromNodeShortName ="";
                        String fromIp = "";
                                       
	            		String toDomain =  ExamanDiscoverUtil.getHostDomain(toName);
                        String toNodeShortName ="";
                        String toIp = "";

                        fromName = ExamanDiscoverUtil.getShortHostname(fromName);
                        if( StringUtils.notEmpty(fromName) ){
                            try{
                                logger.info("### CHECKING HOST FROM: " + fromName);
                               // Names equal to MT25408, ending in app2-mgmt, or starting with
                               // etc25-x4 skip the host lookup and get an empty IP.
                               if( ! "MT25408".equals(fromName) && ! fromName.endsWith("app2-mgmt") && ! fromName.matches("etc25-x4.*")  ){//skip host lookup for these names
                                // The cache is keyed by the short name that the lookup returned. A
                                // later line hits the cache only when its parsed name equals that
                                // returned name, so each such host is looked up once per call.
                                if(  StringUtils.notEmpty( haveIpList.get(fromName)  )  ){//only check host once
                                    fromNodeShortName = fromName;
                                    fromIp =    haveIpList.get(fromName);
                                    fromDomain = haveDomainList.get(fromName);
                                }else{
                                    discMap = HostCommands.getHostDetails(fromName);
                                    if( StringUtils.isEmpty( discMap.get("hostName")) ){
                                        fromNodeShortName = fromName;
                                    }else{
                                        fromNodeShortName = discMap.get("hostName");
                                    }
                                    fromDomain = discMap.get("domain"  );
                                    fromIp     = discMap.get("HostAddress");
                                    haveIpList.put(fromNodeShortName,fromIp       );
                                    haveDomainList.put(fromNodeShortName,fromDomain );                            
                                }
                               }else{
                                	fromNodeShortName = fromName;
                                	fromIp = "";
                               }
                            }catch(IOException e ){
                                logger.log(Level.WARNING,  "getHostDetails issue for host: "+fromName, e);
                            	fromNodeShortName = fromName;
                            }
                        }
                        // The to end goes through the same skip rules, cache and lookup as the
                        // from end, and the two ends share the same cache maps.
                        toName = ExamanDiscoverUtil.getShortHostname(toName);                        
                        if( StringUtils.notEmpty(toName) ){
                            try{
                                logger.info("### CHECKING HOST TO: " + toName);
                               if(!"MT25408".equals(toName)&& !toName.endsWith("app2-mgmt")&& ! toName.matches("etc25-x4.*") ) {
                                if(  StringUtils.notEmpty( haveIpList.get(toName)  )  ){
                                    toNodeShortName = toName;
                                    toIp =    haveIpList.get(toName);
                                    toDomain = haveDomainList.get(toName);
                                }else{
                                    discMap = HostCommands.getHostDetails(toName);
                                    if( StringUtils.isEmpty( discMap.get("hostName")) ){
                                        toNodeShortName = toName;
                                    }else{
                                        toNodeShortName = discMap.get("hostName");
                                    }
                                    toDomain = discMap.get("domain");
                                    toIp     = discMap.get("HostAddress");
                                    haveIpList.put(toNodeShortName,toIp);
                                    haveDomainList.put(toNodeShortName,toDomain);
                                }
                               }else{
                            	   toNodeShortName = toName;
                            	   toIp = "";
                               }
                            }catch(IOException e ){
                                logger.log(Level.WARNING,  "getHostDetails issue for host: "+toName, e);
                            	toNodeShortName = toName;
                            }
                        }		        		            				
	            		               
	            		// The private IP exists only for the to end. The from end records only its
	            		// resolved IP.
	            		ibFabric = new IBFabricImpl(fromNodeShortName,fromDomain,fromIp,fromConnect,fromPort,fromGuid,fromType,toNodeShortName,toDomain,toIp,toPrivateIp,toConnect,toPort,toGuid,toType);
	
	                    logger.info("--> final ibFabric=" + ibFabric.toString( ) );
	
	            		ibFabricList.add(ibFabric);	            			            		
	            	}	    	        	
        }
        return ibFabricList;
    }

    /**
     * Check before get array value
     * @param arr
     * @param position
     * @return arr[position] or empty string
     */
    public static String setIfNotEmpty( String [] arr , int position ){
         // Returns "" for a null array or an out-of-range position, so callers never get an index
         // exception or a null.
         String returnSetting = "";
         if( arr != null && arr.length > position ){
        	  returnSetting= arr[position] ;
         }
        	
        	return returnSetting;
    }

    public static List<IBSwitchComponentImpl> getIBSwitchList( List<IBFabricImpl> ibFabricList){
        List<IBSwitchComponentImpl> retLst = new ArrayList<IBSwitchComponentImpl>();
        // The first pass keys switches by "from-TO-to" so that several cables between the same
        // pair of switches merge into one entry.
        Map<String, IBSwitchComponentImpl> ibswMap = new Hashtable<String, IBSwitchComponentImpl>();//so we can merge connected ports

        for(IBFabricImpl item : ibFabricList){
        	// Links with a missing end, or that loop back to the same name, are skipped. Only
        	// links between two switches go on to build components.
        	if( StringUtils.isEmpty (item.getFromName()) ||  StringUtils.isEmpty (item.getToName()) || item.getFromName().equals(item.getToName()) ){
        		continue;
        	}
        	if (item.getFromType().equals("switch") && item.getToType().equals("switch")){
        		
        		IBSwitchComponentImpl ibsw = new IBSwitchComponentImpl();
        		ibsw.setHostname(item.getFromName());
        		ibsw.setDomain(item.getFromDomain());
        		ibsw.setIpAddress(item.getFromIpAddress());
        		ibsw.setMacAddress("");
        		ibsw.setNumPorts(Constants.IB_SWITCH_DEFAULT_36_PORTS);
        		ibsw.setGuid(item.getFromGuid());
        		
        		//Parse guid to set boardType,macLocation and macAddress
        		IBSwitchComponentImpl impl = ibsw;
        		// The GUID-derived fields are parsed for every link, even when the new object is
        		// discarded on a merge. MacLocation is set only when the parsed map has it.
        		Map<String,String> parsed = IBSwitchComponentImpl.parseGuid(ibsw.getGuid());        				
        	    ibsw.setBoardType(  parsed.get("BoardType")  );
			    ibsw.setMacAddress( parsed.get("MacAddress") );    
			    if( parsed.get("MacLocation") != null ){
			      ibsw.setMacLocation(Integer.parseInt(parsed.get("MacLocation"))    ); 
			    }

                //Set connected switches	  
        		String connStr = item.getFromPort() +":" + item.getToPort();
        		String ibswKey = item.getFromName() + "-TO-" + item.getToName();
        		// For example, links A to B on ports 1:2 and 3:4 produce "B-PORTMAP-1:2,3:4". The
        		// first link sets the peer name, and later links append ",from:to".
        		if( ibswMap.containsKey(   ibswKey   ) ){
        			ibsw = ibswMap.get(ibswKey);
        			ibsw.setConnectedSwitches(ibsw.getConnectedSwitches() + "," + connStr );
        		}else{
        		    ibsw.setConnectedSwitches(item.getToName() + "-PORTMAP-" + connStr );
        		    ibswMap.put(ibswKey, ibsw);
        		}
				    
        		
        	}
        }    
        
        // The second pass regroups by switch host name. Each peer's string is joined with ";", so
        // A cabled to B and C becomes "B-PORTMAP-..;C-PORTMAP-..", and A keeps the IP and GUID
        // from whichever entry came first.
        List<IBSwitchComponentImpl> rawIbswList = new ArrayList<IBSwitchComponentImpl>();
        rawIbswList.addAll(ibswMap.values());
        ibswMap.clear();
        
        for (IBSwitchComponentImpl item : rawIbswList ){
        	String hostname = item.getHostname();
        	String connStr = item.getConnectedSwitches();
        	if( ibswMap.containsKey(hostname) ){
        		IBSwitchComponentImpl ibsw = ibswMap.get(hostname);
        		ibsw.setConnectedSwitches(ibsw.getConnectedSwitches() + ";" + connStr);
        	}else{
                ibswMap.put(hostname, item);
        	}

        }

        
        retLst.addAll(ibswMap.values());
        
        return retLst;
        
    }

    /**
     * Collects the remote ends typed compute or cell, one per host name; a later link replaces an
     * earlier one. The Hashtable leaves the result in no fixed order.
     */
    public static List<ServerComponentImpl> getIBNodeList( List<IBFabricImpl> ibFabricList){
        List<ServerComponentImpl> retLst = new ArrayList<ServerComponentImpl>();
        Map<String, ServerComponentImpl> scMap = new Hashtable<String, ServerComponentImpl>();    	
    	
        for(IBFabricImpl item : ibFabricList){
            if( StringUtils.isEmpty (item.getFromName()) ){
            	continue;
            }
        	String toTyp = item.getToType();
        	if( "compute".equals ( toTyp )  || "cell".equals ( toTyp )  ){
    		    ServerComponentImpl sc = new ServerComponentImpl();    		
    		    sc.setHostname(item.getToName());
    		    sc.setDomain(item.getToDomain());
    		    sc.setIpAddress(item.getToIpAddress());
    		    sc.setPrivateIpAddress(item.getToPrivateIp());
    		    sc.setGuid(item.getToGuid());
    		    sc.setComponentType(toTyp);
                scMap.put( sc.getHostname(), sc );    			    
        	}    		
        }

        retLst.addAll(scMap.values());
        
        return retLst;
    }

    public static List<ServerComponentImpl> getIBCNList( List<IBFabricImpl> ibFabricList){
        List<ServerComponentImpl> retLst = new ArrayList<ServerComponentImpl>();
        // Compute nodes only. The TreeMap returns them sorted by host name, unlike the other node
        // lists.
        Map<String, ServerComponentImpl> scMap = new TreeMap<String, ServerComponentImpl>();    	
    	
        for(IBFabricImpl item : ibFabricList){
            if( StringUtils.isEmpty (item.getFromName()) ){
            	continue;
            }
        	String toTyp = item.getToType();
        	if( "compute".equals ( toTyp )  ){
    		    ServerComponentImpl sc = new ServerComponentImpl();    		
    		    sc.setHostname(item.getToName());
    		    sc.setDomain(item.getToDomain());
    		    sc.setIpAddress(item.getToIpAddress());
    		    sc.setPrivateIpAddress(item.getToPrivateIp());
    		    sc.setGuid(item.getToGuid());
    		    sc.setComponentType(toTyp);
                scMap.put( sc.getHostname(), sc );    			    
        	}    		
        }

        retLst.addAll(scMap.values());
        
        return retLst;
    }
    
    /**
     * Collects remote ends typed zfs, one per host name, and labels each component zfscontroller
     * rather than with its link type.
     */
    public static List<ServerComponentImpl> getIBZfsList( List<IBFabricImpl> ibFabricList){
        List<ServerComponentImpl> retLst = new ArrayList<ServerComponentImpl>();
        Map<String, ServerComponentImpl> scMap = new Hashtable<String, ServerComponentImpl>();    	
    	
        for(IBFabricImpl item : ibFabricList){
            if( StringUtils.isEmpty (item.getFromName()) ){
            	continue;
            }
        	String toTyp = item.getToType();
        	if( "zfs".equals ( toTyp ) ){
    		    ServerComponentImpl sc = new ServerComponentImpl();    		
    		    sc.setHostname(item.getToName());
    		    sc.setDomain(item.getToDomain());
    		    sc.setIpAddress(item.getToIpAddress());
    		    sc.setPrivateIpAddress(item.getToPrivateIp());
    		    sc.setGuid(item.getToGuid());
    		    sc.setComponentType("zfscontroller");
                scMap.put( sc.getHostname(), sc );    			    
        	}    		
        }

        retLst.addAll(scMap.values());
        
        return retLst;
    }
    
}
