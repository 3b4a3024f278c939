/*
 * Describes the HTTP exchange in which the agent POSTs one upload file to the management server:
 * the agent's key and URL go as headers, the upload type, agent URL, stream id, tracking key,
 * agent version and compression flag as request parameters, and the server answers with headers
 * only (its notification, the post-load id, its processing time, why the agent should back off,
 * configuration errors and alert error information). One instance is shared.
 */
package oracle.sysman.emSDK.agent.comm.protocol;

import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;
import oracle.sysman.gcagent.common.comm.http.HTTPMethod;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;

public class UploadProtocol extends HTTPProtocol{

    public static final ProtocolHeader AGENT_KEY_HEADER = new ProtocolHeader("X-ORCL-EMAK",false,true);
    public static final ProtocolHeader AGENT_URL_HEADER = new ProtocolHeader(JobReceiverProtocol.AGENTURL);

    public static final ProtocolParameter UPLOAD_TYPE_PARAM = new ProtocolParameter("uploadType");
    public static final ProtocolParameter EMD_URL_PARAM = new ProtocolParameter(JobReceiverProtocol.EMDURL);
    public static final ProtocolParameter STREAM_ID_PARAM = new ProtocolParameter("streamId");
    public static final ProtocolParameter TRACKING_KEY_PARAM = new ProtocolParameter("trackingKey");
    public static final ProtocolParameter AGENT_VERSION_PARAM = new ProtocolParameter("agentVersion");
    public static final ProtocolParameter UPLOAD_COMPRESSED = new ProtocolParameter("uploadCompressed");

    public static final ProtocolHeader UPLOAD_NOTIFICATION = new ProtocolHeader("uploadNotification",true);
    public static final ProtocolHeader UPLOAD_POST_LOAD = new ProtocolHeader("uploadPostLoadId",true);
    public static final ProtocolHeader UPLOAD_PROCESSING_TIME = new ProtocolHeader("uploadProcessingTime",true);
    public static final ProtocolHeader UPLOAD_BACKOFF_REASON = new ProtocolHeader("uploadBackoffReason",true);
    public static final ProtocolHeader UPLOAD_NOTIF_CONFIG_ERRORS = new ProtocolHeader("uploadConfigErrors",true);
    public static final ProtocolHeader UPLOAD_ALERT_ERROR_INFO = new ProtocolHeader("uploadAlertErrorInfo",true);

    private static final UploadProtocol s_instance = new UploadProtocol();

    public static UploadProtocol getInstance() {
        return s_instance;
    }

    private UploadProtocol() {
    }

    public HTTPMethod getRequestMethod() {
        return HTTPMethod.POST;
    }

    public ProtocolHeader[] getRequestHeaders() {
        return new ProtocolHeader[] { AGENT_KEY_HEADER, AGENT_URL_HEADER };
    }

    public ProtocolParameter[] getRequestParameters() {
        return new ProtocolParameter[] { UPLOAD_TYPE_PARAM, EMD_URL_PARAM, STREAM_ID_PARAM, TRACKING_KEY_PARAM,
                                         AGENT_VERSION_PARAM, UPLOAD_COMPRESSED };
    }

    public boolean hasRequestContent() {
        return true;
    }

    public ProtocolHeader[] getResponseHeaders() {
        return new ProtocolHeader[] { UPLOAD_NOTIFICATION, UPLOAD_POST_LOAD, UPLOAD_PROCESSING_TIME,
                                      UPLOAD_BACKOFF_REASON, UPLOAD_NOTIF_CONFIG_ERRORS, UPLOAD_ALERT_ERROR_INFO };
    }

    public boolean hasResponseContent() {
        return false;
    }
}
