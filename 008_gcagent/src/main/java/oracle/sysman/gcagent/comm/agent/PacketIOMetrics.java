/*
 * Gathers per-packet-type I/O counts from the read and write events passed to trackRead and
 * trackWrite, and exposes them as two metric projections. Both trackers write into one
 * synchronized map keyed by the event's byte id, whose values are MessageIdDetails holding running
 * counts, byte totals and times. PacketTypeIOMetric emits one row per id from that map, and
 * PacketIOSummaryMetric folds every entry into a single row of averages and throughputs. Each
 * details object is locked while it is updated and while it is read, so a reported row never holds
 * values from partway through one event's update.
 */
package oracle.sysman.gcagent.comm.agent;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.comm.streams.PacketIOTracker;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;

/**
 * Provides metrics for IO events from the packet layer.
 * There are two metrics in this class:
 * <ul>
 * <li>{@link PacketTypeIOMetric} shows the amount of bytes transferred for each packet type.</li>
 * <li>{@link PacketIOSummaryMetric} shows a single summary of all IO events.</li>
 * </ul>
 */
public class PacketIOMetrics extends PacketIOTracker
{
  private static final String PACKET_TYPE_IO_METRIC_NAME                       = "PacketTypeIO";

  public MetricProjection getPacketTypeIOMetric()
  {
    return m_packetTypeIOMetric;
  }

  public MetricProjection getPacketIOSummaryMetric()
  {
    return m_packetIOSummaryMetric;
  }

  /**
   * The order here must match the order in which PacketTypeIOMetric.metricValues fills its row,
   * and the array length sizes that row, so adding a column means adding a value at the same
   * position.
   */
  private static final MetricColDefn[] PACKET_TYPE_IO_COLUMN_NAMES             = new MetricColDefn[] {

  new MetricColDefn("PacketType", ColTypes.COLTYPES.BYTE_TYPE.getInstance()),

  new MetricColDefn("Reads", ColTypes.COLTYPES.INTEGER_TYPE.getInstance()),

  new MetricColDefn("Writes", ColTypes.COLTYPES.INTEGER_TYPE.getInstance()),

  new MetricColDefn("ReadFailures", ColTypes.COLTYPES.INTEGER_TYPE.getInstance()),

  new MetricColDefn("WriteFailures", ColTypes.COLTYPES.INTEGER_TYPE.getInstance()),

  new MetricColDefn("BytesRead", ColTypes.COLTYPES.LONG_TYPE.getInstance()),

  new MetricColDefn("BytesWritten", ColTypes.COLTYPES.LONG_TYPE.getInstance()),

  new MetricColDefn("TimeReading[ms]", ColTypes.COLTYPES.LONG_TYPE.getInstance()),

  new MetricColDefn("Time Writing[ms]", ColTypes.COLTYPES.LONG_TYPE.getInstance())

                                                           };

  /**
   * Shows I/O by packet type.
   */
  class PacketTypeIOMetric extends MetricProjection
  {

    @Override
    public String metricName()
    {
      return PACKET_TYPE_IO_METRIC_NAME;
    }

    @Override
    public String metricComment()
    {
      return "Communication layer packet I/O data";
    }

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return PACKET_TYPE_IO_COLUMN_NAMES;
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {

      // The map is a TreeMap, so rows come out in ascending signed byte order of the id; an id of
      // -1 is listed before 0.
      Map<Byte, MessageIdDetails> snapshot;
      synchronized( m_detailsByMessageId ) {
        snapshot = new TreeMap<>(m_detailsByMessageId);
      }
      for( Map.Entry<Byte, MessageIdDetails> entry : snapshot.entrySet() ) {
        MessageIdDetails details = entry.getValue();
        Object[] row;
        // trackRead and trackWrite update a details object under this same lock, so the nine
        // values copied here always come from between two complete events.
        synchronized( details ) {
          int col = 0;
          row = new Object[PACKET_TYPE_IO_COLUMN_NAMES.length];
          row[col++] = entry.getKey();
          row[col++] = details.m_reads;
          row[col++] = details.m_writes;
          row[col++] = details.m_readFailures;
          row[col++] = details.m_writeFailures;
          row[col++] = details.m_readBytes;
          row[col++] = details.m_writeBytes;
          row[col++] = details.m_readTime;
          row[col++] = details.m_writeTime;
        }
        // The row is handed to the writer after the lock is released, so the writer is never
        // called while a tracker is waiting on the same details object.
        fetch.row(row);
      }
    }
  }

  private static final String PACKET_IO_SUMMARY_METRIC_NAME                    = "PacketIOSummary";
  private static final MetricColDefn[] PACKET_IO_SUMMARY_COLUMN_NAMES             =
                                                                                      new MetricColDefn[] {
  new MetricColDefn("Average Read Size [b]", ColTypes.COLTYPES.FLOAT_TYPE.getInstance()), // bytes
  new MetricColDefn("Average Write Size [b]", ColTypes.COLTYPES.FLOAT_TYPE.getInstance()),
  new MetricColDefn("Read Throughput [kb/s]", ColTypes.COLTYPES.FLOAT_TYPE.getInstance()), // kb/s
  new MetricColDefn("Write Throughput [kb/s]", ColTypes.COLTYPES.FLOAT_TYPE.getInstance())

  };

  /**
   * Shows a summary of I/O information.
   */
  class PacketIOSummaryMetric extends MetricProjection
  {
    @Override
    public String metricName()
    {
      return PACKET_IO_SUMMARY_METRIC_NAME;
    }

    @Override
    public String metricComment()
    {
      return "Communication layer packet I/O summary";
    }

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return PACKET_IO_SUMMARY_COLUMN_NAMES;
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      // These are totals over every packet type; failure counts are left out because the summary
      // has no column for them.
      int reads = 0;
      int writes = 0;
      long readBytes = 0;
      long writeBytes = 0;
      // in milliseconds
      long readTime = 0;
      long writeTime = 0;

      synchronized( m_detailsByMessageId ) {
        for( MessageIdDetails details : m_detailsByMessageId.values() ) {
          synchronized( details ) {
            reads += details.m_reads;
            readBytes += details.m_readBytes;
            readTime += details.m_readTime;
            writes += details.m_writes;
            writeBytes += details.m_writeBytes;
            writeTime += details.m_writeTime;
          }
        }
      }

      int col = 0;
      Object[] row = new Object[PACKET_IO_SUMMARY_COLUMN_NAMES.length];
      // This is the average bytes per read. For example, 3 reads totalling 3000 bytes give 1000.0,
      // and with no reads the value is NaN rather than a division by zero.
      row[col++] = (reads == 0) ? Float.NaN : (float)readBytes / reads;
      row[col++] = (writes == 0) ? Float.NaN : (float)writeBytes / writes;
      // Bytes per millisecond times 1000 gives bytes per second, and dividing by 1024 gives
      // kilobytes per second. For example, 2048 bytes read over 1000 ms gives
      // 2048*1000/(1000*1024) = 2.0, and a zero total time gives NaN.
      row[col++] = (readTime == 0) ? Double.NaN : readBytes * 1000.0 / (readTime * 1024.0);
      row[col++] = (writeTime == 0) ? Double.NaN : writeBytes * 1000.0 / (writeTime * 1024.0);
      fetch.row(row);
    }
  }

  /**
   * A null event is ignored. The first event for an id creates its details entry, and later events
   * for that id add to the same entry.
   */
  @Override
  protected void trackRead(IOEvent readEvent)
  {
    if( readEvent != null ) {
      Byte messageId = new Byte(readEvent.getId());
      MessageIdDetails details = m_detailsByMessageId.computeIfAbsent(messageId, k -> new MessageIdDetails());
      synchronized( details ) {
        details.m_reads++;
        details.m_readTime += readEvent.getDuration();
        details.m_readBytes += readEvent.getBytes();
        // A failed read is still counted in reads, bytes and time; the failure counter is
        // incremented as well, not instead.
        if( readEvent.isFailure() ) {
          details.m_readFailures++;
        }
      }
    }
  }

  /**
   * Mirrors trackRead for the write-side counters of the same per-id entry.
   */
  @Override
  protected void trackWrite(IOEvent writeEvent)
  {
    if( writeEvent != null ) {
      Byte messageId = new Byte(writeEvent.getId());
      MessageIdDetails details = m_detailsByMessageId.computeIfAbsent(messageId, k -> new MessageIdDetails());
      synchronized( details ) {
        details.m_writes++;
        details.m_writeTime += writeEvent.getDuration();
        details.m_writeBytes += writeEvent.getBytes();
        if( writeEvent.isFailure() ) {
          details.m_writeFailures++;
        }
      }
    }
  }

  /**
   * Container for I/O information
   */
  private class MessageIdDetails
  {
    /**
     * Every counter starts at zero and is changed or read only while holding this instance's lock,
     * in the trackers and in both metric projections.
     */
    private int           m_reads;
    private long          m_readTime;
    private long          m_readBytes;
    private int           m_readFailures;
    private int           m_writes;
    private long          m_writeTime;
    private long          m_writeBytes;
    private int           m_writeFailures;
  }

  /**
   * Shared by the trackers and both projections. The key is the byte id taken from each IOEvent,
   * and the TreeMap sets the row order.
   */
  private final Map<Byte, MessageIdDetails> m_detailsByMessageId                  =
                                                                                      Collections
                                                                                        .synchronizedMap(new TreeMap<>());

  /**
   * The projections are inner classes, so they read this tracker's map. Their getters return the
   * same object on every call.
   */
  private PacketTypeIOMetric        m_packetTypeIOMetric                      = new PacketTypeIOMetric();
  private PacketIOSummaryMetric     m_packetIOSummaryMetric                   = new PacketIOSummaryMetric();

}
