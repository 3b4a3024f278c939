/*
 * Holds a single shared manager instance that tracks open sessions by id, a set of snapshots, and
 * a handler for targets awaiting cleanup. It also defines the result objects used when adding a
 * target or computing its correlation keys, and a table that folds the detailed operation kinds
 * onto the coarser event operations. The administration view reads the manager's session map,
 * snapshot set and cleanup handler directly, so its counts always reflect the current state. The
 * end-session cleanup action ends a session on the shared instance by its stored id.
 */
package oracle.sysman.gcagent.metadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbDynamicProperties;
import oracle.sysman.gcagent.metadata.event.TargetEvent;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.task.AbstractTemplateTask;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;

public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress
{
  /**
   * Created eagerly when the class is initialised, so there is exactly one manager for the life of
   * the class loader.
   */
  private final static TargetManager instance = new TargetManager();

  /**
   * Keyed by session id; the linked map keeps sessions in insertion order, and the admin view's
   * isSessionActive is a plain key lookup here.
   */
  private Map<String, SessionRef> sessions = new LinkedHashMap<String, SessionRef>();

  /**
   * A hash set, so snapshots that are equal by their own equals and hashCode are counted once in
   * getNumberOfSnapshots.
   */
  private HashSet<Snapshot> snapshots = new HashSet<Snapshot>();

  private TargetsCleanupHandler targetsCleanupHandler = new TargetsCleanupHandler();

  public static enum OperationType
  {
    LOAD_TARGET_STATIC,
    LOAD_TARGET_DYNAMIC,
    ADD_TARGET,
    RECALC_TARGET,
    SAVE_TARGET_DEPENDENT,
    SAVE_TARGET_NEW_ASSOC,
    RETRY_TARGET
  }

  /**
   * Several detailed kinds share one event operation: both LOAD_ kinds map to LOAD_TARGET,
   * RETRY_TARGET maps to RECALC_TARGET, and ADD_TARGET plus both SAVE_ kinds map to SAVE_TARGET.
   * Every constant gets an entry, so a lookup with a non-null constant never returns null.
   */
  private static final Map<OperationType, TargetEvent.Operation> mapOperations = new HashMap<OperationType, TargetEvent.Operation>();

  static
  {
    mapOperations.put(OperationType.LOAD_TARGET_STATIC, TargetEvent.Operation.LOAD_TARGET);
    mapOperations.put(OperationType.LOAD_TARGET_DYNAMIC, TargetEvent.Operation.LOAD_TARGET);
    mapOperations.put(OperationType.ADD_TARGET, TargetEvent.Operation.SAVE_TARGET);
    mapOperations.put(OperationType.RECALC_TARGET, TargetEvent.Operation.RECALC_TARGET);
    mapOperations.put(OperationType.RETRY_TARGET, TargetEvent.Operation.RECALC_TARGET);
    mapOperations.put(OperationType.SAVE_TARGET_DEPENDENT, TargetEvent.Operation.SAVE_TARGET);
    mapOperations.put(OperationType.SAVE_TARGET_NEW_ASSOC, TargetEvent.Operation.SAVE_TARGET);
  }

  public interface ComputeCorrKeysResult extends AddTargetResult
  {
    /**
     * Returns keys if correlation keys of instance are computed successfully
     * 
     * @return list of rows which are ordered in the way how they are evaluated; or null if an error occurs
     */
    List<String[]> getCorrelationKeys();

    /**
     * Zero by default; toString leaves it out when it is zero.
     */
    int getSkippedRows();
  }

  /**
   * Adds broken state and the resulting instance on top of the id and error kept by
   * TargetResultImpl.
   */
  private static class AddTargetResultImpl extends TargetResultImpl implements
                                                                  AddTargetResult
  {
    private int            brokenCode;

    private String         brokenReason;

    private TargetInstance instance;

    public AddTargetResultImpl()
    {
      super();
    }

    @Override
    public int getBrokenCode()
    {
      return brokenCode;
    }

    /**
     * The code is passed through TargetBroken.maskExternalCode before it is stored, so
     * getBrokenCode returns the masked value rather than the raw argument.
     */
    public void setBrokenCode(int brokenCode)
    {
      this.brokenCode = TargetBroken.maskExternalCode(brokenCode);
    }

    @Override
    public String getBrokenReason()
    {
      return brokenReason;
    }

    public void setBrokenReason(String brokenReason)
    {
      this.brokenReason = brokenReason;
    }

    @Override
    public TargetInstance getInstance()
    {
      return instance;
    }

    public void setInstance(TargetInstance instance)
    {
      this.instance = instance;
    }

    @Override
    public String toString()
    {
      return "AddTargetResultImpl [instance=" + instance + ", brokenCode=" + brokenCode + ", brokenReason=" + brokenReason
             + ", getError()=" + getError() + ", getID()=" + getID() + "]";
    }

  }

  /**
   * Keeps all AddTargetResult state in a wrapped AddTargetResultImpl and adds only the key rows
   * and the skipped count. Every broken, instance, id and error getter and setter forwards to that
   * wrapped object.
   */
  public static class ComputeCorrKeysResultImpl implements
                                                ComputeCorrKeysResult
  {
    private AddTargetResultImpl addResults;

    private List<String[]>      corrKeys;

    private int                 skippedRows;

    /**
     * The given result is shared, not copied, so setters here write through to it; a null argument
     * makes the first forwarded call throw NullPointerException.
     */
    public ComputeCorrKeysResultImpl(AddTargetResultImpl addResults)
    {
      super();
      this.addResults = addResults;
    }

    /**
     * Starts with a fresh, empty result: no error, broken code 0, no instance.
     */
    public ComputeCorrKeysResultImpl()
    {
      super();
      this.addResults = new AddTargetResultImpl();
    }

    public void setCorrelationKeys(List<String[]> results)
    {
      this.corrKeys = results;
    }

    @Override
    public List<String[]> getCorrelationKeys()
    {
      return corrKeys;
    }

    @Override
    public int getSkippedRows()
    {
      return skippedRows;
    }

    public void setSkippedRows(int skippedRows)
    {
      this.skippedRows = skippedRows;
    }

    @Override
    public int getBrokenCode()
    {
      return addResults.getBrokenCode();
    }

    @Override
    public String getBrokenReason()
    {
      return addResults.getBrokenReason();
    }

    @Override
    public TargetInstance getInstance()
    {
      return addResults.getInstance();
    }

    @Override
    public TargetID getID()
    {
      return addResults.getID();
    }

    @Override
    public Exception getError()
    {
      return addResults.getError();
    }

    /**
     * Goes through the wrapped setter, so the same masking applies.
     */
    public void setBrokenCode(int brokenCode)
    {
      addResults.setBrokenCode(brokenCode);
    }

    public void setBrokenReason(String brokenReason)
    {
      addResults.setBrokenReason(brokenReason);
    }

    public void setInstance(TargetInstance instance)
    {
      addResults.setInstance(instance);
    }

    public void setError(Exception error)
    {
      addResults.setError(error);
    }

    public void setId(TargetID id)
    {
      addResults.setId(id);
    }

    /**
     * Joins only the parts that differ from their defaults, separated by ", ". For example, with
     * no error, broken code 0, null keys and 3 skipped rows the text is "Skipped: 3"; with
     * everything at its default it is the empty string. The instance and id are never printed.
     */
    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      if (getError() != null)
      {
        sb.append("Error: ");
        sb.append(getError().toString());
      }

      if (getBrokenCode() != 0)
      {
        if (sb.length() > 0)
        {
          sb.append(", ");
        }
        sb.append("Broken: ");
        sb.append(getBrokenCode());
      }

      if (getCorrelationKeys() != null)
      {
        if (sb.length() > 0)
        {
          sb.append(", ");
        }
        sb.append("Keys: ");
        sb.append(StringUtils.printListOfArrays(getCorrelationKeys()));
      }

      if (getSkippedRows() != 0)
      {
        if (sb.length() > 0)
        {
          sb.append(", ");
        }
        sb.append("Skipped: ");
        sb.append(getSkippedRows());
      }

      return sb.toString();
    }

  }

  /**
   * One administration view per manager, created along with the instance.
   */
  private final TMAdministration admin = new TMAdministrationImpl();

  /**
   * A non-static inner class, so each call reads the enclosing manager's fields at that moment
   * rather than a copy.
   */
  private class TMAdministrationImpl implements TMAdministration
  {
    @Override
    public void doTargetCleanup()
    {
      targetsCleanupHandler.doCleanup();
    }

    @Override
    public int getNumberOfSessions()
    {
      return sessions.size();
    }

    @Override
    public int getNumberOfSnapshots()
    {
      return snapshots.size();
    }

    @Override
    public boolean isSessionActive(String sessId)
    {
      return sessions.containsKey(sessId);
    }

    @Override
    public int getNumberOfTargetsForCleanup()
    {
      return targetsCleanupHandler.getNumberTargetsToClean();
    }
  }

  /**
   * Static, so it holds no manager reference; it keeps only the session id and resolves the
   * manager through getInstance when the cleanup runs.
   */
  public static class EndSessionCleanupAction implements AbstractTemplateTask.CleanupAction
  {
    private String sessId;

    public EndSessionCleanupAction(String sessId)
    {
      super();
      this.sessId = sessId;
    }

    @Override
    public void doCleanup()
    {
      getInstance().endSession(sessId);
    }

    @Override
    public String toString()
    {
      return "EndSessionCleanupAction [sessId=" + sessId + "]";
    }

    @Override
    public String getName()
    {
      return "End session [" + sessId +"]";
    }
    
    
  }

  public interface TMAdministration
  {
    void doTargetCleanup();

    int getNumberOfSessions();

    int getNumberOfSnapshots();

    boolean isSessionActive(String sessId);

    int getNumberOfTargetsForCleanup();
  }

  public interface DynamicPropHandler
  {
    boolean retryCalcDynamicProps(TargetInstanceImpl instance, TargetBroken broken);

    void cancelRetry(TargetInstanceImpl instance);

    List<JaxbDynamicProperties> getDynPropBindins(TargetInstanceImpl instance);

    boolean shouldLoadFromCache();
  }
}
