/*
 * The data that goes with a request or its response beside the message itself: the request's
 * input and the response's output streams, and the packets (P) written on the response's side.
 */
package oracle.sysman.gcagent.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.sysman.gcagent.common.streams.Packet;

public interface TMAttachment<P extends Packet>
{
  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;
}
