/*
 * An input stream that times the reads of the stream beneath it and tells a listener how many
 * bytes came in how much time, once at the end of the stream or once at a read failure.
 */
package oracle.sysman.gcagent.common.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TrackingInputStream extends FilterInputStream
{
  /**
   * Told of the end of the stream, or of a read failure with the time of the last good read.
   */
  public static interface EOSListener
  {
    void onEOS(long totalBytes, long totalTime);

    void onIOX(IOException x, long lastTime, long totalBytes, long totalTime);
  }

  public TrackingInputStream(InputStream in, EOSListener listener)
  {
    super(in);
    m_listener = listener;
  }

  @Override
  public int read() throws IOException
  {
    byte[] one = new byte[1];
    int n = read(one, 0, 1);
    return (n <= 0) ? -1 : (one[0] & 0xff);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    long start = System.currentTimeMillis();
    try {
      int n = super.read(b, off, len);
      m_lastTime = System.currentTimeMillis();
      m_totalTime += m_lastTime - start;
      if (n > 0)
        m_totalBytes += n;
      else if (n < 0 && !m_done) {
        m_done = true;
        m_listener.onEOS(m_totalBytes, m_totalTime);
      }
      return n;
    }
    catch (IOException x) {
      if (!m_done) {
        m_done = true;
        m_listener.onIOX(x, m_lastTime, m_totalBytes, m_totalTime + System.currentTimeMillis() - start);
      }
      throw x;
    }
  }

  private final EOSListener m_listener;
  private long m_totalBytes;
  private long m_totalTime;
  private long m_lastTime;
  private boolean m_done;
}
