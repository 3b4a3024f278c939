/*
 * An exchange over HTTP: the method of its request, the headers and parameters the request
 * carries, the headers of the response, and whether request and response have a body.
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
