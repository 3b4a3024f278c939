/*
 * Auto-tuning of the agent's settings (e.g. its heap) to what it monitors. The target manager
 * reports its estimates (targets, heap, perm gen) and registers the settings to tune; once
 * auto-tuning is enabled (e.g. after a large addition of targets), each registered setting is
 * worked out again and written to the configuration when it changed. The costs the estimates are
 * built from come from the configuration (AutoTuneControl); a directive can fix the outcome.
 */
package oracle.sysman.gcagent.tmmain.autotune;

import java.util.Collections;
import java.util.Map;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.ping.PingAgentTimestampFile;
import oracle.sysman.gcagent.ping.PingManager;
import oracle.sysman.gcagent.util.config.ConfigAutoTune;
import oracle.sysman.gcagent.util.config.ConfigAutoTuneEnv;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class AutoTuneMgr implements ConfigAutoTuneEnv
{
  private static final Logger logger = LoggingManager.getLogger(AutoTuneMgr.class);
  private static final AutoTuneMgr s_instance = new AutoTuneMgr();
  private static volatile boolean s_autoEnabled;

  /** The costs, in bytes, that the estimates are built from, and the heap bounds. */
  public static class AutoTuneControl
  {
    private static final ConfigProperty<Long> QD_COST = Config.newLongProperty("_autoTuneQDCost", 2048L);
    private static final ConfigProperty<Long> ED_COST = Config.newLongProperty("_autoTuneEDCost", 2048L);
    private static final ConfigProperty<Long> CD_COST = Config.newLongProperty("_autoTuneCDCost", 1024L);
    private static final ConfigProperty<Long> TM_COST = Config.newLongProperty("_autoTuneTMCost", 16384L);
    private static final ConfigProperty<Long> FETCHLET_CACHING = Config.newLongProperty("_autoTuneFetchletCaching", 102400L);
    private static final ConfigProperty<Long> METRIC_CACHE = Config.newLongProperty("_autoTuneMetricCache", 20480L);
    private static final ConfigProperty<Long> MUTABLE_COST = Config.newLongProperty("_autoTuneMutableCost", 1024L);
    private static final ConfigProperty<Long> TI_COST = Config.newLongProperty("_autoTuneTICost", 40960L);
    private static final ConfigProperty<Long> THREAD_MEMORY = Config.newLongProperty("_autoTuneThreadMemorySize", 524288L);
    private static final ConfigProperty<Integer> SCALING_PCT = Config.newIntProperty("_autoTuneScalingPct", 150);
    private static final ConfigProperty<Long> MIN_HEAP_MB = Config.newLongProperty("_autoTuneMinHeapSizeMB", 512L);

    public long getQdCost() { return QD_COST.get(); }
    public long getEdCost() { return ED_COST.get(); }
    public long getCdCost() { return CD_COST.get(); }
    public long getTMCost() { return TM_COST.get(); }
    public long getFetchletCaching() { return FETCHLET_CACHING.get(); }
    public long getMetricCache() { return METRIC_CACHE.get(); }
    public long getMutableCost() { return MUTABLE_COST.get(); }
    public long getTICost() { return TI_COST.get(); }
    public long getThreadMemorySize() { return THREAD_MEMORY.get(); }
    /** How much room the heap gets above the estimate, e.g. 1.5. */
    public double getScalingFactor() { return SCALING_PCT.get() / 100.0; }
    public long getMinHeapSizeMB() { return MIN_HEAP_MB.get(); }
  }

  /** A fixed outcome: expected instances by target type, and a heap and perm gen (MB, 0 = none). */
  public static class AutoTuneDirective
  {
    public Map<String, Integer> getTypeMap()
    {
      return Collections.emptyMap();
    }

    public long getDesiredPermGenIncr()
    {
      return 0L;
    }

    public long getDesiredHeap()
    {
      return 0L;
    }
  }

  private static final ConfigProperty<Long> MAX_HEAP_LIMIT_MB = Config.newLongProperty("_autoTuneMaxHeapLimitMB", 0L);

  private final AutoTuneControl control = new AutoTuneControl();
  private final AutoTuneDirective directive = new AutoTuneDirective();
  private volatile long heapEstimate;
  private volatile long totalTargets;
  private long permGenIncrease;

  public static AutoTuneMgr getInstance()
  {
    return s_instance;
  }

  /** Turns auto-tuning on for this run of the agent. */
  public static void enableAuto()
  {
    s_autoEnabled = true;
  }

  public AutoTuneControl getAutoTuneControl()
  {
    return control;
  }

  public AutoTuneDirective getAutoTuneDirective()
  {
    return directive;
  }

  public void reportHeapEstimate(long bytes)
  {
    heapEstimate = bytes;
  }

  public void reportTotalTargets(long targets)
  {
    totalTargets = targets;
  }

  /** A plug-in's perm gen need (MB); the largest one counts. */
  public synchronized void reportPermGenIncrease(String pluginId, long megabytes)
  {
    permGenIncrease = Math.max(permGenIncrease, megabytes);
  }

  /**
   * With auto-tuning on, works out the setting again and writes it to the configuration when it
   * changed.
   */
  public void addAutoTuneParam(ConfigProperty<?> property, ConfigAutoTune<Object> tuner)
  {
    if (!s_autoEnabled)
      return;
    Object current = property.get();
    String value = tuner.autoTunedValue(current, this);
    if (value == null || value.equals(String.valueOf(current)))
      return;
    try
    {
      ConfigManager.getInstance().setProperty(property.getName(), value);
      logger.info("Auto-tuned " + property.getName() + " for " + totalTargets + " targets: " + value);
    }
    catch (Exception e)
    {
      logger.warn("Unable to write the auto-tuned value of " + property.getName(), e);
    }
  }

  public long estimatedHeapRequirement()
  {
    return heapEstimate;
  }

  /** True when the timestamp file records that the agent last ended for want of heap (OOM). */
  public boolean isRecentRestartDueToOOME()
  {
    PingAgentTimestampFile file = PingManager.getInstance().getTimestampFile();
    String exit = (file == null) ? null : file.getAgentExitEntry();
    return exit != null && exit.startsWith("OOM;");
  }

  public synchronized long getPermGenIncrease()
  {
    return permGenIncrease;
  }

  public boolean isMaxHeapLimitSet()
  {
    return getMaxHeapLimitMB() > 0;
  }

  public long getMaxHeapLimitMB()
  {
    return MAX_HEAP_LIMIT_MB.get();
  }
}
