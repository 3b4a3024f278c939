/*
 * Recognizes the requests of one protocol and makes the servers of its exchanges.
 */
package oracle.sysman.gcagent.comm.agent.http;

import javax.servlet.http.HttpServletRequest;

import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;

public interface HTTPProtocolServerFactory
{
  /**
   * The protocol of the request, or null when the request is not one of this factory's.
   */
  HTTPProtocol identifyProtocol(HttpServletRequest request) throws TMCommException;

  boolean servesProtocol(HTTPProtocol protocol);

  HTTPProtocolServer newInstance(HTTPProtocol protocol) throws ProtocolException;
}
