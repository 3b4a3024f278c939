/*
 * The HTTP methods the agent's protocols use.
 */
package oracle.sysman.gcagent.common.comm.http;

public enum HTTPMethod
{
  GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
}
