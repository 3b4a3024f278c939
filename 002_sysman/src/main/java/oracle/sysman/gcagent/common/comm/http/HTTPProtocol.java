/*
 * Describes one kind of HTTP exchange: the method a request uses, the headers and parameters each
 * side sends, and whether request and response carry a body. Client and server both read it.
 */
package oracle.sysman.gcagent.common.comm.http;

import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;

public abstract class HTTPProtocol
{
  public abstract HTTPMethod getRequestMethod();

  public abstract ProtocolHeader[] getRequestHeaders();

  public abstract ProtocolParameter[] getRequestParameters();

  public abstract boolean hasRequestContent();

  public abstract ProtocolHeader[] getResponseHeaders();

  public abstract boolean hasResponseContent();
}
