/*
 * Receives an event for each packet read or written by a PacketSink or PacketSource: the packet's
 * id byte, its size, the time the I/O took and whether it failed. The installed tracker gets the
 * events of every sink and source.
 */
package oracle.sysman.gcagent.comm.streams;

public abstract class PacketIOTracker
{
  /** One packet read or write. */
  public static class IOEvent
  {
    IOEvent(byte id, long bytes, long duration, boolean failure)
    {
      m_id = id;
      m_bytes = bytes;
      m_duration = duration;
      m_failure = failure;
    }

    public byte getId()
    {
      return m_id;
    }

    public long getBytes()
    {
      return m_bytes;
    }

    public long getDuration()
    {
      return m_duration;
    }

    public boolean isFailure()
    {
      return m_failure;
    }

    private final byte m_id;
    private final long m_bytes;
    private final long m_duration;
    private final boolean m_failure;
  }

  protected abstract void trackRead(IOEvent readEvent);

  protected abstract void trackWrite(IOEvent writeEvent);

  /** Makes this the tracker that every sink and source reports to. */
  public void install()
  {
    s_tracker = this;
  }

  static void read(byte id, long bytes, long start, boolean failure)
  {
    PacketIOTracker tracker = s_tracker;
    if (tracker != null)
      tracker.trackRead(new IOEvent(id, bytes, System.currentTimeMillis() - start, failure));
  }

  static void write(byte id, long bytes, long start, boolean failure)
  {
    PacketIOTracker tracker = s_tracker;
    if (tracker != null)
      tracker.trackWrite(new IOEvent(id, bytes, System.currentTimeMillis() - start, failure));
  }

  private static volatile PacketIOTracker s_tracker;
}
