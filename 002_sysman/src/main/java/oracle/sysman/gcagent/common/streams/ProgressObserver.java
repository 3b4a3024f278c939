/*
 * Observes the progress of a transfer: it is told the bytes transferred so far and logs each
 * further megabyte.
 */
package oracle.sysman.gcagent.common.streams;

import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class ProgressObserver
{
  public void onProgress(long bytes)
  {
    if (bytes / MEGABYTE > m_reported)
    {
      m_reported = bytes / MEGABYTE;
      s_log.info("transferred " + bytes + " bytes");
    }
  }

  private static final long MEGABYTE = 1024 * 1024;

  private long m_reported;

  private static final Logger s_log = LoggingManager.getLogger(ProgressObserver.class);
}
