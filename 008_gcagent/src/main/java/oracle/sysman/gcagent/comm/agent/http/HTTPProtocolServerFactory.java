/*
 * Recognises the requests of one HTTP protocol and creates the protocol server that serves them.
 * identifyProtocol returns null for a request of another protocol.
 */
package oracle.sysman.gcagent.comm.agent.http;

import javax.servlet.http.HttpServletRequest;

import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;

public interface HTTPProtocolServerFactory
{
  HTTPProtocol identifyProtocol(HttpServletRequest request) throws TMCommException;

  boolean servesProtocol(HTTPProtocol protocol);

  HTTPProtocolServer newInstance(HTTPProtocol protocol) throws ProtocolException;
}
