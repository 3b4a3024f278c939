/*
 * Answers GET requests to the root path with a small HTML page, so a browser sees a page rather
 * than a not-found error. The nested Factory claims GET requests whose path info is null, empty or
 * "/", and it creates a server for the welcome protocol. onServiceProtocol writes the page
 * directly to the terminus output stream. It adds the local and external URLs from ConfigManager
 * only when the two differ. Every header and parameter accessor throws, because the page uses none
 * of them.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletRequest;

import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.emSDK.agent.comm.exception.CommIOException;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.comm.protocol.AgentWelcomeProtocol;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;
import oracle.sysman.gcagent.common.comm.http.HTTPMethod;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;
import oracle.sysman.gcagent.util.config.ConfigManager;

/**
 * Protocol server that provides a placeholder welcome page at the root
 * in order to avoid a 404.
 */
public class AgentWelcomeProtocolServer extends HTTPProtocolServer
{
  protected AgentWelcomeProtocolServer (HTTPProtocol protocol)
  {
    super(protocol);
  }

  @Override
  public void onServiceProtocol()
    throws TMCommException,
    ProtocolException
  {
    // Any IOException from writing or closing is rethrown as a CommIOException.
    try {
      ConfigManager cm = ConfigManager.getInstance();

      String localUrl = cm.getLocalEMDURL();
      String externalUrl = cm.getRemoteEMDURL();
      OutputStream os = m_terminus.getOutputStream();
      // No charset is given, so the page is encoded in the platform default charset.
      OutputStreamWriter writer = new OutputStreamWriter(os);
      writer.write("<html><head><title>emagent</title></head>" + "<body text=\"#000000\" bgcolor=\"#FFFFC0\">\n");
      writer.write("<H1>EMAgent " + SERVER_VERSION + "</H1>");
      writer.write("<H2> Congratulations,  EMAgent is working!<br></H2>\n");
      // When both URLs are the same, the paragraph is omitted entirely.
      if (!externalUrl.equals(localUrl))
      {
        writer.write("<P>");
        writer.write("Local URL: ");
        writer.write(localUrl);
        writer.write("<br/>External URL: ");
        writer.write(externalUrl);
        writer.write("</P>");
      }
      writer.write("</body></html>\n");
      // The writer is closed first so that its buffered text is flushed into the stream before the
      // stream itself is closed.
      writer.close();
      os.close();
    }
    catch(IOException e)
    {
      throw new CommIOException(new HardcodedMessage("Unable to write response"), e);
    }
  }

  public String getRequestHeaderValue(ProtocolHeader parameter) throws ProtocolException
  {
    throw new ProtocolException(new HardcodedMessage("unsupported header: {0}", new Object[] { parameter.getHeaderName() }));
  }

  public String getRequestParameterValue(ProtocolParameter parameter) throws ProtocolException
  {
    throw new ProtocolException(new HardcodedMessage("unsupported parameter: {0}", new Object[] { parameter.getParameterName() }));
  }

  public String getResponseHeaderValue(ProtocolHeader header) throws ProtocolException
  {
    throw new ProtocolException(new HardcodedMessage("unsupported header: {0}", new Object[] { header.getHeaderName() }));
  }

  public void setRequestHeaderValue(ProtocolHeader header, String value) throws ProtocolException
  {
    throw new ProtocolException(new HardcodedMessage("unsupported header: {0}", new Object[] { header.getHeaderName() }));
  }

  public void setRequestParameterValue(ProtocolParameter parameter, String value) throws ProtocolException
  {
    throw new ProtocolException(new HardcodedMessage("unsupported parameter: {0}", new Object[] { parameter.getParameterName() }));
  }

  public void setResponseHeaderValue(ProtocolHeader header, String value) throws ProtocolException
  {
    throw new ProtocolException(new HardcodedMessage("unsupported header: {0}", new Object[] { header.getHeaderName() }));
  }

  public static class Factory implements HTTPProtocolServerFactory
  {
    public HTTPProtocol identifyProtocol(HttpServletRequest request) throws TMCommException
    {
      // Non-GET requests return null, which leaves them for other factories. Only the path info is
      // examined, not the context path.
      if (!HTTPMethod.GET.equals(HTTPMethod.valueOf(request.getMethod())))
        return null;
      String pathInfo = request.getPathInfo();
      if (pathInfo == null || pathInfo.equals("") || pathInfo.equals("/"))
        return AgentWelcomeProtocol.getInstance();
      return null;
    }

    public boolean servesProtocol(HTTPProtocol protocol)
    {
      // This test matches any AgentWelcomeProtocol instance by type, rather than by equality with
      // a single instance.
      return (protocol instanceof AgentWelcomeProtocol);
    }

    public HTTPProtocolServer newInstance(HTTPProtocol protocol) throws ProtocolException
    {
      return new AgentWelcomeProtocolServer(protocol);
    }
  }

  /**
   * Package-private, so only classes in this package can obtain the factory this way. Each call
   * returns a new Factory.
   */
  static HTTPProtocolServerFactory getProtocolServerFactory()
  {
    return new Factory();
  }


  private static final Logger s_log = LoggerFactory.getLogger(AgentWelcomeProtocolServer.class);

  /**
   * Shown in the page heading.
   */
  private static final String SERVER_VERSION = "13.2.0.0.0";
}
