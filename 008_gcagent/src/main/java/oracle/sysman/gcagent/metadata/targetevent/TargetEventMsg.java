/*
 * Supplies the English text for target event messages as a ListResourceBundle keyed by the
 * TargetEventMsgID constants. Placeholders are numbered by argument index, not by where they
 * appear in the text. In IS_BROKEN the reason {0} is printed after the code {1}, and the literal
 * 0x comes before whatever argument 1 turns into. In DP_SUMMARY the total time {4} appears first,
 * while the count of computed properties is still argument 0.
 */
package oracle.sysman.gcagent.metadata.targetevent;

import java.util.ListResourceBundle;

/**
 * Holds the <i>English</i> version of the <tt>TargetEvent</tt> messages. The
 * current class should only contain text that can be converted into English
 * from the associated <tt>TargetEventMsgId</tt> code.
 */
public class TargetEventMsg extends ListResourceBundle
{
  // getters --------------------------------------------------------------------------------------
  protected Object[][] getContents()
  {
    // ListResourceBundle calls this to build its key lookup, reading each row as a key followed by
    // its text. The rows can be in any order, but every key must be a distinct TargetEventMsgID
    // value, because a repeated key leaves only one of its texts reachable.
    return contents;
  }

  // class vars -----------------------------------------------------------------------------------
  private final static Object[][] contents = 
  {
    {TargetEventMsgID.MODIFY_TARGET, "The target static definition is being modified"},
    {TargetEventMsgID.MODIFY_TARGET_CHANGED_PROPS, "The new target static definition has the following changes: changed properties: {0}, new properties: {1}, removed properties: {2}"},
    {TargetEventMsgID.ADD_TARGET,    "The target is being added"},
    {TargetEventMsgID.ADD_TAR_PROPS, "The new target properties: {0}"},
    {TargetEventMsgID.RECALC_TARGET, "Starting computation of the target dynamic properties"},
    {TargetEventMsgID.REMOVE_TARGET, "The target was removed"},
    {TargetEventMsgID.IS_MASTER,     "The target IS_MASTER status is being set to {0} (counter={1})"},
    {TargetEventMsgID.LOAD_DYN_TARGET, "The target dynamic properties are being loaded on startup"},
    {TargetEventMsgID.IS_BROKEN,     "The target is (not fully) broken (code=0x{1}) for the following reason: {0}"},
    {TargetEventMsgID.IS_FULLY_BROKEN, "The target is fully broken (code=0x{1}) for the following reason: {0}"},
    {TargetEventMsgID.USE_CACHE_FOR_CAT, "Using cached value [{1}] for category property [{0}]"},
    {TargetEventMsgID.MARK_DOWN,    "The target is being marked as in DOWN state"},
    {TargetEventMsgID.MARK_UP,      "The target is being marked as in UP state"},
    {TargetEventMsgID.UPLOAD,       "Scheduling upload of target dynamic properties: {0}"},
    {TargetEventMsgID.UPLOAD_NEW_TARGET,       "Scheduling upload of target dynamic properties because it is a new target: {0}"},
    {TargetEventMsgID.UPLOAD_R_PARAM,       "Scheduling upload of target dynamic properties because _uploadDPEvenIfSame parameter is set: {0}"},
    {TargetEventMsgID.UPLOAD_EXPLICIT_REQ,  "Scheduling upload of target dynamic properties because of explicit user request: {0}"},
    {TargetEventMsgID.UPLOAD_DP_CHANGE,     "Scheduling upload of target dynamic properties because a change in a dynamic property value or the target broken code: {0}"},
    {TargetEventMsgID.UPLOAD_RC_FAIL,	    "Scheduling upload of target dynamic properties because failure to update remote cache"},
    {TargetEventMsgID.SKIP_UPLOAD,  "Skipping scheduling upload of target dynamic properties as there was no change"},
    {TargetEventMsgID.SKIP_UPLOAD_SLAVE,  "Skipping scheduling upload of target dynamic properties because the target is in SLAVE mode"},
    {TargetEventMsgID.FAIL_UPLOAD,  "Failed to upload because of the following error: {0}"},
    {TargetEventMsgID.NO_CHANGE,    "Not rescheduling collections as there was no change in dynamic properties after recompute"},
    {TargetEventMsgID.SCHEDULE_RECALC, "Scheduling a dynamic properties computation at {0}"},
    {TargetEventMsgID.SCHEDULE_RETRY,  "Scheduling a dynamic properties retry in {0} seconds (retry {1} out of {2})"},
    {TargetEventMsgID.NOT_SCHEDULE_RETRY,  "NOT scheduling a dynamic properties retry for [{0}] as the configured interval is not positive ({1})"},
    {TargetEventMsgID.RETRY_DP,     "Retrying dynamic properties computation (retry {0} out of {1})"},
    {TargetEventMsgID.DP_EXEC_ERR,  "Dynamic property execution error for [{0}], error: {1}" }, 
    {TargetEventMsgID.DP_EXEC_TO,   "Dynamic property execution timeout"},
    {TargetEventMsgID.UPLOAD_ACK_SUC,"Acknowledge upload of target dynamic properties: {0}"},
    {TargetEventMsgID.UPLOAD_ACK_F_XML,"Upload of target dynamic properties failed because of badly formatted XML content"},
    {TargetEventMsgID.UPLOAD_ACK_F_PROT,"Upload of target dynamic properties failed because the receiving side didn't understand the message (protocol error)"},
    {TargetEventMsgID.UPLOAD_ACK_F_DISC,"Upload of target dynamic properties failed because the message was discarded by the receiving side"},
    {TargetEventMsgID.UPLOAD_ACK_F_DP_PROC,"Upload of target dynamic properties failed because there was an error processing the upload by the receiving side"},
    {TargetEventMsgID.ADD_RECALC_BLACKOUT, "Recomputation target dynamic properties because it exit blackout"},
    {TargetEventMsgID.ADD_RECALC_DEPENDENT_CHANGE, "Recomputation target dynamic properties because of a dependent target change"},
    {TargetEventMsgID.ADD_RECALC_EXTERNAL_REQ, "Recomputation target dynamic properties because of explicit request"},
    {TargetEventMsgID.ADD_RECALC_NEW_ASSOC, "Recomputation target dynamic properties because of a new association"},
    {TargetEventMsgID.ADD_RECALC_UP_STATUS, "Recomputation target dynamic properties because the target status changed to UP"},
    {TargetEventMsgID.ME_ATTACH,     "Metric extension {0} (version {1}) was attached to the target"},
    {TargetEventMsgID.ME_DETACH,     "Metric extension {0} (version {1}) was detached from the target"},
    {TargetEventMsgID.DP_SUMMARY,    "Finished dynamic properties computation (total time {4} ms). Number of DP computed: {0}. Number of DP with error: {1}. Number of dynamic properties that were added: {2}. Dynamic properties with changed value: {3}. Dynamic properties that were loaded from the cache: {5}. Timeout={6}"},
    
    {TargetEventMsgID.ENTER_BLACKOUT, "Target is blacked-out due to blackout {0}"}, 
    {TargetEventMsgID.EXIT_BLACKOUT, "Target is no longer blacked-out due to blackout {0}"},
    {TargetEventMsgID.SKIPPING_DP_BLACKOUT, "Skipping dynamic computation because the target is in blackout"},
    {TargetEventMsgID.SKIPPING_DP_DISABLE, "Skipping dynamic computation because the target is disabled"},
    {TargetEventMsgID.SKIPPING_DP_BROKEN, "Skipping dynamic computation because the target is fully broken"},
    {TargetEventMsgID.UNSUSPEND_COLLECTIONS, "Removed suspension from {0} collections because of static properties change"},
    {TargetEventMsgID.COMPUTE_CORR_KEYS, "Correlation keys were computed for target: {0}"},
    {TargetEventMsgID.UNSCHEDULE_COLLECTIONS, "Unschedule collections for target (exemptResponse={0}, {1})"},
    {TargetEventMsgID.SCHEDULE_COLLECTIONS, "Scheduling collections for target: {0}"},
    {TargetEventMsgID.RESCHEDULE_COLLECTIONS, "Reschedule collections for target: {0}"},
    {TargetEventMsgID.REMOVE_COLLECTIONS, "Removing collections for target"},
    {TargetEventMsgID.INIT_COLLECTIONS, "Initialize collections for target"},    
    {TargetEventMsgID.CANCEL_COLLECTIONS_FOR_BO, "Cancel collections for target because of a blackout: {0}"},
    {TargetEventMsgID.ENSURE_COLLECTIONS_START, "Ensuring collections for target started: startedCollections={0}"},
    {TargetEventMsgID.FAILED_UPDATE_REMOTE_CACHE, "Failed to update remote cache: {0}"}
  };
}
