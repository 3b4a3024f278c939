/*
 * An internal metric of the reads of HTTP request bodies: how many requests were read to their
 * end, the bytes and time that took, and the reads that failed (the last failure and its thread).
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.io.IOException;

import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;

/**
 * Callers report the end of each body read through onEOS and each failed read through onIOX; both
 * add to running totals under the object's lock, and metricValues writes the totals as one row, so
 * a fetch never sees a half-applied update.
 */
public class HTTPReadMetric extends MetricProjection
{
  private final String name;

  private final String comment;

  private long reads;

  private long bytes;

  private long time;

  private long failures;

  private String lastFailure;

  /**
   * The order here matches the row that metricValues writes: the counts and sums first, then the
   * failure text.
   */
  private final MetricColDefn[] columns = { new MetricColDefn("Reads", ColTypes.COLTYPES.LONG_TYPE.getInstance()),
      new MetricColDefn("Bytes", ColTypes.COLTYPES.LONG_TYPE.getInstance()),
      new MetricColDefn("TimeMs", ColTypes.COLTYPES.LONG_TYPE.getInstance()),
      new MetricColDefn("Failures", ColTypes.COLTYPES.LONG_TYPE.getInstance()),
      new MetricColDefn("LastFailure", ColTypes.COLTYPES.STRING_TYPE.getInstance()) };

  public HTTPReadMetric(String name, String comment)
  {
    this.name = name;
    this.comment = comment;
  }

  public synchronized void onEOS(long totalBytes, long totalTime)
  {
    reads++;
    bytes += totalBytes;
    time += totalTime;
  }

  /**
   * A failed read adds to failures, not reads, yet its bytes and time still join the totals; for
   * example, reads of 100 and 300 bytes followed by a failure after 50 give Reads 2, Bytes 450,
   * Failures 1.
   */
  public synchronized void onIOX(String threadName, IOException x, long lastTime, long readTimeout, long totalBytes,
                                 long totalTime)
  {
    failures++;
    bytes += totalBytes;
    time += totalTime;
    lastFailure = threadName + ": " + x + " (read timeout " + readTimeout + " ms, last read at " + lastTime + ")";
  }

  @Override
  public String metricName()
  {
    return name;
  }

  @Override
  public String metricComment()
  {
    return comment;
  }

  @Override
  public MetricColDefn[] metricColumnNames()
  {
    return columns;
  }

  @Override
  public synchronized void metricValues(FetchWriter fetch)
  {
    // LastFailure stays null until the first onIOX, and only the latest failure is kept.
    fetch.row(new Object[] { reads, bytes, time, failures, lastFailure });
  }
}
