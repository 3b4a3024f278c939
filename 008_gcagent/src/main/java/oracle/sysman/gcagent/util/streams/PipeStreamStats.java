/*
 * Counters of one pipe between a job's process and its client: packets and bytes moved, and when
 * the pipe started and last moved data.
 */
package oracle.sysman.gcagent.util.streams;

public class PipeStreamStats
{
    private long packets;

    private long bytes;

    private long startTimeMS;

    private long lastIOTimeMS;

    synchronized void started()
    {
        startTimeMS = System.currentTimeMillis();
    }

    synchronized void streamed(int length)
    {
        packets++;
        bytes += length;
        lastIOTimeMS = System.currentTimeMillis();
    }

    public synchronized long getPackets()
    {
        return packets;
    }

    public synchronized long getBytes()
    {
        return bytes;
    }

    public synchronized long getStartTimeMS()
    {
        return startTimeMS;
    }

    public synchronized long getLastIOTimeMS()
    {
        return lastIOTimeMS;
    }

    public synchronized String toString()
    {
        return String.format("PipeStreamStats[packets=%d, bytes=%d, start=%d, lastIO=%d]", packets, bytes,
          startTimeMS, lastIOTimeMS);
    }
}
