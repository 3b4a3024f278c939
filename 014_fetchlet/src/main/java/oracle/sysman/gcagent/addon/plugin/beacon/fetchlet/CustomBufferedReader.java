/*
 * The reader of a protocol test's socket. A test that talks line by line reads it as any
 * BufferedReader. A test that talks XML (XMPP) runs it as a thread instead: the thread keeps
 * reading what the server sends into the current response, and readXMLResponse waits until that
 * text holds the expected elements, then hands it back as one XML document. The open stream
 * element of XMPP never closes, so before parsing the stream header is closed on itself and the
 * "stream:" prefix is dropped from element names (stream:features is found as "features").
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.SocketTimeoutException;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CustomBufferedReader extends BufferedReader implements Runnable
{
  private final StringBuffer response = new StringBuffer();
  private final int timeout;
  private volatile boolean stopped = false;
  private Thread execThread = null;

  /**
   * @param timeout how long (milliseconds) readXMLResponse waits for an answer
   */
  public CustomBufferedReader(Reader in, int timeout)
  {
    super(in);
    this.timeout = timeout;
  }

  public void setExecThread(Thread execThread)
  {
    this.execThread = execThread;
  }

  /** Reads what the server sends until closed or the stream ends. */
  public void run()
  {
    char[] buffer = new char[4096];
    while (!stopped) {
      try {
        int n = super.read(buffer, 0, buffer.length);
        if (n < 0) {
          break;
        }
        synchronized (response) {
          response.append(buffer, 0, n);
        }
      } catch (SocketTimeoutException e) {
        // no data yet: look at the stop flag again
      } catch (IOException e) {
        break;
      }
    }
  }

  /** What the server sent since the last response that readXMLResponse gave. */
  public String getCurrentResponse()
  {
    synchronized (response) {
      return response.toString();
    }
  }

  /**
   * Waits for the elements of the given names (and, with an id, an iq stanza of that id, or an
   * error or failure element) and returns what the server sent as a document.
   */
  public XMLDocument readXMLResponse(String[] tagNames, String iqID) throws IOException
  {
    long deadline = System.currentTimeMillis() + timeout;
    while (true) {
      String text = getCurrentResponse();
      Document doc = parse(text);
      if (doc != null && (isComplete(doc, tagNames, iqID) || doc.getElementsByTagName("error").getLength() > 0
                          || doc.getElementsByTagName("failure").getLength() > 0)) {
        synchronized (response) {
          response.delete(0, text.length());
        }
        return new XMLDocument(doc);
      }
      if (System.currentTimeMillis() > deadline) {
        throw new IOException("No complete response within " + timeout + " ms: " + text);
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new IOException("Interrupted while waiting for the response", e);
      }
    }
  }

  private static boolean isComplete(Document doc, String[] tagNames, String iqID)
  {
    for (String tag : tagNames) {
      if (doc.getElementsByTagName(tag).getLength() == 0) {
        return false;
      }
    }
    if (iqID == null) {
      return true;
    }
    NodeList iqs = doc.getElementsByTagName("iq");
    for (int i = 0; i < iqs.getLength(); i++) {
      NamedNodeMap attributes = iqs.item(i).getAttributes();
      Node id = attributes.getNamedItem("id");
      if (id != null && id.getNodeValue().indexOf(iqID) >= 0) {
        return true;
      }
    }
    return false;
  }

  /** The text as a document, or null while it is not yet well formed. */
  private static Document parse(String text)
  {
    if (text.trim().length() == 0) {
      return null;
    }
    String xml = text.replaceAll("<\\?xml[^>]*\\?>", "")
                     .replaceAll("<stream:stream((?:[^>'\"]|'[^']*'|\"[^\"]*\")*?)\\s*(?<!/)>", "<stream$1/>")
                     .replace("</stream:stream>", "")
                     .replace("<stream:", "<")
                     .replace("</stream:", "</");
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(
        "<response xmlns:stream='http://etherx.jabber.org/streams'>" + xml + "</response>")));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Stops the reading thread; with closeStream also closes the stream (and so the socket).
   * Without, the socket stays open for a new reader, e.g. over TLS.
   */
  public void close(boolean closeStream) throws IOException
  {
    stopped = true;
    if (execThread != null) {
      try {
        execThread.join(2000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    if (closeStream) {
      super.close();
    }
  }

  @Override
  public void close() throws IOException
  {
    close(true);
  }
}
