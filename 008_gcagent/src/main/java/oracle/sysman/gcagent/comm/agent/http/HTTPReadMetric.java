/*
 * Counts the HTTP reads of one side of the agent's communication: reads that reached the end of
 * the request, the bytes and time they took, and read failures, the last of which it keeps with
 * the thread and read timeout it happened under. Shown as one metric row.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.io.IOException;

import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;

public class HTTPReadMetric extends MetricProjection
{
  public HTTPReadMetric(String name, String comment)
  {
    m_name = name;
    m_comment = comment;
  }

  public synchronized void onEOS(long totalBytes, long totalTime)
  {
    m_reads++;
    m_bytes += totalBytes;
    m_time += totalTime;
  }

  public synchronized void onIOX(String threadName, IOException x, long lastTime, long readTimeout,
                                 long totalBytes, long totalTime)
  {
    m_failures++;
    m_lastFailure = String.format("%s: %s (last read at %d, timeout %d ms, %d bytes in %d ms)",
                                  threadName, x, lastTime, readTimeout, totalBytes, totalTime);
  }

  @Override
  public String metricName()
  {
    return m_name;
  }

  @Override
  public String metricComment()
  {
    return m_comment;
  }

  @Override
  public MetricColDefn[] metricColumnNames()
  {
    return COLUMNS;
  }

  @Override
  public synchronized void metricValues(FetchWriter fetch)
  {
    fetch.row(new Object[] { m_reads, m_bytes, m_time, m_failures, m_lastFailure });
  }

  private static final MetricColDefn[] COLUMNS = new MetricColDefn[] {
    new MetricColDefn("Reads", ColTypes.COLTYPES.INTEGER_TYPE.getInstance()),
    new MetricColDefn("BytesRead", ColTypes.COLTYPES.LONG_TYPE.getInstance()),
    new MetricColDefn("TimeReading[ms]", ColTypes.COLTYPES.LONG_TYPE.getInstance()),
    new MetricColDefn("ReadFailures", ColTypes.COLTYPES.INTEGER_TYPE.getInstance()),
    new MetricColDefn("LastFailure", ColTypes.COLTYPES.STRING_TYPE.getInstance())
  };

  private final String m_name;
  private final String m_comment;
  private int m_reads;
  private long m_bytes;
  private long m_time;
  private int m_failures;
  private String m_lastFailure;
}
