/*
 * Checks whether the agent's nmo helper works and turns changes in that result into secure-channel
 * alerts. check() runs the VERIFY_NMO internal command as a synchronous job, maps its exit value
 * to a StatusCode and logs the job output; it keeps no state. The singleton keeps the last alerted
 * StatusCode in a holder, and every instance method synchronizes on that holder object.
 * alertOnChange compares a new code with the stored one and posts a clear or critical
 * AGENT_SECURE_CHANNEL_STATUS event, recording the code it alerted through setAlertedState.
 */
package oracle.sysman.gcagent.healthmon;

import java.io.File;

import oracle.sysman.emSDK.agent.auth.AuthMessage;
import oracle.sysman.emSDK.agent.jobs.InternalCommandType;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.Holder;
import oracle.sysman.gcagent.common.OSUtil;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.jobs.JobRequestDriver;
import oracle.sysman.gcagent.jobs.JobResult;
import oracle.sysman.gcagent.target.interaction.execution.JobExecutionMgr;
import oracle.sysman.gcagent.target.interaction.execution.JobID;
import oracle.sysman.gcagent.tmmain.event.AgentEvents;
import oracle.sysman.gcagent.util.auth.os.nativeagent.NativeAgentAuthProcess;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.jobs.InternalCommand;
import oracle.sysman.gcagent.util.jobs.InternalCommands;
import oracle.sysman.gcagent.util.jobs.JobTypes;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class NmoStatus
{
  private static final Logger logger = LoggingManager.getLogger(NmoStatus.class);
  /**
   * Resolved once at class load from the sbin directory; isExistsNmo re-tests the file on every
   * call.
   */
  private static final File nmoCommand = new File(FileUtils.connect(SystemProperties.getSbinDir(), "nmo"));
  /**
   * Created eagerly at class initialization and never reassigned in this class.
   */
  private static NmoStatus instance = new NmoStatus();
  // access to this holder needs to be synchronized
  private final Holder<AlertedStatusRecord> alertedStatusCodeHolder;


  /**
   * @return the shared instance
   */
  public static NmoStatus getInstance()
  {
    return instance;
  }

  public static boolean isExistsNmo()
  {
    return nmoCommand.exists();
  }

  public static StatusCode check()
  {
    // On Windows nothing is run and the check always reports OK.
    if (OSUtil.isWindows()) {
      return StatusCode.OK;
    }

    // Stays ERR_UNKNOWN when the job yields no result or throws while running.
    StatusCode code = StatusCode.ERR_UNKNOWN;

    InternalCommand internalCmd = InternalCommands.getInstance().getInternalCommand(InternalCommandType.VERIFY_NMO);

    JobRequestDriver jrd;

    try {
      // A failure while building the job escapes check(): runtime exceptions are rethrown
      // unchanged and checked ones are wrapped in IllegalStateException, unlike failures during
      // execution, which are only logged.
      jrd = new JobRequestDriver(internalCmd.getCommand(), internalCmd.getArguments(null),
                                   null, null, "agentLib", JobTypes.NMO, false );
    } catch (RuntimeException rx) {
      throw rx;
    } catch (Exception x) {
      throw new IllegalStateException(x);
    }

    // Yields an id such as "AgentHealthMonitor:12345" from the current millisecond clock.
    String strID = String.format("%s:%d", "AgentHealthMonitor", System.currentTimeMillis());

    JobID jobId = JobID.generateID(strID, "NMO Verification operation");

    jrd.setJobID(jobId.getJobID());

    JobExecutionMgr.JobTask
          jobTask = null;

    try {
      // executeJobStep starts the job, and syncNonStreamResults then waits for its collected
      // result; a null result skips both the mapping and the log line.
      jobTask = jrd.executeJobStep();

      JobResult
            jr = jrd.syncNonStreamResults(null);

      if (jr != null) {
        StringBuilder
              sbuilder = new StringBuilder();

        code = StatusCode.fromCode(jr.getExitValue());

        sbuilder.append("NmoVerificationResult[output(").append(StringUtils.nonNullString(jr.getStrStdout())).append(')');
        sbuilder.append(" error(").append(StringUtils.nonNullString(jr.getStrStderr())).append(')');
        sbuilder.append(" exitCode(").append(jr.getExitValue()).append(')');
        sbuilder.append(" statusCode(").append(code.name()).append(')');
        sbuilder.append(']');

        logger.info(sbuilder.toString());
      }
    } catch (Exception e) {
      // With debug enabled the stack trace is logged; otherwise only the exception text is.
      if (logger.isDebugEnabled()) {
        logger.warn("NmoStatus: Unable to verify nmo.", e);
      } else {
        logger.warn("NmoStatus: Unable to verify nmo." + " Exception:" + e.toString());
      }
    } finally {
      // Runs on success and on failure, so a started job task is always terminated.
      if (jobTask != null) {
        jobTask.terminate();
      }
    }

    return code;
  }

  private NmoStatus()
  {
    // Starts at ERR_UNKNOWN, so the first OK or ERR_SETUID passed to alertOnChange differs from it
    // and raises an alert.
    this.alertedStatusCodeHolder = new Holder<AlertedStatusRecord>(new AlertedStatusRecord(StatusCode.ERR_UNKNOWN));
  }

  /**
   * Returns the alerted status code. The shared holder is accessed under synchronization.
   *
   * @return the status code represented by this holder.
   *
   * @see #alertOnChange(StatusCode)
   */
  public StatusCode getAlertedState()
  {
    StatusCode retVal;

    synchronized(alertedStatusCodeHolder) {
      retVal = alertedStatusCodeHolder.get().getStatusCode();
    }

    return(retVal);
  }

  public void setAlertedState(StatusCode statusCode)
  {
    synchronized(alertedStatusCodeHolder) {
      AlertedStatusRecord record = new AlertedStatusRecord(statusCode);

      alertedStatusCodeHolder.set(record);
    }
  }

  /**
   * Publishes a clear or critical alert depending on the provided status code, but only if it differs from the
   * alerted status code. No alert is generated for ERR_UNKNOWN.
   *
   * @param statusCode the newly determined status
   * @see #getAlertedState
   */
  public void alertOnChange(StatusCode statusCode)
  {
    // null means no event, TRUE a clear event and FALSE a critical one.
    Boolean
          alerPermissionOK = null; // tri-state flag: null -> no alert; False -> critical; True -> clear

    if (statusCode == StatusCode.ERR_UNKNOWN) {
      if (logger.isDebugEnabled()) {
        logger.debug(String.format("NmoStatus: alert will not be generated for %s", statusCode.name()));
      }

      return;
    }

    synchronized(alertedStatusCodeHolder) {
      AlertedStatusRecord
            alertedStatusRecord = alertedStatusCodeHolder.get();

      // An unchanged code yields no event; a changed one is recorded as alerted below.
      if (alertedStatusRecord.getStatusCode() == statusCode) {
        if (logger.isDebugEnabled()) {
          logger.debug(String.format("NmoStatus: alert will not be generated for %s", statusCode.name()));
        }

        return;
      }

      // ERR_UNKNOWN has already returned, so these two cases cover every code that reaches this
      // switch.
      switch(statusCode) {
      case OK:
        alerPermissionOK = Boolean.TRUE;
        break;
      case ERR_SETUID:
        alerPermissionOK = Boolean.FALSE;
        break;
      }
      setAlertedState(statusCode);
    }

    // The event is added after the lock is released.
    if (alerPermissionOK != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(String.format("NmoStatus: Generating a %s alert for AGENT_SECURE_CHANNEL_STATUS agent event type",
                                   (alerPermissionOK)?"clear":"critical"));
      }

      AgentEvents.getInstance().addEvent(
            new AgentEvents.EventPayloadSecureChannel(
                  AgentEvents.EventTypes.AGENT_SECURE_CHANNEL_STATUS,
                  alerPermissionOK)
      );
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug(String.format("NmoStatus: alert will not be generated for %s", statusCode.name()));
      }
    }
  }

  public enum StatusCode
  {
    OK(NativeAgentAuthProcess.NMOError.NMO_OK),
    ERR_SETUID(NativeAgentAuthProcess.NMOError.NMO_ERR_ROOT),
    ERR_UNKNOWN( (NativeAgentAuthProcess.NMOError)null );  // dummy error code

    NativeAgentAuthProcess.NMOError
          nmoError;

    StatusCode(NativeAgentAuthProcess.NMOError error)
    {
      this.nmoError = error;
    }

    public int getErrorCode()
    {
      // ERR_UNKNOWN has no NMOError, so it reports -1 and getAuthMessage returns null.
      return(nmoError != null)?nmoError.getErrCode():-1;
    }

    public AuthMessage getAuthMessage()
    {
      return(nmoError != null)?nmoError.toAuthMessage():null;
    }

    public static StatusCode fromCode(int code)
    {
      StatusCode
            ret = ERR_UNKNOWN;

      // Scans in declaration order and keeps the first match; a code matching none falls back to
      // ERR_UNKNOWN, and -1 also lands on ERR_UNKNOWN.
      for(StatusCode val : StatusCode.values()){
        if(val.getErrorCode() == code) {
          ret = val;
          break;
        }
      }

      return(ret);
    }
  }

  /**
   * Pairs a status code with the time the record was built; it has no setters, so a new status
   * means a new record.
   */
  public static class AlertedStatusRecord
  {
    private StatusCode
          statusCode;
    private long
          timestamp;

    public AlertedStatusRecord(StatusCode statusCode)
    {
      this.statusCode = statusCode;
      timestamp = System.currentTimeMillis();
    }

    public StatusCode getStatusCode()
    {
      return statusCode;
    }

    public long getTimestamp()
    {
      return timestamp;
    }
  }
}
