/*
 * Describes an HTTP exchange in which a client POSTs job data with identifying headers and version
 * parameters, and the receiver answers with a status header and no body. The header and parameter
 * constants are public so both sides name fields the same way. The getters choose which of those
 * constants this exchange uses. One instance is shared, created on the first call to getInstance.
 */
package oracle.sysman.emSDK.agent.comm.protocol;

import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;
import oracle.sysman.gcagent.common.comm.http.HTTPMethod;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;

public class JobReceiverProtocol extends HTTPProtocol{
	
	public static final String AGENTURL = "X-ORCL-EMUR";
    
    /**
    * Paremeters associated with the protocol. 
    * 
    */
    public static final ProtocolHeader AGENTURL_HEADER = new ProtocolHeader(AGENTURL);
    
    public static final String STEPID = "stepId";
    public static final ProtocolHeader STEPID_HEADER = new ProtocolHeader(STEPID);
    public static final String SEQUENCENUMBER = "sequenceNumber";
    public static final ProtocolHeader SEQUENCENUMBER_HEADER = new ProtocolHeader("sequenceNumber");
    public static final String PROCESSLIFESPAN = "processLifespan";
    public static final ProtocolHeader PROCESSLIFESPAN_HEADER = new ProtocolHeader(PROCESSLIFESPAN,true);
    public static final String PROCESSOUTPUTVOLUME = "processOutputVolume";
    public static final ProtocolHeader PROCESSOUTPUTVOLUME_HEADER = new ProtocolHeader(PROCESSOUTPUTVOLUME,true);  
    public static final String MESSAGETYPE = "dataType";
    public static final ProtocolHeader MESSAGETYPE_HEADER = new ProtocolHeader("dataType");
    public static final String EMDURL = "emdUrl";
    /**
     * Each constant records whether a message of that kind carries a body: only output and command
     * report true from hasContent.
     */
    public enum MessageType{
        startup(false),
        output(true),
        command(true),
        status(false),
        error(false),
        abort(false);

        private final boolean m_hasContent;
        MessageType(boolean hasContent)
        {
            m_hasContent = hasContent;
        }
        
        public boolean hasContent()
        {
            return m_hasContent;
        }
    }
    public static final ProtocolHeader EMDURL_HEADER = new ProtocolHeader(EMDURL,true);

    public static final String EXITSTATUS = "exitStatus";
    public static final ProtocolHeader EXITSTATUS_HEADER = new ProtocolHeader(EXITSTATUS,true);

    public static final String ERRORMESSAGE = "errorMessage";
    public static final ProtocolHeader ERRORMESSAGE_HEADER = new ProtocolHeader(ERRORMESSAGE,true);
    public static final String ABORTREASON = "abortReason";
    public static final ProtocolHeader ABORTREASON_HEADER = new ProtocolHeader(ABORTREASON,true);
    public static final String RESTARTTIME = "restartTime";
    public static final ProtocolHeader RESTARTTIME_HEADER = new ProtocolHeader(RESTARTTIME,true);
    
    public static final ProtocolHeader AGENT_KEY_HEADER = new ProtocolHeader("X-ORCL-EMAK",false,true);
    
    public static final String CLIENTVERSION = "X-ORCL-EMCV";
    
    /**
     * Requests always use POST, which matches hasRequestContent returning true.
     */
    public HTTPMethod getRequestMethod() {
        return HTTPMethod.POST;
    }
    /**
     * A new array is built on each call, so a caller may change it without affecting later calls.
     * Only these eight of the header constants declared here make up the request header list.
     */
    public ProtocolHeader[] getRequestHeaders() {
        return new ProtocolHeader[] { AGENTURL_HEADER,STEPID_HEADER,SEQUENCENUMBER_HEADER,
        		MESSAGETYPE_HEADER,EMDURL_HEADER,EXITSTATUS_HEADER,ERRORMESSAGE_HEADER,AGENT_KEY_HEADER};
    }
    
    /**
    * Parameters sent by the client (request) and received by the server
    */
    public static final ProtocolParameter CLIENTVERSION_PARAMETER = new ProtocolParameter(CLIENTVERSION);
    public static final String SERVERVERSION = "X-ORCL-EMSV";
    public static final ProtocolParameter SERVERVERSION_PARAMETER = new ProtocolParameter(SERVERVERSION);
    public static final String REQUESTVERSION = "X-ORCL-EMOV";
    public static final ProtocolParameter REQUESTVERSION_PARAMETER = new ProtocolParameter(REQUESTVERSION);
        
    /**
     * Version parameters in the order client, server, request; like the header list, a fresh array
     * per call.
     */
    public ProtocolParameter[] getRequestParameters() {
        return new ProtocolParameter[] { CLIENTVERSION_PARAMETER,SERVERVERSION_PARAMETER,REQUESTVERSION_PARAMETER };
    }
    public boolean hasRequestContent() {
        return true;     
    }
   
    /**
     * The single response header and the two value forms a status is compared against: the exact
     * SUCCESS string, or a string beginning with the ERROR- prefix.
     */
    public static final String NOTIFICATIONSTATUS = "EM_JOB_NOTIF_RESPONSE";
    public static final ProtocolHeader NOTIFICATIONSTATUS_HEADER = new ProtocolHeader(NOTIFICATIONSTATUS);
    public static final String NOTIFICATIONSTATUS_SUCCESS = "SUCCESS";
    public static final String NOTIFICATIONSTATUS_ERRORPREFIX = "ERROR-";
    public ProtocolHeader[] getResponseHeaders() {
        return new ProtocolHeader[] { NOTIFICATIONSTATUS_HEADER };
    }
    /**
     * There is no response body, so the status header is the only result the receiver sends back.
     */
    public boolean hasResponseContent() {
        return false;
    }
   
    /**
     * Lazily creates the shared instance under the class lock; the second null check inside the
     * lock keeps two racing first callers from building two instances.
     */
    public static final JobReceiverProtocol getInstance(){
        if(s_instance==null){
            synchronized(JobReceiverProtocol.class){
                if(s_instance == null){
                    s_instance = new JobReceiverProtocol();
                }
            }
        }
        return s_instance;
    }
    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private JobReceiverProtocol(){}
    private static JobReceiverProtocol s_instance;
    
}
