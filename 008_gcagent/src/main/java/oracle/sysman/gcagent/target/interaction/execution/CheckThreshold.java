/*
 * Evaluates alert thresholds on a collection result and turns the outcome into alert reports,
 * alert clears, upload decisions and fixit jobs. checkThresholds first keeps the conditions whose
 * push flag matches onlyPush. checkCondition then assigns each (row index, column index) pair one
 * severity, stored in insertion order in ThresholdResults. Each stored status is then sent through
 * Threshold as a violation or a clear. For conditions without clear-on-null, the key values of
 * seen rows are gathered so that threshold_clearAll can clear alerts whose rows are gone. Fixit
 * jobs run last, at most one per condition, using the first violating row.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.collection.Condition;
import oracle.sysman.gcagent.metadata.impl.collection.KeyColumn;
import oracle.sysman.gcagent.metadata.impl.collection.MetricColl.UPLOADSEVERITY;
import oracle.sysman.gcagent.metadata.impl.collection.UploadTrigger;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.target.interaction.execution.ExecuteTask.ExecutionResult;

/*
 * Check thresholds, and report / clear
        Each row of a collection result is checked on its own, and every column
        that has a condition is considered in isolation.
        So, for every row
          for every column with a condition
            apply threshold
            if not in violation
                clear alert
            else
                report alert
*/
public class CheckThreshold {

    // class used to hold rows where thresholding needs to be applied
    private static class ThresholdableRowEntry {
        /**
         * The row's position in the collection result. Together with colIdx it forms the identity
         * used by equals and hashCode.
         */
        private int rowId;
        private int colIdx;
        private CollectionRow row;

        protected ThresholdableRowEntry(int rowId, int colIdx, CollectionRow row) {
            this.rowId = rowId;
            this.colIdx = colIdx;
            this.row = row;
        }

        protected int getColIdx() {
            return colIdx;
        }

        protected CollectionRow getCollectionRow() {
            return row;
        }

        /**
         * Only colIdx and rowId take part in hashing and equality, never the row object. Two
         * entries for the same cell therefore collide in ThresholdResults even when built by
         * different conditions.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + colIdx;
            result = prime * result + rowId;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof ThresholdableRowEntry)) {
                return false;
            }
            ThresholdableRowEntry other = (ThresholdableRowEntry) obj;
            if (colIdx != other.colIdx) {
                return false;
            }
            if (rowId != other.rowId) {
                return false;
            }
            return true;
        }
    }

    // class used to hold the results of a threshold check
    private static class SeverityStatus {

        private Condition condition;
        private AlertSeverity severity;

        protected SeverityStatus(Condition condition, AlertSeverity severity) {
            this.condition = condition;
            this.severity = severity;
        }

        protected Condition getCondition() {
            return condition;
        }

        protected AlertSeverity getSeverity() {
            return severity;
        }
    }

    // class used to hold the result of thresholding checks over a set of rows
    private static class ThresholdResults {

        /**
         * The LinkedHashMap keeps insertion order, so alerts are sent in row order and then in
         * condition order within a row. Stored entries include SEVERITY_CLEAR outcomes, not only
         * violations.
         */
        private Map<ThresholdableRowEntry, SeverityStatus> results;

        private ThresholdResults() {
            this.results = new LinkedHashMap<ThresholdableRowEntry, SeverityStatus>();
        }

        protected void storeViolation(ThresholdableRowEntry rowEntry, SeverityStatus status) {
            results.put(rowEntry, status);
        }

        /**
         * Returns true for any stored outcome, including a clear. checkCondition relies on this so
         * the first decided condition for a cell wins.
         */
        protected boolean isRowEntryInViolation(ThresholdableRowEntry rowEntry) {
            return results.containsKey(rowEntry);
        }

        protected Set<Map.Entry<ThresholdableRowEntry, SeverityStatus>> getResults() {
            return results.entrySet();
        }
    }

    /**
     * Holds the collection result and the row that first triggered a condition with a fixit job;
     * runFixitJob receives it after all alerts are processed.
     */
    protected static class FixItState {

        private CollectionResult rs;
        private CollectionRow r;

        protected FixItState(CollectionResult rs, CollectionRow r) {
            this.rs = rs;
            this.r = r;
        }

        protected CollectionResult getRs() {
            return rs;
        }

        protected CollectionRow getR() {
            return r;
        }
    }

    /**
     * Starts from the condition's getNoClearOnNull flag and forces true for response metrics or
     * when the override is set. A true result makes checkThresholds skip key tracking and the
     * clear-all pass for that condition.
     */
    private static boolean computeClearOnNull(Condition c, boolean noClearOnNullOverride,
            boolean runningResponse) {
        boolean clearOnNull = c.getNoClearOnNull();
        if (runningResponse) {
            clearOnNull = true; // Response metrics require that clear on null is always set
        }
        if (noClearOnNullOverride) {
            clearOnNull = true;
        }
        return clearOnNull;
    }

    /**
     * Checks all thresholds specified in a list of conditions, and raises/clears alerts where necessary.
     * A severity flag is maintained for the overall state of the alerting.
     * 
     * @param targetInstance Target instance for which check threshold is being run for.
     * @param item collection item whose table description is used
     * @param rs result from a collection (list of rows)
     * @param conditions thresholds
     * @param responseHandler handler passed on to the alert reporting
     * @param environment Map of the properties, environmental variables to be seen.
     * @param executionResult Holds the state of the execution. Also, use by this method to set whether the results should be uploaded or not.
     * @param upload_severity Whether/When collected information needs to be uploaded
     * @param onlyPush Flag to indicate whether only push conditions or only non-push conditions are checked
     * @param noClearOnNullOverride forces clear on null handling for all conditions
     */
    protected static void checkThresholds(TargetInstance targetInstance, TargetInstanceItem item,
        CollectionResult rs, List<Condition> conditions, ResponseHandler responseHandler,
        Properties environment, ExecutionResult executionResult, UPLOADSEVERITY upload_severity,
        boolean onlyPush, boolean noClearOnNullOverride) {

        // Row indices start at 0 and increase once per row, giving each row a stable rowId for
        // ThresholdableRowEntry.
        ThresholdResults thresholdResults = new ThresholdResults();
        int rowcnt = 0;

        // Project conditions, for push / not pull.
        List<Condition> thresholdConditions = new ArrayList<Condition>(conditions.size());
        // Only the first condition seen for each column name is stored here and in
        // keysPerCondition. Key values for later conditions on the same column are collected under
        // that first one, so each column gets one clear-all pass.
        Map<String, Condition> conditionKeys = new HashMap<String, Condition>();
        Map<Condition, HashSet<String>> keysPerCondition = new HashMap<Condition, HashSet<String>>();

        // Check whether we are running a response metric
        boolean runningResponse = ResponseMetric.isResponseMetric(item.getCollectionItemId()
            .getDataItemName());

        // With onlyPush false only non-push conditions are kept, and with onlyPush true only push
        // conditions are kept.
        for (Condition c : conditions) {
            // keep only the conditions matching the requested push mode
            if ((!onlyPush && !c.getPush()) || (onlyPush && c.getPush())) {
                // add condition to list of thresholds to be checked
                thresholdConditions.add(c);
                // keep a map of conditions related to columns
                // key is the name of the column
                if (!conditionKeys.containsKey(c.getColumnName())) {
                    conditionKeys.put(c.getColumnName(), c);
                    // map condition (threshold) with key value
                    keysPerCondition.put(c, new HashSet<String>());
                }
            }
        }

        // Every kept condition is applied to every row, in list order. If a condition decides a
        // cell, later conditions on the same column of that row are ignored.
        Iterator<CollectionRow> iter = rs.getCollectionRow();
        while (iter.hasNext()) {
            CollectionRow row = iter.next();
            for (Condition condition : thresholdConditions) {
                checkCondition(item, thresholdResults, row, rowcnt, condition, responseHandler,
                    environment);
            }
            rowcnt++;
        }

        String collectionName = environment.getProperty("COLLECTION_NAME");

        // for each (row, col) comibination marked as in violation, either clear or report an alert to EM
        Map<Condition, FixItState> fixitTasks = new HashMap<Condition, FixItState>();
        // The indices of the key columns are passed with each alert so that Threshold can build
        // the row's key value.
        ArrayList<Integer> keyidx = item.getTableDesc().getKey(); // pass all key column idx in the alert message
        for (Map.Entry<ThresholdableRowEntry, SeverityStatus> e : thresholdResults.getResults()) {
            ThresholdableRowEntry rowEntry = e.getKey();
            SeverityStatus violationStatus = e.getValue();
            Condition condition = violationStatus.getCondition();

            boolean clearOnNull = computeClearOnNull(condition, noClearOnNullOverride, runningResponse);
            // When clear on null is off, the key value of every row that received an outcome is
            // recorded. This set marks which keys are still present for the clear-all pass below.
            if (!clearOnNull) {
                // Take note of the 'key', if it wasn't null
                // keep traking of all the key value for the ressesed metric
                Condition c = conditionKeys.get(condition.getColumnName()); // Orig condition may have been superseded
                keysPerCondition.get(c).add(
                    Threshold.getInstance().getKeyValue(item, rowEntry.getCollectionRow(), keyidx));
            }

            AlertSeverity severity = violationStatus.getSeverity();
            boolean sent;

            if (severity == AlertSeverity.SEVERITY_CLEAR) {
                sent =
                    Threshold.getInstance()
                        .threshold_clear(targetInstance, item, rowEntry.getCollectionRow(),
                            rowEntry.getColIdx(), keyidx, condition, responseHandler,
                            condition.getGenerateInitClear(), collectionName,
                            TIMUtils.getCollectionTS(environment));
            } else {
                // A fixit job is queued only for a non-clear outcome on a condition that has one,
                // and only for the first such row. Later violations of the same condition leave
                // the queued state unchanged.
                if ((condition.getFixitJob() != null) && !fixitTasks.containsKey(condition)) {
                    // only one fixit job per condition
                    fixitTasks.put(condition, new FixItState(rs, rowEntry.getCollectionRow()));
                }
                sent =
                    Threshold.getInstance().threshold_violation(targetInstance, item,
                        rowEntry.getCollectionRow(), rowEntry.getColIdx(), keyidx, condition,
                        severity, collectionName, responseHandler,
                        TIMUtils.getCollectionTS(environment));
            }

            // The sent flag returned by threshold_clear or threshold_violation feeds the upload
            // decision, and the severity feeds the upload triggers.
            computeUploadSeverity(upload_severity, severity, executionResult, sent);
            computeTriggerCondition(condition, severity, executionResult);
        }

        // Now we've processed the violations, check for clears that are needed, but which haven't been detected
        // i.e. conditions exist that should now be cleared
        for (Map.Entry<Condition, HashSet<String>> e : keysPerCondition.entrySet()) {
            Condition condition = e.getKey();

            boolean clearOnNull = computeClearOnNull(condition, noClearOnNullOverride, runningResponse);
            // Conditions with clear on null are skipped here because no key values were recorded
            // for them.
            if (clearOnNull) {
                continue;
            }

            // Clearing by missing keys depends on key columns, so a table without a key list is
            // skipped.
            if ((item.getTableDesc().getKey() == null) || item.getTableDesc().getKey().isEmpty()) {
                continue; // Don't support this if there isn't a key
            }

            int colIdx = ExecuteTask.getColumnIdx(item, condition.getColumnName(), responseHandler, environment);
            if (colIdx != -1) {
                AlertSeverity highestSev =
                    Threshold.getInstance().threshold_clearAll(targetInstance, item, condition, responseHandler,
                        collectionName,
                        e.getValue(), TIMUtils.getCollectionTS(environment), colIdx);

                // Only a remaining severity above clear counts toward the upload decision, and it
                // is passed as sent = true.
                if (highestSev.getViolationLevel() > AlertSeverity.SEVERITY_CLEAR.getViolationLevel()) {
                    computeUploadSeverity(upload_severity, highestSev, executionResult, true);
                }
            }
        }

        // Fixit jobs start only after all reports and clears for this result have been issued.
        for (Map.Entry<Condition, FixItState> e : fixitTasks.entrySet()) {
            FixitJobTask.getInstance().runFixitJob(targetInstance, item, e.getKey(), e.getValue(),
                environment, responseHandler);
        }
    }

    /**
     * Each upload trigger is set to whether this outcome's violation level reaches the trigger's
     * level. For example, a WARNING outcome sets a trigger at WARNING to true and a trigger at
     * CRITICAL to false. A trigger that an earlier outcome of this result set to true stays true,
     * so one row that reaches the level fires it. A missing result does nothing.
     */
    private static void computeTriggerCondition(Condition condition, AlertSeverity severity, 
            ExecutionResult executionResult) {
        if (executionResult == null) {
            return;
        }
        
        // set the triggering condition upload
        for( UploadTrigger uploadTrigger : condition.getUploadTriggers() ) {
            final boolean triggered = severity.getViolationLevel() >= uploadTrigger.getTriggeringSeverity().getViolationLevel()
                || Boolean.TRUE.equals(executionResult.getUploadTriggers().get(uploadTrigger));
            executionResult.setUploadTrigger(uploadTrigger, triggered);
        }
    }

    /**
     * Once the result is marked for upload it stays marked. A missing result does nothing, and a
     * null policy always uploads.
     */
    private static void computeUploadSeverity(UPLOADSEVERITY upload_severity, AlertSeverity alertSeverity, 
            ExecutionResult executionResult, boolean sent) {
        if (executionResult == null) {
            return;
        }

        if (executionResult.isUploadSeverity()) {
            return;
        }

        if (upload_severity == null) {
            executionResult.setUploadSeverity(true);
            return;
        }

        switch (upload_severity) {
        // CHANGE_ONLY uploads only when an alert or clear was actually sent.
        case CHANGE_ONLY:
            executionResult.setUploadSeverity(sent);
            break;
        case WARNING:
            // Under WARNING, a warning or critical outcome uploads, and so does any sent message.
            // For example, a clear that was sent also uploads.
            if ((alertSeverity == AlertSeverity.SEVERITY_WARNING) || (alertSeverity == AlertSeverity.SEVERITY_CRITICAL) || sent) {
                executionResult.setUploadSeverity(true);
            }
            break;
        case CRITICAL:
            // Under CRITICAL, only a critical outcome or a sent message causes an upload.
            if ((alertSeverity == AlertSeverity.SEVERITY_CRITICAL) || sent) {
                executionResult.setUploadSeverity(true);
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown severity value " + upload_severity);
        }

    }

    /**
     * Decides one condition for one row and stores at most one outcome for that cell. It returns
     * without storing when the column is unknown, the cell is already decided, the key filters do
     * not match, or the value is missing.
     */
    private static void checkCondition(TargetInstanceItem item, ThresholdResults thresholdResults,
            CollectionRow row, int rowId, Condition condition, ResponseHandler responseHandler,
            Properties environment) {
        int colIdx = ExecuteTask.getColumnIdx(item, condition.getColumnName(), responseHandler, environment);
        if (colIdx == -1) {
            return;
        }

        ThresholdableRowEntry rowEntry = new ThresholdableRowEntry(rowId, colIdx, row);

        if (thresholdResults.isRowEntryInViolation(rowEntry)) {
            // we have already decided that this is in violation - ensure that we don't trample this
            return;
        }

        // default behaviour when the threshold is not defined should be set
        // clear to all the thresholds
        if (condition.isNotDefined()) {
            // A condition marked not defined records a clear for the cell, so any existing alert
            // on it gets cleared.
            thresholdResults.storeViolation(rowEntry, new SeverityStatus(condition, AlertSeverity.SEVERITY_CLEAR));
            return;
        }

        // Columns flagged as key-only thresholds may only be checked with KeyColumn filters.
        // Without them, a warning is logged and the row is left undecided.
        final boolean keys_only = item.getTableDesc().getColumnDescriptor().get(colIdx).getIsKeyOnlyThreshold();

        boolean ok = true;
        if (keys_only) {
            // if we are only checking the keys, then KeyColumns must be available
            if ((condition.getKeyColumn() == null) || (condition.getKeyColumn().size() == 0)) {
                TIMUtils.getTIMLogger().warn(
                    "KeyColumn element missing in Condition element for Column, " + condition.getColumnName());
                return;
            }
        }

        // All KeyColumn filters must match (a logical AND). A filter whose column cannot be
        // resolved is ignored, and a filter on a non-key column is only warned about and is still
        // evaluated.
        if ((condition.getKeyColumn() != null) && (condition.getKeyColumn().size() > 0)) {
            ok = true;
            Iterator<KeyColumn> keyIter = condition.getKeyColumn().iterator();
            while (keyIter.hasNext()) {
                KeyColumn key = keyIter.next();
                int i = ExecuteTask.getColumnIdx(item, key.getColumnName(), responseHandler, environment);
                if (i != -1) {

                    ArrayList<ColumnDescriptor> columnDescriptor = item.getTableDesc().getColumnDescriptor();
                    if (!columnDescriptor.get(i).getIs_Key()) {
                        TIMUtils.getTIMLogger().warn(
                            "collector: the column " + key.getColumnName() + " in this KeyColumn is not a key column");
                    }

                    ok = FastCompute.compute(item, row, i, key.getOperator(), key.getColumnValue());
                    if (!ok) {
                        break;
                    }
                }
            }
            // here ok is a AND result
            if (!ok) {
                return;
            }
        }

        // A missing value is never thresholded. A null value is skipped when getNoClearOnNull is
        // set; otherwise it goes on to the comparisons below.
        CollectionValue value = row.getCollectionValueIdx(colIdx);
        boolean noClearOnNull = condition.getNoClearOnNull();
        if (value == null || (value.isnull() && noClearOnNull)) {
            // ignore if value is missing, or null while no clear on null is set
            return;
        }

        // actually check values
        if ((condition.getCritical() != null) && condition.getCritical().compareTo("NotDefined") != 0) {
            ok = FastCompute.compute(item, row, colIdx, condition.getOperator(), condition.getCritical());
            if (ok) {
                thresholdResults.storeViolation(rowEntry,
                    new SeverityStatus(condition, AlertSeverity.SEVERITY_CRITICAL));
                return;
            }
        }

        if ((condition.getWarning() != null) && condition.getWarning().compareTo("NotDefined") != 0) {
            ok = FastCompute.compute(item, row, colIdx, condition.getOperator(), condition.getWarning());
            if (ok) {
                thresholdResults.storeViolation(rowEntry, new SeverityStatus(condition, AlertSeverity.SEVERITY_WARNING));
                return;
            }
        }

        // the threshold is not in violation.
        thresholdResults.storeViolation(rowEntry, new SeverityStatus(condition, AlertSeverity.SEVERITY_CLEAR));
    }
}
