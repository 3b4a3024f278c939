/*
 * Counts the bytes written through it.
 */
package oracle.sysman.common.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

public class ByteCountOutputStream extends FilterOutputStream
{
  private final AtomicLong count = new AtomicLong();

  public ByteCountOutputStream(OutputStream out)
  {
    super(out);
  }

  @Override
  public void write(int b) throws IOException
  {
    // Counted only after the write returns, so a write that throws adds nothing.
    out.write(b);
    count.incrementAndGet();
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    out.write(b, off, len);
    // Adds the full len, since a write either takes every byte or throws; write(byte[]) of the
    // base class also ends here.
    count.addAndGet(len);
  }

  public long getByteCount()
  {
    return count.get();
  }
}
