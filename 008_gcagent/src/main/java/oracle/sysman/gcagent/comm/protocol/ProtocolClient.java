/*
 * The agent's side of one exchange it starts with a server: it gives the request's method,
 * headers, parameters and content, and takes the response's headers as the transport reads them.
 */
package oracle.sysman.gcagent.comm.protocol;

import java.io.InputStream;

import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;

public interface ProtocolClient<M>
{
  M getRequestMethod();

  String getRequestHeaderValue(ProtocolHeader header) throws ProtocolException;

  void setRequestHeaderValue(ProtocolHeader header, String value) throws ProtocolException;

  ProtocolHeader[] getRequestHeaders();

  String getRequestParameterValue(ProtocolParameter parameter) throws ProtocolException;

  void setRequestParameterValue(ProtocolParameter parameter, String value) throws ProtocolException;

  ProtocolParameter[] getRequestParameters();

  /** Whether the parameters go into the URL even though the request is a POST. */
  boolean appendParametersOnPost();

  boolean hasRequestContent();

  InputStream getRequestContentInputStream();

  boolean isRequestContentLengthKnown();

  int getRequestContentLength();

  String getResponseHeaderValue(ProtocolHeader header) throws ProtocolException;

  void setResponseHeaderValue(ProtocolHeader header, String value) throws ProtocolException;

  ProtocolHeader[] getResponseHeaders();

  boolean hasResponseContent();
}
