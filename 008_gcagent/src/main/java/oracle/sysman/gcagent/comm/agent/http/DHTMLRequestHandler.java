/*
 * Serves a fixed set of recorder and player files from the htmlrec directory under the agent's EMD
 * root, through the embedded Jetty server. handle first requires the shared HTTPListener to be
 * open, then takes one slot from the listener's thread pool partition for ordinary requests and
 * matches the target against five exact paths. Each match goes to serveFile with a content type;
 * serveFile resolves the path with getFile, chooses character or byte copying with isText, and
 * maps missing or unreadable files to error statuses. Once a slot is held, the finally block
 * always returns it and marks the request handled.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.Future;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.tmmain.lifecycle.AgentLifecycleError;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.resource.PartitionedResource;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.component.Graceful;

/**
 * Request handler for serving DHTML recorder and player resources at runtime.
 *
 */
public class DHTMLRequestHandler extends AbstractHandler implements Graceful
{
  // Data.
  private static final Logger s_log = LoggerFactory.getLogger(DHTMLRequestHandler.class);
  /**
   * Size, in chars or bytes, of each copy buffer; also the response buffer size used for binary
   * content.
   */
  private static final int BUFFER_SIZE = 4096;
  private static final String CONTENT_TYPE_JS = "application/x-javascript";
  private static final String CONTENT_TYPE_HTML = "text/html";
  private static final String CONTENT_TYPE_XML = "text/xml";
  private static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";

  // Implementation of abstract methods.

  /**
   * Serves the known DHTML recorder and player resources. Any other target is answered with http
   * status code 404. If no request thread can be allocated, the response has status code 503.
   *
   * @param target Request target
   * @param baseRequest The base request
   * @param request The request either as the {@link org.eclipse.jetty.server.Request} object or a wrapper of that request.
   * @param response The response as the {@link org.eclipse.jetty.server.Response} object or a wrapper of that response.
   * @throws IOException in case of any problem
   * @throws ServletException as declared by the handler interface
   */
  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    // Reject requests while the agent is not open
    HTTPListener lsnr = HTTPListener.getInstance();
    // Throwing here, before any allocation, means a closed agent takes no thread slot and has
    // nothing to return.
    if (!lsnr.isRequestHandlerOpen()) {
      throw new AgentLifecycleError("Agent is not open.");
    }
    final PartitionedResource threads = lsnr.getThreadPoolResource();
    HTTPRequestHandler httpHandler = lsnr.getRequestHandler();
    try {
      // Draws from the same partition that HTTPRequestHandler uses, so these file requests count
      // against that handler's limit; every path after this try must reach the deallocation in the
      // finally block below.
      threads.allocateFrom(httpHandler.REQUEST_PARTITION);
    }
    catch (PartitionedResource.NoMoreException nmx) {
      // On exhaustion the method returns before the try/finally below, so it neither returns a
      // slot it never got nor marks the request handled.
      response.setContentType(CONTENT_TYPE_HTML);
      response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      response.getWriter().println("<h1>Agent is too busy to serve the request.</h1>");
      return;
    }
    if (s_log.isDebugEnabled()) {
      s_log.debug("begin DHTMLRequestHandler.handle (" + threads.getAllocation(httpHandler.REQUEST_PARTITION) + " outstanding)");
    }
    try {
      // Only these exact, case-sensitive targets reach serveFile, so from this handler getFile
      // only ever sees one of these five paths; anything else, including a trailing slash or
      // different case, gets 404.
      if (target.equals("/js/recorder_all.js")) {
        serveFile(target, "application/x-javascript", response);
      }
      else if (target.equals("/js/AgentPlayController.js")) {
        serveFile(target, "application/x-javascript", response);
      }
      else if (target.equals("/playback.html")) {
        serveFile(target, CONTENT_TYPE_HTML, response);
      }
      else if (target.equals("/js/xml2func.xsl")) {
        serveFile(target, CONTENT_TYPE_XML, response);
      }
      else if (target.equals("/lib/OraDHTMLRec.CAB")) {
        serveFile(target, CONTENT_TYPE_OCTET_STREAM, response);
      } else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + target);
      }
    }
    catch (IOException e) {
      // An IOException from serving a file or sending an error is only logged at debug level and
      // not rethrown, so the finally block still runs and Jetty receives no exception.
      if (s_log.isDebugEnabled()) {
        s_log.debug("Exception while handling the request: " + e.getMessage());
      }
    }
    finally {
      ((Request)request).setHandled(true);
      threads.deallocateTo(httpHandler.REQUEST_PARTITION);
      if (s_log.isDebugEnabled()) {
        s_log.debug("end DHTMLRequestHandler.handle (" + threads.getAllocation(httpHandler.REQUEST_PARTITION) + " outstanding)");
      }
    }
  }

  /**
   * Graceful shutdown hands back the listener's shared shutdown future, so this handler counts as
   * stopped exactly when the listener does.
   */
  public Future<Void> shutdown()
  {
    return HTTPListener.getInstance().getShutdownFuture();
  }

  // Static helpers.

  // Reads the specified file from ${EMD_ROOT}/sysman/admin/htmlrec/ that corresponds
  // to the specified target as a relative path.
  //
  // Pre-conditions:
  //
  // * nothing set on response
  // * response not yet committed
  //
  // Post-conditions:
  //
  // * set with 404 if target was null, empty, or does not exist (prior to write attempt)
  // * set with 500 if the file cannot be read
  // * set with 404 if the file was not found on read attempt
  // * set with 200 if successful
  // * set with 500 if another I/O exception occurred on read attempt
  // * assert: target may or may not have been read
  private static void serveFile(String target, String contentType, HttpServletResponse response) throws IOException
  {
    // getFile returns null for a null or empty target, and this check turns that into a 404, the
    // same as a file that does not exist.
    File file = getFile(target);
    if (file != null && file.exists()) {
      if (!file.canRead()) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Resource cannot be read: " + target);
      }
      else {
        try {
          if (contentType != null) {
            response.setContentType(contentType);
          }
          response.setStatus(HttpServletResponse.SC_OK);
          // Text types go through the writer with an 8192-char buffer, so the response's character
          // encoding applies; binary content is copied byte for byte through the output stream.
          if (isText(contentType)) {
            response.setBufferSize(8192);
            writeFile(file, response.getWriter());
          }
          else {
            response.setBufferSize(BUFFER_SIZE);
            writeFile(file, response.getOutputStream());
          }
        }
        catch (FileNotFoundException e) {
          if (s_log.isDebugEnabled()) {
            s_log.debug("Exception encountered while attempting to serve resource: " + target, e);
          }
          response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + target);
        }
        catch (IOException e) {
          if (s_log.isDebugEnabled()) {
            s_log.debug("Exception encountered while attempting to serve resource: " + target, e);
          }
          response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      }
    }
    else {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + target);
    }
  }

  /**
   * Copies the file through a reader that decodes with the platform default charset, in chunks of
   * up to BUFFER_SIZE chars, until read returns -1. It returns the number of chars copied, which
   * serveFile ignores. Only the input reader is closed, even when a write fails; the response
   * writer is left open for the container.
   */
  private static int writeFile(File file, PrintWriter output) throws IOException {
    int read = 0;
    int totalRead = 0;
    char[] buf = new char[BUFFER_SIZE];
    BufferedReader input = null;
    try {
      input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      do {
        read = input.read(buf, 0, buf.length);
        if (read > -1) {
          output.write(buf, 0, read);
          totalRead += read;
        }
      } while(read > -1);
    }
    finally {
      if (input != null) {
        input.close();
      }
    }
    return totalRead;
  }

  /**
   * Byte-for-byte version of the copy loop: it returns the number of bytes copied and closes only
   * the file stream.
   */
  private static int writeFile(File file, OutputStream output) throws IOException {
    int read = 0;
    int totalRead = 0;
    byte[] buf = new byte[BUFFER_SIZE];
    BufferedInputStream input = null;
    try {
      input = new BufferedInputStream(new FileInputStream(file));
      do {
        read = input.read(buf, 0, buf.length);
        if (read > -1) {
          output.write(buf, 0, read);
          totalRead += read;
        }
      } while(read > -1);
    }
    finally {
      if (input != null) {
        input.close();
      }
    }
    return totalRead;
  }

  /**
   * True only for the HTML, XML and JavaScript types; a null content type counts as binary.
   */
  private static boolean isText(String contentType) {
    if (!CONTENT_TYPE_HTML.equals(contentType)
     && !CONTENT_TYPE_XML.equals(contentType)
     && !CONTENT_TYPE_JS.equals(contentType) )
    {
       return false;
    }
    return true;
  }
  private static File getFile(String target) {
    File file = null;
    // For the target "/js/recorder_all.js" the leading slash is dropped and each slash becomes the
    // platform separator, giving js/recorder_all.js, or js\recorder_all.js on Windows. That path
    // is resolved under the directory built from the EMD root plus sysman, admin and htmlrec.
    if (target != null && !target.isEmpty()) {
      String htmlRecDir = FileUtils.connect(new String[] { SystemProperties.getEmdRoot(), "sysman", "admin", "htmlrec" });
      String relFilePath;
      if (target.startsWith("/")) {
        relFilePath = target.substring(1).replace('/', File.separatorChar);
      }
      else {
        relFilePath = target.replace('/', File.separatorChar);
      }
      file = new File(htmlRecDir, relFilePath);
    }
    return file;
  }

}
