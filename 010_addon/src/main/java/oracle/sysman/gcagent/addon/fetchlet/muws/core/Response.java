/*
 * Holds one fetched reply in a single shape: status code, media type, content length, body,
 * cookies split out from the headers, the remaining headers and, for streamed replies, the raw
 * input stream. Four static factories fill it: from a Jersey ClientResponse, from a SOAP exchange,
 * from a RESTMessageUtil.HttpResponse, or from a bare body string. The private constructor means
 * every instance comes from one of them. Where Set-Cookie values are present they are moved into
 * the cookie list and kept out of the header map. The string-only factory sets status 200, an XML
 * media type and empty collections.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.core;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.xml.soap.SOAPMessage;

import oracle.sysman.emInternalSDK.muws.common.api.metric.ResponseMessage;
import oracle.sysman.emInternalSDK.webservices.util.RESTMessageUtil;

public class Response implements ResponseMessage{
  static private final String HEADER_SET_COOKIE = "Set-Cookie";
  static private final String HEADER_CONTENT_LENGTH = "Content-Length";
  
  /**
   * Media type of the response
   */
  private String mediaType;
  
  /**
   * The content length of the response
   */
  private int contentLength;
  
  /**
   * The HTTP status code of the response
   */
  private int httpStatusCode;
  
  /**
   * The message body of the response
   */
  private String messageBody;
  
  /**
   * The type of source 
   */
  public enum SourceType {
    HTTP,
    SOAP
  }
  /**
   * Set by every factory: SOAP for the SOAP factory, HTTP for the others.
   */
  private SourceType sourceType;
  
  
  /**
   * The cookie header of the response
   */
  private List<String> cookies;
  
  /**
   * The header  of the response
   */
  private MultivaluedMap<String, String> headers;
  
  /**
   * Only the ClientResponse factory can set this; every other factory leaves it false and
   * sourceStream null.
   */
  private boolean streamingEnabled = false;
  
  private InputStream sourceStream;
  
  private Response(){
    
  }
  
  public static Response newInstance(ClientResponse httpMessage, String messageBody, boolean isStreaming, InputStream srcStream) {
    // The header map kept is the one that getHeaders returns, and Set-Cookie is removed from that
    // same map.
    Response response = new Response();
    response.streamingEnabled = isStreaming;
    response.sourceStream = srcStream;
    response.sourceType = SourceType.HTTP;
    response.httpStatusCode = httpMessage.getStatus();
    // mediaType stays null when the reply carries no content type.
    if(httpMessage.getType() != null)
      response.mediaType = httpMessage.getType().toString();
    response.messageBody = messageBody;
    response.cookies = new ArrayList<String>();
    response.headers = httpMessage.getHeaders();

    List<String>cookies = response.headers.get(HEADER_SET_COOKIE);
    if(null != cookies && cookies.size() > 0){
      for(String cookie : cookies) {
        response.cookies.add(cookie);
      }
      response.headers.remove(HEADER_SET_COOKIE);
    }

    List<String> hdr = response.headers.get(HEADER_CONTENT_LENGTH);
    if (null != hdr && hdr.size() > 0){
      try{
        // The first Content-Length value is used. An unparsable value gives 0, and a missing
        // header leaves the default of 0.
        response.contentLength = Integer.parseInt(hdr.get(0));
      }
      catch(Exception e){
        response.contentLength = 0;
      }
    }
    return response;
  }
  
  /**
   * The status and body are taken as given. Headers, cookies and content length are read only when
   * a SOAP message is present; otherwise the collections stay empty and the length stays 0.
   */
  public static Response newInstance(int httpResponseCode, MultivaluedMap<String, String> httpHeaders, SOAPMessage soapMessage, String messageBody) {
    Response response = new Response();
    response.sourceType = SourceType.SOAP;
    response.httpStatusCode = httpResponseCode;
    response.mediaType = "application/xml";
    response.messageBody = messageBody;
    response.cookies = new ArrayList<String>();
    response.headers = new MultivaluedMapImpl();

    if(null != soapMessage){
      processHeaders(response, httpHeaders);
    }
    return response;
  }
  
  /**
   * Set-Cookie is removed from the caller's header map; cookies is empty when that header is
   * absent.
   */
  public static Response newInstance(RESTMessageUtil.HttpResponse httpMessage, String messageBody) {
    Response response = new Response();
    response.sourceType = SourceType.HTTP;
    response.httpStatusCode = httpMessage.getStatusCode();
    response.mediaType = httpMessage.getContentType();
    response.contentLength = httpMessage.getContentLength();
    response.messageBody = messageBody;
    response.cookies = (List<String>)httpMessage.getHeaders().remove(HEADER_SET_COOKIE);
    if(null == response.cookies) response.cookies = new ArrayList<String>();
    response.headers = new MultivaluedMapImpl();

    // Copies every remaining header value into a new map, one add per value, keeping repeated
    // values.
    for(String key:httpMessage.getHeaders().keySet()){
      List<String> values = (List<String>)httpMessage.getHeaders().get(key);
      for(String value:values){
        response.headers.add(key, value);
      }
    }
    return response;
  }
  
  /**
   * Used when only a body is available; the status is fixed at 200 and no headers or cookies
   * exist.
   */
  public static Response newInstance(String messageBody) {
    Response response = new Response();
    response.sourceType = SourceType.HTTP;
    response.httpStatusCode = 200;
    response.mediaType = "application/xml";
    response.messageBody = messageBody;
    response.cookies = new ArrayList<String>();
    response.headers = new MultivaluedMapImpl();
    return response;
  }
  
  /**
   * Nothing is read from null headers. A missing Content-Length gives -1, unlike the 0 of the
   * ClientResponse factory. " 512 " is trimmed to 512, but a non-numeric value throws
   * NumberFormatException out of the factory.
   */
  private static void processHeaders(Response response, MultivaluedMap<String, String> httpHeaders) {
    if(null == httpHeaders){
      return;
    }

    //Next, get content length
    String contentLen = httpHeaders.getFirst(HEADER_CONTENT_LENGTH);
    response.contentLength = ((null != contentLen)? Integer.parseInt(contentLen.trim()) : -1);
    
    //Now add all cookies into context
    List<String> cookies = httpHeaders.get(HEADER_SET_COOKIE);
    if(null != cookies && cookies.size() > 0){
      for(String cookie : cookies) {
        response.cookies.add(cookie);
      }
      //Now remove the cookies header
      httpHeaders.remove(HEADER_SET_COOKIE);
    }
    
    // Now add all remaining headers into context
    if(httpHeaders.keySet().size() > 0){
      for(String key : httpHeaders.keySet()){
        List<String> values = httpHeaders.get(key);
        if(values.size() > 0){
          for(String value : values){
            response.headers.add(key, value);
          }
        }
      }
    }
  }
  
  /**
   * Use for HTTP requests
   * 
   * @return <code>List<String></code> with cookies
   */
  @Override
  public List<String> getCookies(){
    return cookies;
  }

  /**
   * Use for ALL requests
   * 
   * @return <code>MultivaluedMap<String, String></code> with headers, where key is header name, first element in value array is header's value
   */
  @Override
  public MultivaluedMap<String, String> getHeaders()
  {
    return headers;
  }
  
  /**
   * Use for ALL requests
   * 
   * @return int
   */
  @Override
  public int getContentLength(){
    return contentLength;
  }
  
  /**
   * Use for ALL requests
   * 
   * @return String
   */
  @Override
  public String getMediaType(){
    return mediaType;
  }
  
  /**
   * Use for ALL requests
   * 
   * @return String
   */
  @Override
  public String getMessageBody(){
    return messageBody;
  }
  
  /**
   * Use for ALL requests
   * 
   * @return int
   */
  @Override
  public int getHttpStatusCode(){
    return httpStatusCode;
  }
  
  public boolean isStreamingEnabled(){
    return this.streamingEnabled;
  }
  
  public InputStream getSourceStream(){
    return this.sourceStream;
  }
  
  public SourceType getSourceType() {
    return sourceType;
  }
  
  @Override
  public String toString() {
    // Dumps every field on separate lines, including the full body.
    StringBuilder buf = new StringBuilder(1024);
    buf.append("{");
    buf.append("\n  mediaType : " + mediaType);
    buf.append("\n  contentLength : " + contentLength);
    buf.append("\n  httpStatusCode : " + httpStatusCode);
    buf.append("\n  messageBody : \n" + messageBody);
    buf.append("\n  sourceType : " + sourceType);
    buf.append("\n  cookies : " + cookies);
    buf.append("\n  headers : " + headers.toString());
    buf.append("\n}");
    return buf.toString();
  }
}
