/*
 * A stream that tells its observer how many bytes were read through it so far.
 */
package oracle.sysman.gcagent.common.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ObservedInputStream extends FilterInputStream
{
  public ObservedInputStream(InputStream in, ProgressObserver observer)
  {
    super(in);
    m_observer = observer;
  }

  @Override
  public int read() throws IOException
  {
    int b = super.read();
    // Only a byte actually read is counted; the -1 that marks the end of the stream leaves the
    // total and the observer untouched.
    if (b >= 0)
      m_observer.onProgress(++m_bytes);
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    int count = super.read(b, off, len);
    // Reports the running total, not this read's count: reading 100 bytes after 50 reports 150.
    if (count > 0)
      m_observer.onProgress(m_bytes += count);
    return count;
  }

  private final ProgressObserver m_observer;
  private long m_bytes;
}
