/*
 * The messages between the forwarder proxy and the agent that runs it. The proxy sends requests
 * (REQ, SREQ streaming, EREQ and ESREQ for an entity, SBLK blocks of a streaming body, TREQ to
 * terminate) and information (INF); the agent answers with RESP, TRESP for a request it ended
 * without a response, and EXIT when it closes the connection.
 */
package oracle.sysman.gcagent.omsproxy.forwarder;

public enum MessageType
{
	REQ, SREQ, EREQ, ESREQ, SBLK, TREQ, INF, RESP, TRESP, EXIT
}
