/*
 * Accounts the phases of one fetchlet run (connection, execution, data construction ...) for the
 * collection item it runs for: the time of each phase is added up, including the CPU time of the
 * fetchlet's helper threads, and logged at debug level when the phase ends. Tracing is on only
 * for a run with a tracker account.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.EnumMap;
import java.util.Map;

import oracle.sysman.emSDK.agent.fetchlet.FetchletAccountControl;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionItemTracker;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class FetchletAccounter implements FetchletAccountControl
{
  private static final Logger logger = LoggingManager.getLogger(FetchletAccounter.class);

  private final CollectionItemTracker.Account account;
  private final Map<TRACEBUCKETID, Long> started = new EnumMap<TRACEBUCKETID, Long>(TRACEBUCKETID.class);
  private final Map<TRACEBUCKETID, Long> totals = new EnumMap<TRACEBUCKETID, Long>(TRACEBUCKETID.class);

  public FetchletAccounter(CollectionItemTracker.Account account)
  {
    this.account = account;
  }

  public boolean isTracingEnabled()
  {
    return account != null;
  }

  public synchronized void startTrace(TRACEBUCKETID bucket)
  {
    if (account != null)
      started.put(bucket, System.nanoTime());
  }

  public synchronized void stopTrace(TRACEBUCKETID bucket)
  {
    Long start = started.remove(bucket);
    if (start == null)
      return;
    long total = add(bucket, System.nanoTime() - start);
    if (logger.isDebugEnabled())
      logger.debug(account.getName() + ": fetchlet " + bucket + " " + (total / 1000000) + " ms");
  }

  public synchronized void reportChildThread(TRACEBUCKETID bucket, long cpuTimeNano)
  {
    if (account != null)
      add(bucket, cpuTimeNano);
  }

  private long add(TRACEBUCKETID bucket, long nanos)
  {
    Long total = totals.get(bucket);
    long sum = ((total == null) ? 0L : total) + nanos;
    totals.put(bucket, sum);
    return sum;
  }
}
