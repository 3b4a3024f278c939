/*
 * Copies every byte read from the stream to a diagnostic stream as well (flushed when autoFlush),
 * so what a process received can be looked at afterwards. Closing closes both.
 */
package oracle.sysman.common.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiagInputStream extends FilterInputStream
{
  private final OutputStream diag;
  private final boolean autoFlush;

  public DiagInputStream(InputStream in, OutputStream diag, boolean autoFlush)
  {
    super(in);
    this.diag = diag;
    this.autoFlush = autoFlush;
  }

  @Override
  public int read() throws IOException
  {
    int b = super.read();
    if (b >= 0)
    {
      diag.write(b);
      if (autoFlush)
        diag.flush();
    }
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    int n = super.read(b, off, len);
    if (n > 0)
    {
      diag.write(b, off, n);
      if (autoFlush)
        diag.flush();
    }
    return n;
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      super.close();
    }
    finally
    {
      diag.close();
    }
  }
}
