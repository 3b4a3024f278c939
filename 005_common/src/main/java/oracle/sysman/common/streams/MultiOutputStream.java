/*
 * Writes everything to each of several streams, in order.
 */
package oracle.sysman.common.streams;

import java.io.IOException;
import java.io.OutputStream;

public class MultiOutputStream extends OutputStream
{
  private final OutputStream[] streams;

  public MultiOutputStream(OutputStream[] streams)
  {
    // The array is copied, so later changes to the caller's array don't change the targets.
    this.streams = streams.clone();
  }

  @Override
  public void write(int b) throws IOException
  {
    for (OutputStream out : streams)
      out.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    // The same slice goes to each stream in array order; one that throws skips the rest for this
    // call.
    for (OutputStream out : streams)
      out.write(b, off, len);
  }

  @Override
  public void flush() throws IOException
  {
    for (OutputStream out : streams)
      out.flush();
  }

  @Override
  public void close() throws IOException
  {
    // A stream that throws stops the loop, so the later ones are not closed by this call.
    for (OutputStream out : streams)
      out.close();
  }
}
