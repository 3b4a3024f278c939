/*
 * Counts the bytes read through it.
 */
package oracle.sysman.common.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Atomic, so getByteCount called on another thread sees whole values.
 */
public class ByteCountInputStream extends FilterInputStream
{
  private final AtomicLong count = new AtomicLong();

  public ByteCountInputStream(InputStream in)
  {
    super(in);
  }

  @Override
  public int read() throws IOException
  {
    int b = super.read();
    // read() returns -1 at end of stream; only a real byte adds one.
    if (b >= 0)
      count.incrementAndGet();
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    int n = super.read(b, off, len);
    // Adds what was actually read, e.g. 512; -1 at end of stream and 0 add nothing.
    if (n > 0)
      count.addAndGet(n);
    return n;
  }

  public long getByteCount()
  {
    return count.get();
  }
}
