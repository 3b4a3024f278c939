/*
 * An input stream that counts the bytes read and the time spent reading, and tells its listener
 * when the stream ends or a read fails.
 */
package oracle.sysman.gcagent.common.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TrackingInputStream extends FilterInputStream
{
  /**
   * Told of the end of the stream, or of a failed read (with the time of the last good read).
   */
  public interface EOSListener
  {
    void onEOS(long totalBytes, long totalTime);

    void onIOX(IOException x, long lastTime, long totalBytes, long totalTime);
  }

  private final EOSListener listener;

  private long totalBytes;

  private long totalTime;

  private long lastTime = System.currentTimeMillis();

  private boolean ended;

  public TrackingInputStream(InputStream in, EOSListener listener)
  {
    super(in);
    this.listener = listener;
  }

  @Override
  public int read() throws IOException
  {
    byte[] one = new byte[1];
    int n = read(one, 0, 1);
    return (n < 0) ? -1 : (one[0] & 0xff);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    long start = System.currentTimeMillis();
    try
    {
      int n = super.read(b, off, len);
      long now = System.currentTimeMillis();
      totalTime += now - start;
      if (n < 0)
      {
        if (!ended)
        {
          ended = true;
          listener.onEOS(totalBytes, totalTime);
        }
      }
      else
      {
        totalBytes += n;
        lastTime = now;
      }
      return n;
    }
    catch (IOException x)
    {
      totalTime += System.currentTimeMillis() - start;
      listener.onIOX(x, lastTime, totalBytes, totalTime);
      throw x;
    }
  }
}
