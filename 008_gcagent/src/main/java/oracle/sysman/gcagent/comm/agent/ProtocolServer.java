/*
 * The agent's side of one protocol exchange: it takes the request's headers and parameters, gives
 * the response's headers, and serves the exchange over its terminus.
 */
package oracle.sysman.gcagent.comm.agent;

import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;

public interface ProtocolServer
{
  ProtocolHeader[] getRequestHeaders();

  ProtocolHeader[] getResponseHeaders();

  String getRequestHeaderValue(ProtocolHeader header) throws ProtocolException;

  void setRequestHeaderValue(ProtocolHeader header, String value) throws ProtocolException;

  String getRequestParameterValue(ProtocolParameter parameter) throws ProtocolException;

  void setRequestParameterValue(ProtocolParameter parameter, String value) throws ProtocolException;

  String getResponseHeaderValue(ProtocolHeader header) throws ProtocolException;

  void setResponseHeaderValue(ProtocolHeader header, String value) throws ProtocolException;

  void onServiceProtocol() throws TMCommException, ProtocolException;
}
