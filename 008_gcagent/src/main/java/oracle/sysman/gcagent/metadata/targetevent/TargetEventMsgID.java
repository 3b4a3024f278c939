/*
 * Defines the string keys that identify each target event message. TargetEventMsg maps these same
 * values to English text, so an ID with no row there has no text in that bundle. The numeric
 * suffix does not follow the grouping of the names. MARK_UP is TE38 while MARK_DOWN is TE9, and
 * UPLOAD_RC_FAIL is TE57 while the other upload reasons sit between TE15 and TE18.
 */
package oracle.sysman.gcagent.metadata.targetevent;

/**
 * Enumerates the unique <i>message id</i>s of target event messages.
 */
public class TargetEventMsgID
{
  /**
   * Every value must stay unique, because it is the bundle lookup key. Two constants with the same
   * string would resolve to a single text.
   */
  public static final String MODIFY_TARGET               = "TE1";
  public static final String ADD_TARGET                  = "TE2";
  public static final String RECALC_TARGET               = "TE3";
  public static final String REMOVE_TARGET               = "TE4";
  public static final String IS_MASTER                   = "TE5";
  public static final String LOAD_DYN_TARGET             = "TE6";
  public static final String IS_BROKEN                   = "TE7";
  public static final String USE_CACHE_FOR_CAT           = "TE8";
  public static final String MARK_DOWN                   = "TE9";
  public static final String UPLOAD                      = "TE10";
  public static final String SKIP_UPLOAD                 = "TE11";
  public static final String FAIL_UPLOAD                 = "TE12";
  public static final String NO_CHANGE                   = "TE13";
  public static final String SCHEDULE_RETRY              = "TE14";
  public static final String UPLOAD_NEW_TARGET           = "TE15";
  public static final String UPLOAD_R_PARAM              = "TE16";
  public static final String UPLOAD_EXPLICIT_REQ         = "TE17";
  public static final String UPLOAD_DP_CHANGE            = "TE18";
  public static final String SCHEDULE_RECALC             = "TE19";
  public static final String RETRY_DP                    = "TE20";
  public static final String DP_EXEC_ERR                 = "TE21";
  public static final String DP_EXEC_TO                  = "TE22";
  public static final String NOT_SCHEDULE_RETRY          = "TE23";
  public static final String IS_FULLY_BROKEN             = "TE24";
  public static final String UPLOAD_ACK_SUC              = "TE25";
  public static final String UPLOAD_ACK_F_XML            = "TE26";
  public static final String UPLOAD_ACK_F_PROT           = "TE27";
  public static final String UPLOAD_ACK_F_DISC           = "TE28";
  public static final String UPLOAD_ACK_F_DP_PROC        = "TE29";
  public static final String ADD_RECALC_BLACKOUT         = "TE30";
  public static final String ADD_RECALC_DEPENDENT_CHANGE = "TE31";
  public static final String ADD_RECALC_NEW_ASSOC        = "TE32";
  public static final String ADD_RECALC_UP_STATUS        = "TE33";
  public static final String ADD_RECALC_EXTERNAL_REQ     = "TE34";
  public static final String ME_ATTACH                   = "TE35";
  public static final String ME_DETACH                   = "TE36";
  public static final String DP_SUMMARY                  = "TE37";
  /**
   * Related events are not numbered next to each other. Code that relies on these values should
   * use the constant names and not ranges of numbers.
   */
  public static final String MARK_UP                     = "TE38";
  public static final String ENTER_BLACKOUT              = "TE39";
  public static final String EXIT_BLACKOUT               = "TE40";
  public static final String MODIFY_TARGET_CHANGED_PROPS = "TE41";
  public static final String ADD_TAR_PROPS               = "TE42";
  public static final String SKIPPING_DP_BLACKOUT        = "TE43";
  public static final String SKIPPING_DP_DISABLE         = "TE44";
  public static final String SKIPPING_DP_BROKEN          = "TE45";
  public static final String SKIP_UPLOAD_SLAVE                = "TE46";
  public static final String UNSUSPEND_COLLECTIONS       = "TE47";
  public static final String COMPUTE_CORR_KEYS           = "TE48";
  public static final String UNSCHEDULE_COLLECTIONS      = "TE49";
  public static final String SCHEDULE_COLLECTIONS        = "TE50";
  public static final String RESCHEDULE_COLLECTIONS      = "TE51";
  public static final String REMOVE_COLLECTIONS          = "TE52";
  public static final String INIT_COLLECTIONS            = "TE53";
  public static final String CANCEL_COLLECTIONS_FOR_BO   = "TE54";
  public static final String ENSURE_COLLECTIONS_START    = "TE55";
  /**
   * FAILED_UPDATE_REMOTE_CACHE and UPLOAD_RC_FAIL are separate keys with different texts. The
   * first takes an error argument, and the second has no placeholder.
   */
  public static final String FAILED_UPDATE_REMOTE_CACHE  = "TE56";
  public static final String UPLOAD_RC_FAIL              = "TE57";
}
