/*
 * Keeps a persistent, size-bounded CSV log of severity state changes for selected target types and
 * metrics, and exposes that log as the internal metric "SeverityLogRecords". Callers hand records
 * to enqueueSeverityRecord, which queues them in memory and wakes a SeverityWriter running on the
 * executor once the queue reaches the configured buffer size. The writer drains the whole queue
 * and appends it to the current partition file "severity_<n>" in traceDir, rolling to n+1 past the
 * size limit and deleting the oldest file once the partition count limit is reached.
 * SeverityLogReader forces a flush, then reads every partition from smallest to current number
 * back into metric rows.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.config.ConfigService;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.Holder;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.resource.file.FileOperations;
import oracle.sysman.gcagent.util.system.ThreadManager;

public class SeverityLogWriter {

  /**
   * Comma-separated target type names to trace; the default "*" traces every target type, and an
   * empty value disables tracing and the writer thread.
   */
  private static final ConfigProperty<String> traceSeverityForTypes = Config.newStringProperty(
      "_traceSeverityForTypes", "*");

  /**
   * Comma-separated metric names to trace; empty or "*" applies no metric filter.
   */
  private static final ConfigProperty<String> traceSeverityForMetrics = Config.newStringProperty(
      "_traceSeverityForMetrics", "");

  /**
   * Queue length that triggers a flush; it is also the length the queue is cut back towards when
   * trimming.
   */
  private static final ConfigProperty<Integer> traceBufferSize = Config.newIntProperty(
      "_traceSeverityBufferSize", 50);

  /**
   * The queue is trimmed only when it exceeds this factor times the buffer size, e.g. 2 * 50 = 100
   * records.
   */
  private static final ConfigProperty<Integer> SEVERITY_BUFFER_OVERFLOW_FACTOR = Config
    .newIntProperty(
        "_severityBufferOverflowFactor",
        2);

  /**
   * Maximum number of partition files kept before the oldest is deleted on roll-over.
   */
  private static final ConfigProperty<Integer> SEVERITY_TOTAL_PARTITIONS = Config.newIntProperty(
      "_severityTotalPartitions", 20);

  /**
   * Partition size limit in kilobytes; a file longer than 50 * 1024 = 51200 bytes after a write
   * triggers roll-over.
   */
  private static final ConfigProperty<Integer> SEVERITY_PARTITION_SZ = Config.newIntProperty(
      "_severityPartitionSize", 50);

  private static final ConfigProperty<Boolean> DISABLE_SEVERITY_LOGGER = Config.newBooleanProperty(
      "_disableSeverityLogger", false);

  /**
   * allTargets, tracingTargets and metrics are static and rewritten by parseTracingParam, so every
   * instance shares one filter.
   */
  private static boolean allTargets = false;

  private static Set<String> tracingTargets;

  /**
   * Number of consecutive enqueues that had to trim the queue; reset by the next enqueue that does
   * not trim and read by getHealthStatus.
   */
  private AtomicLong consecTrimCounter = new AtomicLong(0);

  /**
   * Filled by callers of enqueueSeverityRecord and drained only by the writer thread in
   * processData.
   */
  private ConcurrentLinkedQueue<SeverityRecordStateChange> changes =
      new ConcurrentLinkedQueue<SeverityRecordStateChange>();

  private ExecutorService executor = Executors
      .newCachedThreadPool(ThreadManager.getInstance());

  private SeverityWriter severityWriter;

  private static final String traceDir = FileUtils.connect(new String[] {SystemProperties.getStateDir(), "sysman",
      "emd", "state", "severityTraceRecords"});

  private static final String SEVERITY_RECORD_PREFIX = "severity_";

  // partition bookkeeping used to decide when to roll over
  private long smallestPartitionNumber; // smallest partitionnumber
  private long currentPartitionNumber; // number of current partitionNumber
  private long totalPartitions; // total number of partitions in existence
  private File currentPartitionFile;

  private static Logger logger = LoggingManager
      .getLogger(SeverityLogWriter.class);

  private static HashSet<String> metrics;

  /**
   * One queued severity change, already formatted as its CSV log line; the timestamp is kept apart
   * only so trimming can log the range it dropped.
   */
  protected static class SeverityRecordStateChange {
    private String logRecord;
    private long severityTimeStamp;

    protected SeverityRecordStateChange(TargetID targetId,
        String metricName, String key, long severityTimeStamp,
        AlertDescription.AlertType alertType, AlertDescription.AlertSeverity severityLevel,
        String reason) {
      // Eight CSV fields in the order type, name, metric, key, timestamp, alert type, severity,
      // reason; fetch depends on this order and count.
      logRecord = StringUtils.encodeCSV(targetId.getTypeName()) + ","
          + StringUtils.encodeCSV(targetId.getName()) + ","
          + StringUtils.encodeCSV(metricName) + ","
          + StringUtils.encodeCSV(key) + ","
          + StringUtils.encodeCSV(Long.toString(severityTimeStamp)) + ","
          + StringUtils.encodeCSV(alertType.toString())
          + "," + StringUtils.encodeCSV(severityLevel.toString()) + ","
          + StringUtils.encodeCSV(reason) + "\n";

      this.severityTimeStamp = severityTimeStamp;
    }

    public String getLogRecord() {
      return logRecord;
    }

    /**
     * Parses one stored line back into a seven-column row, joining type and name into a single
     * TargetID; lines that do not split into exactly eight fields yield no row.
     */
    public static void fetch(String record, FetchWriter fetch) {

      String[] columns = StringUtils.splitCSV(record);
      Object[] values = new Object[7];

      if (columns.length == 8) {
        values[0] = TargetID.generateID(columns[0], columns[1]);
        values[1] = columns[2];

        // a missing key is reset to an empty string
        values[2] = columns[3] == null ? "" : columns[3];
        // Long.decode reads the timestamp as written by Long.toString, then it is turned into a
        // Date in milliseconds.
        values[3] = new Date(Long.decode(columns[4]));
        values[4] = columns[5];
        values[5] = columns[6];
        values[6] = columns[7];
        fetch.row(values);
      }
    }
  }

  /**
   * Order matters: the filter must be parsed before startSeverityLogWriter, and partition state
   * must be known before the first write to currentPartitionFile.
   */
  public SeverityLogWriter() {
    // read the initial properties
    parseTracingParam();

    // Only a change to the target-type property re-parses the filters and starts or stops the
    // writer; a metric filter change alone is picked up at the next type change.
    ConfigManager.getInstance().addChangeListener(
        traceSeverityForTypes.getName(), new ConfigService.ChangeListener() {

          @Override
          public void onChange(String oldValue, String newValue) {
            parseTracingParam();
            startSeverityLogWriter();
          }
        });

    // determine if trace directory exists
    if (!FileOperations.createDir(traceDir, logger)) {
      // Without the directory no partition state is computed, no reader metric is registered and
      // no writer is started, so enqueueSeverityRecord drops every record.
      return;
    }

    // find out the partitions and what is the current partition etc.
    computePartitionState();

    // Appending continues into the highest-numbered existing file rather than starting a new one.
    currentPartitionFile = new File(computeName(currentPartitionNumber));

    InternalMetrics.getInstance().createInternalMetric(
        new SeverityLogReader());

    startSeverityLogWriter();
  }

  /**
   * Accepts names of the form "severity_" followed by a number Long.parseLong accepts, e.g.
   * "severity_12", and rejects e.g. "severity_log".
   */
  private class SeverityRecordFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {

      // determine if this is of our naming convention
      if (name.startsWith(SEVERITY_RECORD_PREFIX)) {
        String suffix = name.substring(SEVERITY_RECORD_PREFIX.length());

        try {
          Long.parseLong(suffix);
          return true;
        } catch (NumberFormatException nfe) {
          return false;
        }
      }

      return false;
    }

  }

  /**
   * Rebuilds the partition range from the files on disk, e.g. severity_3, severity_4 and
   * severity_7 give smallest 3, current 7 and total 3; an empty directory starts at partition 0
   * with a count of 1.
   */
  private void computePartitionState() {
    // get the partition files
    File severityRecordDir = new File(traceDir);

    String[] contents = severityRecordDir.list(new SeverityRecordFilter());

    // if no entries then initialize
    if (contents.length == 0) {
      currentPartitionNumber = 0;
      smallestPartitionNumber = 0;
      totalPartitions = 1;
    } else {
      currentPartitionNumber = 0;
      smallestPartitionNumber = Long.MAX_VALUE;
      totalPartitions = contents.length;

      // determine the current partition number
      for (String partition : contents) {
        String suffix = partition
            .substring(SEVERITY_RECORD_PREFIX.length());
        long partitionNum = Long.parseLong(suffix);
        currentPartitionNumber = Math.max(currentPartitionNumber,
            partitionNum);
        smallestPartitionNumber = Math.min(smallestPartitionNumber,
            partitionNum);
      }
    }
  }

  /**
   * Names every number from smallest to current inclusive, so gaps left by deleted files appear in
   * the list and readers must check existence.
   */
  public synchronized LinkedList<String> getPartitionNames() {
    // create list of partitions that are valid
    LinkedList<String> partitionNames = new LinkedList<String>();
    long partitionNumber = smallestPartitionNumber;

    while (partitionNumber <= currentPartitionNumber) {
      partitionNames.add(computeName(partitionNumber++));
    }

    return partitionNames;
  }

  private String computeName(long partitionNumber) {
    return FileUtils.connect(traceDir, SEVERITY_RECORD_PREFIX + partitionNumber);
  }

  /**
   * Turns the two tracing properties into the static filters; a comma list of types gives
   * tracingTargets, "*" sets allTargets, and a metric list other than "*" gives the metrics set.
   */
  private static void parseTracingParam() {
    String value = traceSeverityForTypes.get();

    // if we should do no tracing - no need to compare each record to see if it is tracable

    if (StringUtils.isEmpty(value)) {
      allTargets = false;
      tracingTargets = null;
      metrics = null;
    }

    if (value.equals("*")) {
      allTargets = true;
    } else if (!StringUtils.isEmpty(value)) {
      allTargets = false;
      String[] splitBuf = value.split(",");

      if ((splitBuf != null) && (splitBuf.length > 0)) {
        tracingTargets = new HashSet<String>(Arrays.asList(splitBuf));
      }
    }

    String metricFilter = traceSeverityForMetrics.get();

    if (!StringUtils.isEmpty(metricFilter) && !metricFilter.equals("*")) {
      String[] splitBuf = metricFilter.split(",");
      metrics = new HashSet<String>(Arrays.asList(splitBuf));
    } else {
      metrics = null;
    }
  }

  /**
   * Stops and discards the writer when no target type is traced; otherwise starts a single writer
   * if none is running, so repeated calls never start a second one.
   */
  private void startSeverityLogWriter() {
    if (!allTargets && ((tracingTargets == null) || tracingTargets.isEmpty())) {
      if (severityWriter != null) {
        severityWriter.setStop();
        severityWriter = null;
      }

      return; // no need to start
    }

    if (severityWriter == null) {
      severityWriter = new SeverityWriter();
      executor.execute(severityWriter);
    }
  }

  /**
   * Drops the oldest records once the queue exceeds factor times the limit, leaving one below the
   * limit, e.g. limit 50, factor 2, size 101 gives trimSize 52 and 49 left, so the record then
   * added brings it to 50 and triggers a flush.
   */
  private synchronized boolean trimQueuedBuffer(ConcurrentLinkedQueue<SeverityRecordStateChange> buffer,
      int maxBufferSize, int bufferOverflowFactor) {
    if ((buffer.size() == 0) || (maxBufferSize <= 0) || (bufferOverflowFactor <= 0)) {
      return false;
    } else if (buffer.size() > (bufferOverflowFactor * maxBufferSize)) {
      int trimSize = buffer.size() - maxBufferSize + 1;
      if (trimSize <= 0) {
        return false;
      }
      long startTimestamp = -1;
      long endTimestamp = -1;
      SeverityRecordStateChange curRecord;
      for (int i = 0; i < trimSize; i++) {
        curRecord = null;
        // The first and last polled records are peeked before polling so their timestamps can be
        // logged as the dropped range.
        if (i == 0) {
          curRecord = buffer.peek();
          if (curRecord == null) {
            return false;
          } else {
            startTimestamp = curRecord.severityTimeStamp;
          }
        }
        if (i == (trimSize - 1)) {
          curRecord = buffer.peek();
          if (curRecord != null) {
            endTimestamp = curRecord.severityTimeStamp;
          }
        }
        buffer.poll();
      }
      logger.error("Dropped " + trimSize + " number of severity records from the severity logger queue as "
          + " the queue size had grown to " + bufferOverflowFactor + " times " + "the bound limit of " + maxBufferSize
          + " set for the queue.");
      logger.error("Timestamp of first severity dropped: " + startTimestamp);
      logger.error("Timestamp of last severity dropped: " + endTimestamp);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Filters by the disable flag, a running writer, target type and metric, then trims, queues the
   * record and posts the writer once the queue reaches the buffer size.
   */
  protected void enqueueSeverityRecord(TargetID targetId,
      String metricName, String key, long severityTimeStamp,
      AlertDescription.AlertType alertType, AlertDescription.AlertSeverity severityLevel, String reason) {
    if (DISABLE_SEVERITY_LOGGER.get()) {
      // SeverityLogger is disabled by internal config property
      return;
    }
    if (severityWriter == null) {
      return;
    }

    // tracingTargets is read once, as it may be set to null while the filters are re-parsed.
    Set<String> targets = tracingTargets;
    if (!allTargets && ((targets == null) || !targets.contains(targetId.getTypeName()))) {
      // not a target we are interested in
      return;
    }

    if ((metrics != null) && !metrics.contains(metricName)) {
      return;
    }

    // Trimming happens before adding, so the queue never holds more than factor times the limit
    // plus one record.
    boolean trimmedBuffer = trimQueuedBuffer(changes, traceBufferSize.get(), SEVERITY_BUFFER_OVERFLOW_FACTOR.get());

    if (trimmedBuffer) {
      consecTrimCounter.addAndGet(1);
    } else {
      long curCount = consecTrimCounter.get();

      if (curCount > 0) {
        consecTrimCounter.set(0);
      }
    }

    SeverityRecordStateChange severityRecordStateChange =
        new SeverityRecordStateChange(targetId, metricName, key,
            severityTimeStamp,
            alertType, severityLevel, reason);

    changes.add(severityRecordStateChange);

    if (changes.size() >= traceBufferSize.get().intValue()) {
      severityWriter.post();
    }
  }

  /**
   * Maps consecutive trims to health: 0 to 5 is fully operational, 6 to 9 warning, 10 to 14
   * critical, 15 or more fatal.
   */
  public TMComponent.HEALTHSTATUS getHealthStatus() {
    long curCount = consecTrimCounter.get();

    if (curCount > 5) {
      if ((curCount > 5) && (curCount < 10)) {
        return TMComponent.HEALTHSTATUS.WARNING;
      } else if ((curCount >= 10) && (curCount < 15)) {
        return TMComponent.HEALTHSTATUS.CRITICAL;
      } else {
        return TMComponent.HEALTHSTATUS.FATAL;
      }
    } else {
      return TMComponent.HEALTHSTATUS.FULLY_OPERATIONAL;
    }
  }

  /**
   * Stopping the writer makes it drain and store any queued records before it ends.
   */
  public void persistState() {
    if (severityWriter == null) {
      return;
    }

    severityWriter.setStop();
  }

  private enum STATE {
    READY, STOPPED, FLUSHING
  }

  /**
   * Runs on the executor and sleeps on the posted monitor; post and setStop set flags under that
   * monitor and notify, and the thread then writes the queue out to disk.
   */
  public class SeverityWriter implements Runnable {
    public static final String THREAD_NAME = "GC.SeverityLogWriter";

    /**
     * Doubles as the lock and wait object for all writer signalling; updated marks that a wake-up
     * carries a request, so wake-ups without one are ignored.
     */
    private Holder<Boolean> posted = new Holder<Boolean>(false);

    private boolean stop = false;
    private Holder<STATE> writerState = new Holder<STATE>(STATE.READY);
    private boolean updated;

    @Override
    public void run() {
      String curName = Thread.currentThread().getName();

      try {
        Thread.currentThread().setName(THREAD_NAME);
        _run();
      } finally {
        if (logger.isDebugEnabled()) {
          logger.debug("SeverityLogWriter thread termination");
        }

        Thread.currentThread().setName(curName);
      }
    }

    /**
     * Marks a flush request and sets FLUSHING before notifying, so waiters can tell the thread has
     * work pending until it goes back to READY.
     */
    public void post() {
      synchronized (posted) {
        posted.set(true);
        updated = true;
        writerState.set(STATE.FLUSHING);
        posted.notifyAll();
      }
    }

    /**
     * Re-posts on each pass and sleeps about a second, adding the measured sleep to waitTime, so
     * it returns once the writer is in the state or more than time ms have passed; an interrupted
     * sleep adds nothing to waitTime.
     */
    private void waitForState(STATE state, long time) {
      long waitTime = 0;

      while ((writerState.get() != state) && (waitTime <= time)) {
        // push everything, so we force the thread to observe and act on it
        // the first is so if waiting to be stopped, stop
        // then we post again if we are waiting to flush; flush occurs at posted
        post();

        try {
          long now = System.currentTimeMillis();
          Thread.sleep(1000);
          waitTime += (System.currentTimeMillis() - now);
        } catch (InterruptedException ie) {

        }
      }
    }

    public void setStop() {
      synchronized (posted) {
        stop = true;
        updated = true;
        posted.notifyAll();
      }

      waitForState(STATE.STOPPED, 3000);
    }

    /**
     * Each pass sets READY and waits; a flush request drains the queue, while a stop request
     * drains once more, sets STOPPED and ends the thread.
     */
    private void _run() {

      while (true) {
        try {
          synchronized (posted) {
            if (!updated) {
              writerState.set(STATE.READY);
              posted.wait();
            }

            if (!updated) {
              continue;
            }

            updated = false;

            if (!stop) {
              if (posted.get()) {
                processData();
              }
            } else {
              processData();
              writerState.set(STATE.STOPPED);
              return;
            }
          }

        } catch (InterruptedException e) {
          if (stop) {
            return;
          }
        }
      }
    }

    /**
     * Drains the whole queue into one string, so a flush costs a single file append however many
     * records are queued.
     */
    private void processData() {
      StringBuilder builder = new StringBuilder();
      SeverityRecordStateChange severityRecord;

      while ((severityRecord = changes.poll()) != null) {
        builder.append(severityRecord.getLogRecord());
      }

      store(builder.toString());
    }

    /**
     * Appends in 2048-character chunks through an OutputStreamWriter built without a charset, so
     * the platform default encoding is used.
     */
    private void store(String severityRecords) {
      FileOutputStream fos = null;
      OutputStreamWriter writer = null;
      StringReader reader = null;

      try {
        fos = new FileOutputStream(currentPartitionFile, true);
        writer = new OutputStreamWriter(fos);

        reader = new StringReader(severityRecords);

        char[] buf = new char[2048];

        int len;

        while ((len = reader.read(buf, 0, buf.length)) > 0) {
          writer.write(buf, 0, len);
        }

        // determine if roll-over needed
        if (currentPartitionFile.length() > (SEVERITY_PARTITION_SZ.get() * 1024)) {
          rollPartition();
        }
      } catch (IOException ioe) {
        // On a write failure the error is logged and the current partition file is kept; the next
        // store appends to it again.
        FileUtils.silentClose(writer);
        writer = null;
        fos = null;

        logger.error("Failed to write severity records to partition "
            + currentPartitionFile.getName() + ": " + ioe);
      } finally {
        FileUtils.silentClose(writer);
        FileUtils.silentClose(reader);
      }
    }

    /**
     * Moves to the next partition number; when the count limit would be passed the oldest file is
     * deleted instead of increasing the count, keeping the total fixed.
     */
    private void rollPartition() {
      // switch to next partition
      currentPartitionNumber++;
      currentPartitionFile = new File(
          computeName(currentPartitionNumber));

      // if too many - then delete
      if (totalPartitions + 1 > SEVERITY_TOTAL_PARTITIONS.get()) {
        File oldest = new File(
            computeName(smallestPartitionNumber));

        if (oldest.delete()) {
          smallestPartitionNumber++;
        } else {
          // If the oldest file is already gone, the range is rebuilt from disk, and since the new
          // partition has not been written yet the current number falls back to the highest
          // existing file.
          if (!oldest.exists()) {
            computePartitionState();

            currentPartitionFile = new File(
                computeName(currentPartitionNumber));
          } else {
            logger.info("partition " + oldest.getName()
                + " delete failure - likely locked; will retry");
          }
        }
      } else {
        totalPartitions++;
      }
    }
  }

  /**
   * Read side of the log, published as an internal metric whose seven columns match the rows built
   * by SeverityRecordStateChange.fetch.
   */
  private class SeverityLogReader extends
      MetricProjection {
    private final MetricColDefn columns[] = new MetricColDefn[] {
        new MetricColDefn("TargetId", ColTypes.COLTYPES.TARGETID_TYPE.getInstance()),
        new MetricColDefn("MetricName", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("KeyValue", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("Timestamp", ColTypes.COLTYPES.DATE_TYPE.getInstance()),
        new MetricColDefn("SeverityType", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("SeverityLevel", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("Reason", ColTypes.COLTYPES.STRING_TYPE.getInstance()) };

    @Override
    public String metricName() {
      return "SeverityLogRecords";
    }

    @Override
    public MetricColDefn[] metricColumnNames() {
      return columns;
    }

    @Override
    public String metricComment() {
      return "Severity state changes";
    }

    @Override
    public List<MetricColDefn> metricSortColumns() {
      // Rows sort by target, then metric name, then timestamp.
      List<MetricColDefn> sortColumns = new ArrayList<MetricColDefn>(3);
      sortColumns.add(columns[0]);
      sortColumns.add(columns[1]);
      sortColumns.add(columns[3]);
      return sortColumns;
    }

    @Override
    public void metricValues(FetchWriter fetch) {
      // Posting first and then waiting lets records still in the queue reach the partition files
      // before they are read.
      if (severityWriter != null) {
        // get latest state into the file
        severityWriter.post();
        severityWriter.waitForState(STATE.READY, 3000);
      }

      for (String partitionName : getPartitionNames()) {
        File partition = new File(partitionName);

        // Gaps in the partition range and files that cannot be read are skipped, so one bad
        // partition does not stop the rest from being returned.
        if (partition.exists()) {
          try {
            String contents[] = FileUtils.getFileByLines(partition);
            for (String record : contents) {
              SeverityRecordStateChange.fetch(record, fetch);
            }
          } catch (IOException ioe) {
            if (logger.isDebugEnabled()) {
              logger.debug("Skipping partition " + partition.getName());
            }
          }
        }
      }
    }
  }
}
