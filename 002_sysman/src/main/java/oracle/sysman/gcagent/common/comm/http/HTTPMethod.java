/*
 * The HTTP request methods, named as they are sent, so valueOf takes a request's method as it is.
 */
package oracle.sysman.gcagent.common.comm.http;

public enum HTTPMethod
{
  GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
}
