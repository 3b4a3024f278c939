/*
 * Tracks statistics for asynchronous job tasks and publishes them as two agent metrics. Each
 * instance records when its process was spawned and exited and how much output it produced, and
 * the constructor enrols the instance in a shared, size-limited list that the JobSystemTaskSummary
 * metric reports one row per task from. For job-receiver messages, a task must call
 * setCurrentMessage, then addCurrentMessageFailure any number of times, then exactly one of
 * setCurrentMessageFailure or setCurrentMessageSuccess. While a message is open it sits in a
 * static in-flight set; once it completes, it is written as a CSV log line and removed from that
 * set. The JobSystemTaskMessages metric reports completed messages by parsing CSV[...] entries
 * back out of the ajts log files, then appends the in-flight ones, and TASKMESSAGE_COLUMNS defines
 * the shared column layout for both paths.
 */
package oracle.sysman.gcagent.jobs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.diagkit.ActualType;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.comm.agent.http.JobReceiverProtocolClient;
import oracle.sysman.gcagent.common.BoundedLinkedList;
import oracle.sysman.gcagent.common.CustomFileReader;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.ObjectBuilder;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.task.TaskFactory;
import oracle.sysman.gcagent.util.logging.LogFileComparator;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * <p>{@link AsynchronousJobTaskStatistics} encapsulates tracking of metrics related to
 * asynchronous job task development.</p>
 */
public abstract class AsynchronousJobTaskStatistics implements TaskFactory<Void> {
    /**
     * <p>Registers this instance with the job system task summary metric.</p>
     */
    AsynchronousJobTaskStatistics() {
        // Registration happens during construction, before any subclass fields are initialised, so
        // getStepId is not called here; it is only called later, when the summary metric is
        // fetched.
        s_jobTaskSummary.addJobTaskStatistics(this);
    }

    /**
     * <p>Asynchronous job tasks are provided with a step identifier.</p>
     * 
     * @return Returns the step identifier of the job step for which the delegate has been
     *         instantiated to asynchronously process
     */
    protected abstract long getStepId();

    /**
     * <p>Job system task information collected in the {@link JobSystemTaskSummary}.</p>
     */
    static class JobSystemTaskSummary extends MetricProjection {
        /*
         * @see oracle.sysman.gcagent.metadata.MetricProjection#metricName()
         */
        @Override
        public String metricName() {
            return "JobSystemTaskSummary";
        }

        /*
         * @see oracle.sysman.gcagent.metadata.MetricProjection#metricComment()
         */
        @Override
        public String metricComment() {
            return "Summary statistics for all asynchronous job steps executed.";
        }

        /*
         * @see oracle.sysman.gcagent.metadata.MetricProjection#metricColumnNames()
         */
        @Override
        public MetricColDefn[] metricColumnNames() {
            // The column order must match the row arrays built in metricValues, which fill these
            // five slots in this exact order.
            return new MetricColDefn[] {
                    new MetricColDefn("NotificationId", ColTypes.getLongColInstance()),
                    new MetricColDefn("ProcessLaunchTime", ColTypes.getDateColInstance()),
                    new MetricColDefn("ProcessExited", ColTypes.getBooleanColInstance()),
                    new MetricColDefn("ProcessLifespan[s]", ColTypes.getFloatColInstance()),
                    new MetricColDefn("OutputErrorVolume[b]", ColTypes.getLongColInstance()), };
        }

        /*
         * @see oracle.sysman.gcagent.metadata.MetricProjection#metricValues(oracle.sysman.gcagent.metadata.FetchWriter)
         */
        @Override
        public void metricValues(final FetchWriter fetch) {
            // Additions in addJobTaskStatistics lock the same list, so a fetch never iterates
            // while a new task is being appended.
            synchronized (m_taskStats) {
                for (final AsynchronousJobTaskStatistics taskStat : m_taskStats) {
                    Object[] rowData;
                    // A spawn time of 0 means no process has been recorded yet, so every column
                    // except the step id is reported as "N/A".
                    if (taskStat.m_processSpawnTime == 0) {
                        rowData = new Object[] { taskStat.getStepId(), "N/A", "N/A", "N/A", "N/A" };
                    } else {
                        // The exit flag is true once any positive exit time has been set. Lifespan
                        // is converted from milliseconds to seconds; for example, 2500 ms becomes
                        // 2.5. Until the process exits, lifespan is measured up to the current
                        // time.
                        rowData = new Object[] { taskStat.getStepId(), new Date(taskStat.m_processSpawnTime),
                                taskStat.m_processExitTime > 0L, Float.valueOf(taskStat.getProcessLifespan()).floatValue() / 1000.0,
                                taskStat.m_processOutputVolume };
                    }

                    fetch.row(rowData);
                }
            }
        }

        void addJobTaskStatistics(final AsynchronousJobTaskStatistics taskStat) {
            // Tasks can be constructed on any thread, so appending takes the same lock that
            // metricValues iterates under.
            synchronized (m_taskStats) {
                m_taskStats.add(taskStat);
            }
        }

        /**
         * The list capacity is the configured JobSystemTaskSummary.limit, but never below 10; a
         * configured value of 5 yields 10, and with no configuration the capacity is 1000.
         */
        private final List<AsynchronousJobTaskStatistics> m_taskStats = new BoundedLinkedList<AsynchronousJobTaskStatistics>(Math.max(
                MINIMUM_JOBTASK_SUMMARY_LIMIT,
                Config.newIntProperty("JobSystemTaskSummary.limit", DEFAULT_JOBTASK_SUMMARY_LIMIT).get().intValue()));
    }

    /**
     * <p>Returns a metric {@code JobSystemTaskSummary} that describes information for all job
     * steps executed since agent startup.</p>
     * 
     * @return Returns the metric described above
     */
    public static MetricProjection getJobSystemTaskSummaryMetric() {
        return s_jobTaskSummary;
    }

    /**
     * <p>{@link JobSystemTaskMessageStatistics} represents an individual message transmitted
     * over a Job Receiver Protocol.</p>
     */
    public static class JobSystemTaskMessageStatistics {
        /**
         * <p>Identifies the message that was exchanged.</p>
         * 
         * @param stepId Identifies the asynchronous job task in effect at the time of message
         * exchange (e.g.- the notification identifier)
         * @param sequenceNumber Message sequence number
         * @param type Message type
         * @param size Size of message in bytes
         */
        public JobSystemTaskMessageStatistics(final long stepId, final int sequenceNumber, final String type, final int size) {
            // The message type becomes a CSV field and a metric column, so an empty type is
            // rejected at construction.
            if (StringUtils.isEmpty(type)) {
                throw new IllegalArgumentException("type isEmpty");
            }
            m_stepId = stepId;
            m_sequenceNumber = sequenceNumber;
            m_type = type;
            m_size = size;
        }

        /**
         * <p>Used when the size of the message body is unknown.</p>
         * 
         * @param stepId Identifies the asynchronous job task in effect at the time of message
         * exchange (e.g.- the notification identifier)
         * @param sequenceNumber Message sequence number
         * @param type Message type
         */
        public JobSystemTaskMessageStatistics(final long stepId, final int sequenceNumber, final String type) {
            this(stepId, sequenceNumber, type, 0);
        }

        /**
         * <p>Parses and returns an object array from a CSV-formatted string.</p>
         * 
         * @param csvRow A comma-separated string reflecting the metric's column definitions
         * @return Returns a object array consumable by the metric column definitions
         */
        public static Object[] asRow(final String csvRow) {
            // Rows always have exactly as many slots as TASKMESSAGE_COLUMNS; missing or unparsable
            // fields stay null.
            final Object[] row = new Object[TASKMESSAGE_COLUMNS.length];
            int c = 0;
            // String.split drops trailing empty fields, so in "5,2,X,10,0,,0," the final field is
            // lost and SuccessTime stays null. An empty field in the middle is kept, and a String
            // column turns it into "".
            for (final String column : csvRow.split(",")) {
                // Fields beyond the eighth are ignored instead of overflowing the row.
                if (c == row.length) {
                    break;
                }
                try {
                    row[c] = TASKMESSAGE_COLUMNS[c].build(column);
                } catch (final ParseException px) {
                    // A bad field is logged and left null, but parsing continues with the
                    // remaining fields instead of discarding the whole row.
                    s_log.error(String.format("unable to parse %s into column %d (\"%s\")", column, c, TASKMESSAGE_COLUMNS[c].getName()), px);
                } finally {
                    // Advancing in finally keeps each later field aligned with its column even
                    // after a parse failure.
                    ++c;
                }
            }
            return row;
        }

        /**
         * <p>Transforms statistics gathered in this instance into a form consumable by a {@link FetchWriter}.</p>
         * 
         * @return Returns the transformed row
         */
        public Object[] asRow() {
            // A negative size is reported as 0. The field order here must match
            // TASKMESSAGE_COLUMNS and asCSV.
            return new Object[] { m_stepId, Integer.valueOf(m_sequenceNumber), m_type, Integer.valueOf(m_size < 0 ? 0 : m_size),
                    Integer.valueOf(m_failures), m_lastFailure, Long.valueOf(m_failureTime), Long.valueOf(m_successTime) };
        }

        /**
         * <p>Transforms statistics gathered in this instance into a CSV-formatted string.</p>
         * 
         * @return Returns this instance as a CSV statement
         */
        public String asCSV() {
            // don't allow pass-through of embedded commas; replace with an escape sequence
            return String.format("%d,%d,%s,%d,%d,%s,%d,%d", Long.valueOf(m_stepId), Integer.valueOf(m_sequenceNumber), m_type,
                    Integer.valueOf(m_size < 0 ? 0 : m_size), Integer.valueOf(m_failures), m_lastFailure.replace(",", "#2c#"),
                    Long.valueOf(m_failureTime), Long.valueOf(m_successTime));
        }

        /**
         * <p>Adds a failure to the message statistics gathered.</p>
         * 
         * @param failure The failure string presented to the failure handler
         * @param failureTime The time (ms) spent attempting to send the message, including the amount of time
         * sleeping between retries
         */
        public void addFailure(final String failure, final long failureTime) {
            ++m_failures;
            // Only the most recent failure text is kept, while the count and the time accumulate
            // across retries.
            m_lastFailure = StringUtils.nonNullString(failure);
            // Failure time adds up; for example, three failures of 200, 300 and 500 ms give 1000.
            m_failureTime += failureTime;
        }

        /**
         * <p>Records a success continuing to send the message, possibly after failures have been received.</p>
         * 
         * @param successTime The amount of time (ms) spent attempting to send the message and did not result in an
         * error, including time sleeping between retries
         */
        public void setSuccess(final long successTime) {
            // Success time overwrites rather than adds, so only the last call counts.
            m_successTime = successTime;
        }

        /*
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(final Object o) {
            boolean equal = false;
            if (o instanceof JobSystemTaskMessageStatistics) {
                final JobSystemTaskMessageStatistics that = (JobSystemTaskMessageStatistics) o;
                // Identity is the step id plus sequence number only, so two records for the same
                // message count as the same entry in the in-flight set, whatever their type or
                // size.
                equal = m_stepId == that.m_stepId && m_sequenceNumber == that.m_sequenceNumber;
            }
            return equal;
        }

        /*
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // The step id is cast to int for hashing, which keeps only its low 32 bits; since
            // equal objects have identical fields, hashCode stays consistent with equals.
            return GeneralUtils.hashCode(17, 37, new int[] { (int) m_stepId, m_sequenceNumber });
        }

        /*
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return asCSV();
        }

        private final long m_stepId;
        private final int m_sequenceNumber;
        private final String m_type;
        private final int m_size;
        private int m_failures;
        /**
         * Starts as "" so asCSV can call replace on it before any failure has been recorded.
         */
        private String m_lastFailure = "";
        private long m_failureTime;
        private long m_successTime;
    }

    /**
     * matches() must cover the whole line, so only lines that end in "]" and contain " CSV[" are
     * taken. The greedy group captures up to the last "]", so brackets inside the payload are
     * kept.
     */
    private static final Pattern LOG_ROW_PATTERN = Pattern.compile(".* CSV\\[(.*)\\]");

    /**
     * <p>Maps each metric column  to {@link #build(String)} method used to convert its CSV representation into  an {@code Object}
     * instance.</p>
     */
    private static class TypedColumnDefn extends MetricColDefn implements ObjectBuilder {
        /**
         * <p>Chains to superclass.</p>
         * 
         * @param name Column name
         * @param type Column type
         */
        public TypedColumnDefn(final String name, final ActualType<?> type) {
            super(name, type);
        }

        @Override
        public Object build(final String representation) throws ParseException {
            // Conversion is chosen by the simple name of the column type, so only the Long,
            // Integer and String columns used in TASKMESSAGE_COLUMNS can be rebuilt.
            final String typeName = getType().getSimpleName();
            try {
                if ("Long".equals(typeName)) {
                    return Long.valueOf(Long.parseLong(representation));
                } else if ("Integer".equals(typeName)) {
                    return Integer.valueOf(Integer.parseInt(representation));
                }
            } catch (final NumberFormatException nfx) {
                // Number errors are converted to ParseException so asRow(String) can log the field
                // and continue; an empty numeric field fails here.
                throw new ParseException(nfx.getMessage(), 0);
            }

            // Reverses the "#2c#" escape that asCSV applies, so "a#2c#b" comes back as "a,b".
            if ("String".equals(typeName)) {
                // unescape a comma
                return representation.replace("#2c#", ",");
            }
            // Any column type other than Long, Integer or String fails loudly instead of silently
            // producing null.
            throw new UnsupportedOperationException(String.format("type %s is not anticipated", typeName));
        }
    }

    /**
     * One definition serves as both the metric's column list and the CSV parser, so its order must
     * match asRow() and asCSV: step id, sequence, type, size, failures, last failure, failure
     * time, success time.
     */
    private static final TypedColumnDefn[] TASKMESSAGE_COLUMNS = { new TypedColumnDefn("NotificationId", ColTypes.getLongColInstance()),
            new TypedColumnDefn("SequenceNumber", ColTypes.getIntegerColInstance()),
            new TypedColumnDefn("MessageType", ColTypes.getStringColInstance()),
            new TypedColumnDefn("Size[b]", ColTypes.getIntegerColInstance()),
            new TypedColumnDefn("Failures", ColTypes.getIntegerColInstance()),
            new TypedColumnDefn("LastFailureMessage", ColTypes.getStringColInstance()),
            new TypedColumnDefn("FailureTime[ms]", ColTypes.getLongColInstance()),
            new TypedColumnDefn("SuccessTime[ms]", ColTypes.getLongColInstance()) };

    static class JobSystemTaskMessages extends MetricProjection {
        /*
         * @see oracle.sysman.gcagent.metadata.MetricProjection#metricName()
         */
        @Override
        public String metricName() {
            return "JobSystemTaskMessages";
        }

        /*
         * @see oracle.sysman.gcagent.metadata.MetricProjection#metricComment()
         */
        @Override
        public String metricComment() {
            return "Job system message statistics for recent asynchronous job steps executed.";
        }

        /*
         * @see oracle.sysman.gcagent.metadata.MetricProjection#metricColumnNames()
         */
        @Override
        public MetricColDefn[] metricColumnNames() {
            return TASKMESSAGE_COLUMNS;
        }

        /**
         * Completed messages are replayed from disk first and in-flight messages appended after,
         * so one fetch covers both.
         */
        @Override
        public void metricValues(final FetchWriter fetch) {
            BufferedReader diskRows = null;
            try {
                final List<File> ajtsFiles = getStatisticsLogFiles();
                // With no log files found, the disk pass is skipped and only in-flight messages
                // are reported.
                if (!ajtsFiles.isEmpty()) {
                    // The reader is opened over all the sorted ajts files, so lines are read
                    // across them in comparator order.
                    diskRows = new BufferedReader(new CustomFileReader(ajtsFiles));
                    String diskRow;
                    while ((diskRow = diskRows.readLine()) != null) {
                        final Matcher m = LOG_ROW_PATTERN.matcher(diskRow);
                        if (m.matches()) {
                            fetch.row(JobSystemTaskMessageStatistics.asRow(m.group(1)));
                        }
                    }
                }
            } catch (final FileNotFoundException fnfx) {
                // may be an expected running condition
            } catch (final IOException iox) {
                // past statistics are skipped; in-flight messages are still reported
            } finally {
                // Runs on every path, including the empty and error cases, so the reader is always
                // released.
                FileUtils.silentClose(diskRows);
            }
            // Iterating under the set's lock keeps tasks from adding or removing messages
            // mid-iteration.
            synchronized (s_inFlightMessages) {
                for (final JobSystemTaskMessageStatistics message : s_inFlightMessages) {
                    fetch.row(message.asRow());
                }
            }
        }

        private List<File> getStatisticsLogFiles() {
            final File ajtsFile = LoggingManager.getInstance().getAjtsFile();
            // Without an ajts file configured there is nothing to read, so an empty list is
            // returned and a warning logged.
            if (ajtsFile == null) {
                s_log.warn("no ajts log file(s) found");
                return Collections.emptyList();
            }
            final String ajtsLogFileName = ajtsFile.getName();
            final String logDir = ajtsFile.getParent();
            // Collects the base log file and its numbered rollovers (base name plus ".1", ".2" and
            // so on) from the log file's directory, ordered by the comparator.
            return FileUtils.sort(logDir, ajtsLogFileName + "(\\.[0-9]+)?", getAjtsLogFileComparator(ajtsLogFileName));
        }

        private LogFileComparator getAjtsLogFileComparator(final String ajtsLogFileName) {
            assert !StringUtils.isEmpty(ajtsLogFileName);
            // The comparator is cached across fetches but discarded when the configured base file
            // name changes, since it is tied to a single name.
            if (m_comparator != null) {
                if (!ajtsLogFileName.equals(m_comparator.getBaseLogFileName())) {
                    // don't hold onto the comparator, if the logging property has changed and the comparator applies to old values
                    s_log.warn(String.format("ajts log file name changed from %s to %s", m_comparator.getBaseLogFileName(), ajtsLogFileName));
                    m_comparator = null;
                }
            }
            if (m_comparator == null) {
                m_comparator = new LogFileComparator(ajtsLogFileName, false);
            }
            return m_comparator;
        }

        private LogFileComparator m_comparator;
    }

    /**
     * <p>Returns a metric {@code JobSystemTaskMessages} that describes information for all message statistics gathered for
     * recent asynchronous job tasks. These statistics correspond to the same information written to the log file identified by the {@code
     * ajts} log properties.</p>
     * 
     * @return Returns the metric described above
     */
    public static MetricProjection getJobSystemTaskMessagesMetric() {
        return s_jobTaskMessages;
    }

    /*
     * @see oracle.sysman.gcagent.task.TaskFactory#getName()
     */
    @Override
    public String getName() {
        return "JobSystemStatisticsNotification";
    }

    /*
     * @see oracle.sysman.gcagent.task.TaskFactory#systemTask()
     */
    @Override
    public boolean systemTask() {
        return true;
    }

    /*
     * @see oracle.sysman.gcagent.task.TaskFactory#throttlingAllowed()
     */
    @Override
    public boolean throttlingAllowed() {
        return true;
    }

    /**
     * <p>Records the time at which the process was spawned. Once set, it may not be changed to a different timestamp.</p>
     * 
     * @param processSpawnTime Millisecond time stamp reflecting the time of process spawn
     */
    void setProcesSpawnTime(final long processSpawnTime) {
        // Setting the same timestamp again is a no-op. A different value is accepted only while
        // the spawn time is still 0, so a later attempt to change it, even back to 0, throws.
        if (m_processSpawnTime != processSpawnTime) {
            if (m_processSpawnTime != 0) {
                throw new IllegalStateException("cannot reset the process spawn time to a different timestamp");
            }
            m_processSpawnTime = processSpawnTime;
        }
    }

    /**
     * <p>Number of bytes of process output generated.</p>
     * 
     * @param volume The volume of data being emitted
     */
    void onProcessOutputGenerated(final int volume) {
        // Output volume accumulates with no upper bound check; the summary metric reports the
        // running total.
        m_processOutputVolume += volume;
    }

    /**
     * <p>Returns the volume of process data emitting during process life.</p>
     * 
     * @return Returns the volume of data being emitted
     */
    long getProcessOutputVolume() {
        return m_processOutputVolume;
    }

    /**
     * <p>Records the time at which the process exited.</p>
     * 
     * @param processExitTime Millisecond time stamp reflecting the time at which the process exits
     */
    void setProcessExitTime(final long processExitTime) {
        // Any positive value marks the process as exited for the summary metric and for
        // getProcessLifespan.
        m_processExitTime = processExitTime;
    }

    /**
     * <p>Returns the time the process lived, in milliseconds. Calculation is based in the time the process was spawned and either the
     * time the process has exited (as reported via {@link #setProcessExitTime(long)} or {@code System.currentTimeMillis()} if the process
     * has not yet exited.</p>
     * 
     * @return Returns the process lifespan in milliseconds; a negative value is returned if the process spawn time has not yet been
     *         set for this task
     */
    long getProcessLifespan() {
        // A spawn time of 0 means not set, which is reported as -1.
        if (m_processSpawnTime == 0) {
            return -1L;
        } else {
            // For example, spawn 1000 and exit 4000 give 3000 ms; if exit is still 0, the current
            // clock time is used instead.
            return (m_processExitTime > 0L ? m_processExitTime : System.currentTimeMillis()) - m_processSpawnTime;
        }
    }

    /**
     * <p>Writes the statistics out as a log entry.</p>
     * 
     * @param stats The statistics to write
     */
    static void writeStatistics(final JobSystemTaskMessageStatistics stats) {
        // Each completed message becomes one CSV log entry, and its layout must stay parsable by
        // asRow(String) for the message metric to read it back.
        s_jobsLog.info(stats.asCSV());
    }

    /**
     * <p>Sets the message being handled by the task. Only one in-flight message is allowed per task.</p>
     * 
     * @param request The request object being transmitted for as long as this state is set
     */
    void setCurrentMessage(final JobReceiverProtocolClient.Request request) {
        synchronized (this) {
            // Only one message may be open per task; the assert catches a second setCurrentMessage
            // before the first one completes.
            assert m_currentMessage == null;
            m_currentMessage = new JobSystemTaskMessageStatistics(getStepId(), request.getSequenceNumber(), request.getMessageType()
                    .name(), request.getContentLength());
        }
        synchronized (s_inFlightMessages) {
            // The in-flight set has its own lock, separate from the task's monitor, because metric
            // fetches iterate over it while no task lock is held.
            s_inFlightMessages.add(m_currentMessage);
        }
    }

    /**
     * <p>Amends a failure to the current transmitted message and leaves the message in placed to allow amending additional failures
     * and/or the completed state.</p>
     * 
     * @param failureMessage The failure message
     * @param failureTime The duration of the failure/retry
     */
    synchronized void addCurrentMessageFailure(final String failureMessage, final long failureTime) {
        // addCurrentMessageFailure must be preceded by setCurrentMessage; the message stays open
        // for further failures or completion.
        assert m_currentMessage != null;
        m_currentMessage.addFailure(failureMessage, failureTime);
    }

    /**
     * <p>Amends a failure to the current transmitted message and writes the completed statistical information to the log.</p>
     * 
     * @param failureMessage The failure message
     * @param failureTime The duration of the failure/retry
     */
    synchronized void setCurrentMessageFailure(final String failureMessage, final long failureTime) {
        JobSystemTaskMessageStatistics completedMessage;
        // Takes the message out of the task under the task's monitor, so a new setCurrentMessage
        // can follow this call.
        synchronized (this) {
            assert m_currentMessage != null;
            m_currentMessage.addFailure(failureMessage, failureTime);
            completedMessage = m_currentMessage;
            m_currentMessage = null;
        }
        // Writing the log entry and removing the in-flight entry happen under the set's lock, so
        // anything else holding that lock sees a completed message either still in the set or
        // already logged.
        synchronized (s_inFlightMessages) {
            writeStatistics(completedMessage);
            s_inFlightMessages.remove(completedMessage);
        }
    }

    /**
     * <p>The message was successfully sent after some amount of time spent retrying.</p>
     * 
     * @param successTime The duration spent in failure/retry mode
     */
    void setCurrentMessageSuccess(final long successTime) {
        JobSystemTaskMessageStatistics completedMessage;
        // Same completion steps as the failure path, except the success time is recorded instead
        // of one more failure.
        synchronized (this) {
            assert m_currentMessage != null;
            m_currentMessage.setSuccess(successTime);
            completedMessage = m_currentMessage;
            m_currentMessage = null;
        }
        synchronized (s_inFlightMessages) {
            writeStatistics(completedMessage);
            s_inFlightMessages.remove(completedMessage);
        }
    }

    /**
     * 0 means no process spawned yet; the summary metric and getProcessLifespan both test for
     * this.
     */
    private long m_processSpawnTime;
    private long m_processExitTime;
    private long m_processOutputVolume;
    /**
     * Non-null only between setCurrentMessage and one of the two completion calls.
     */
    private JobSystemTaskMessageStatistics m_currentMessage;

    /**
     * Shared by all tasks. Insertion order is kept so that in-flight rows come out in the order
     * the messages started.
     */
    private static final Set<JobSystemTaskMessageStatistics> s_inFlightMessages = new LinkedHashSet<JobSystemTaskMessageStatistics>();
    private static final JobSystemTaskSummary s_jobTaskSummary;
    private static final JobSystemTaskMessages s_jobTaskMessages;
    private static final Logger s_jobsLog;
    private static final Logger s_log;

    /**
     * <p>The property value reflects the minimum threshold allowed in configuration.</p>
     */
    private static final int MINIMUM_JOBTASK_SUMMARY_LIMIT = 10;

    /**
     * <p>Unless otherwise configured, the job system task summary metric maintains information for the last 1000 asynchronous job tasks
     * executed.</p>
     */
    private static final int DEFAULT_JOBTASK_SUMMARY_LIMIT = 1000;

    static {
        // Both metrics are process-wide singletons created once at class initialisation, before
        // any instance constructor can register with the summary.
        s_jobTaskSummary = new JobSystemTaskSummary();
        s_jobTaskMessages = new JobSystemTaskMessages();
        s_jobsLog = LoggingManager.getLogger(AsynchronousJobTaskStatistics.class);
        // Warnings and parse errors go to the logger obtained for AsynchronousJobTaskAttachment,
        // while s_jobsLog carries only the CSV statistics entries.
        s_log = LoggingManager.getLogger(AsynchronousJobTaskAttachment.class);
    }
}
