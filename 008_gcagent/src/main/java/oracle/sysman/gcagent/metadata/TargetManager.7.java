/*
 * Keeps the agent's registry of target types and target instances, and drives their loading. Type
 * metadata files are first registered as light records, using a plain-text scan for the type name
 * and version. They are parsed into full TargetTypeImpl objects only when loadNewTargetType is
 * called for a record. Target instances are built from saved bindings by loadTargetStaticInfo.
 * loadDynamicTargetMetadata then holds a write lock while it submits one dynamic operation per
 * known target to a DynamicPropertiesComputer built over the association graph. targetMap,
 * targetRetryMap and targetTypeMDRecords are shared state, and the shown code synchronizes on each
 * map before touching it in compound ways.
 */
package oracle.sysman.gcagent.metadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbCredential;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbProperty;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTarget;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbDynamicProperties;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbTargetMetadata;
import oracle.sysman.gcagent.metadata.event.TargetListener;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.impl.TargetTypeImpl;
import oracle.sysman.gcagent.metadata.impl.datacollection.MetricExtensionManager;
import oracle.sysman.gcagent.metadata.targetevent.TargetEventManager;
import oracle.sysman.gcagent.tmmain.event.AgentEvents;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.tmmain.policy.Policy;
import oracle.sysman.gcagent.tmmain.policy.PolicyManager;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.crypt.CryptUtils;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.remote.RemoteCacheException;

public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress
{
  private static Logger logger = LoggingManager.getLogger(TargetManager.class);

  /**
   * Disables all scheduled collections
   */
  public final static ConfigProperty<Boolean> disableCollections = Config.newBooleanProperty(
      "disableCollections", false);

  /**
   * Retry property
   */
  public final static ConfigProperty<Boolean> retryDPOnRemoteOperationFailure = Config.newBooleanProperty(
      "_retryDPOnRemoteOperationFailure", true);

  /**
   * All known targets
   */
  private Map<TargetID, TargetInstanceImpl>  targetMap         = Collections.synchronizedMap(new LinkedHashMap<TargetID, TargetInstanceImpl>());

  /**
   * List of targets whose dynamic properties need to be re-calculated later
   */
  private Map<TargetID, RetryTargetDynProps> targetRetryMap    = new HashMap<TargetID, RetryTargetDynProps>();

  /**
   * Fully built types, keyed by type name; loadNewTargetType refuses a second type whose name is
   * already present.
   */
  private Map<String, TargetTypeImpl>        targetTypes        = new HashMap<String, TargetTypeImpl>();

  /**
   * Records from registerTargetTypeFile, keyed by record name. A later record with the same name
   * replaces the earlier one, and every put is done while holding the map's monitor.
   */
  private Map<String, TargetTypeMDRecord>    targetTypeMDRecords= new HashMap<String, TargetTypeMDRecord>();

  /**
   * Once set, submitDynamicTargetTasks throws and loadTargetDynamicInfo returns DPStatus.FALSE
   * without computing anything.
   */
  private boolean                            shutdown;

  /**
   * Host part of the oracle_emd target name, captured by loadTargetStaticInfo for non-test
   * targets.
   */
  private String                             agentHostName;

  /**
   * Handler receiving the association information of loaded targets
   */
  private TargetAssociationHandler           associationHandler = new TargetAssociationHandler();

  /**
   * Set at the start of loadDynamicTargetMetadata and reset to null in its finally block, whether
   * or not a timeout occurred.
   */
  private TargetOperationTracker             curTargetOperation;
  

  /**
   * loadTargetStaticInfo tolerates a missing target type only for the two LOAD_ kinds.
   * loadTargetDynamicInfo treats every kind except RETRY_TARGET as a first try.
   */
  public static enum OperationType {
    LOAD_TARGET_STATIC,
    LOAD_TARGET_DYNAMIC,
    ADD_TARGET,
    RECALC_TARGET,
    SAVE_TARGET_DEPENDENT,
    SAVE_TARGET_NEW_ASSOC,
    RETRY_TARGET
  }
  
  /**
   * Callbacks passed to TargetInstanceImpl.computeDynamic. The anonymous implementation in
   * loadTargetDynamicInfo forwards each call back to this manager's retry and cache logic.
   */
  public interface DynamicPropHandler
  {
  
    /**
     * Schedules a retry of the dynamic properties computation.
     */
    public boolean retryCalcDynamicProps(TargetInstanceImpl target, 
    		TargetBroken maxRetriesExceededCode);

    /**
     * Cancels a scheduled retry for the target.
     */
    public void cancelRetry(TargetInstanceImpl target);
  
    /**
     * Gets a list of DI which should be used in dynamic properties.
     */
    public List<JaxbDynamicProperties> getDynPropBindins(TargetInstanceImpl target);
    
    /**
     * Determine whether dynnamic properties should be loaded from cache, if they are
     * present.
     * 
     * @return false to recalculate all dynamic properties.
     */
    public boolean shouldLoadFromCache();
  }

  /**
   * Checks the agent token of a loaded targets instance.
   *
   * @return null if the instance is accepted, otherwise the reason of rejection
   */
  private String validateTargetsInstance(JaxbTargetsWrapper instance)
  {
    // In read-only mode the token is neither checked nor generated, so every instance is accepted.
    if (isReadOnly())
    {
      return null;
    }
    // A missing token is accepted only when no property or credential property is flagged as
    // encrypted. In that case a fresh token is generated and stored on the instance.
    if (StringUtils.isEmpty(instance.getAGENTTOKEN()))
    {
      boolean encryptionUsed = checkIfEncryptionIsUsed(instance);
      if (encryptionUsed)
      {
        logger.error("Targets.xml was loaded without a token but with encrypted properties. The instance is rejected");
        return "loaded without a token but with encrypted properties";
      }
      String token = generateAgentToken();
      // A null token from failed encryption is still stored, and the instance is still accepted.
      if (token == null)
      {
        logger.warn("Targets.xml was loaded without a token, generation of a new token failed");
      }
      instance.setAGENTTOKEN(token);
      return null;
    }
    try
    {
      // The token is this agent's GUID in encrypted form, so a token made for a different GUID
      // decrypts to a mismatch and the instance is rejected.
      String guid = CryptUtils.decrypt(instance.getAGENTTOKEN());
      if (SystemProperties.getGUID().equals(guid))
      {
        return null;
      }
      logger.error("Targets.xml was loaded with a wrong agent token, instance is rejected");
      return "loaded with a wrong agent token";
    }
    catch (GeneralSecurityException e)
    {
      // A decryption failure rejects the instance instead of accepting it unchecked.
      logger.warn("Can't verify Targets.xml agent token", e);
      return "Can't verify Targets.xml agent token";
    }
  }

  private void removeTargetListenerImpl(TargetListener listener, List<TargetListener> listeners)
  {
    // Removal and its logging run under the list's own monitor. List.remove drops only the first
    // equal entry, so a listener added twice is still present once afterwards.
    synchronized (listeners)
    {
      if (listeners.remove(listener) && logger.isDebugEnabled())
      {
        logger.debug("Removed a target listener " + listener.getName() + " (" + listener + ") from "
                     + System.identityHashCode(listeners));
      }
    }
  }

  /**
   * Walks every target's properties and then every credential's properties. It returns true at the
   * first ENCRYPTED flag that StringUtils.checkTrue accepts; an instance with no targets yields
   * false.
   */
  private boolean checkIfEncryptionIsUsed(JaxbTargetsWrapper instance)
  {
    for (JaxbTarget target : instance.values())
    {
      if (target.isSetProperty())
      {
        for (JaxbProperty prop : target.getProperty())
        {
          if (StringUtils.checkTrue(prop.getENCRYPTED()))
          {
            return true;
          }
        }
      }
      if (target.isSetCredential())
      {
        for (JaxbCredential credential : target.getCredential())
        {
          for (JaxbProperty prop : credential.getProperty())
          {
            if (StringUtils.checkTrue(prop.getENCRYPTED()))
            {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Encrypts this agent's GUID. Returns null instead of throwing when encryption fails, and
   * refuses outright in read-only mode; validateTargetsInstance reaches it only after its own
   * read-only check.
   */
  private String generateAgentToken()
  {
    if (isReadOnly())
    {
      throw new IllegalStateException("Can't generate token in read-only mode");
    }
    try
    {
      return CryptUtils.encrypt(SystemProperties.getGUID());
    }
    catch (GeneralSecurityException e)
    {
      logger.error("Failed to generate agent token", e);
      return null;
    }
  }

  /**
   * Reads a type metadata file as plain text rather than parsing XML, pulling out the TYPE and
   * META_VER attribute values. Either field stays null when it is not found or when the file
   * cannot be read.
   */
  private static class TargetTypeProcessRecord
  {
    private static final String TYPE_DECL = "<TargetMetadata";
    private static final String META_VER = "META_VER";
    private static final String TYPE = "TYPE";
    
    private String metaVer;         // Meta data version - value attribute for META_VER element.
    private String typeName;        // Target type name - value attribute for TYPE element.
    
    TargetTypeProcessRecord(File mdFile)
    {
      metaVer = null;
      typeName = null;
      BufferedReader in = null;
      // Reversed counter of variables looked for in given file (metaVer, typeName)
      int cnt = 2;
      boolean typeDeclFound = false;
      
      try
        {
          if (logger.isTraceEnabled())
            {
              logger.trace("Process TargetType XML file: [" + mdFile.getAbsolutePath()
                                + "]");
              logger.trace("TargetType XML file exist: " + mdFile.exists()
                                + " and is readable: " + mdFile.canRead());
            }
          in = new BufferedReader(new FileReader(mdFile));
          String line = in.readLine();
          while (line != null)
            {
              // Lines before the first one containing <TargetMetadata are skipped, so TYPE or
              // META_VER text appearing earlier in the file is ignored.
              if (!typeDeclFound)
                {
                  if (line.indexOf(TYPE_DECL) < 0)
                    {
                      line = in.readLine();
                      continue;
                    }
                  else
                    typeDeclFound = true;
                }
              // Extraction assumes the form KEY="value". After the key and whitespace, the first
              // character is dropped; after trimming, the next one is dropped too, and the text up
              // to the next quote is taken. Example: TYPE="host" META_VER="1.0"> yields typeName
              // host, and the same steps on the META_VER remainder ="1.0"> yield 1.0.
              int index = line.indexOf(TYPE);
              if (index >= 0)
                {
                  // cnt counts lines that mention a key, not values actually extracted, so the
                  // scan can stop with a field still null.
                  --cnt;
                  String type = line.substring(index + TYPE.length());
                  type = type.trim();
                  if (type.length() > 0)
                    {
                      type = type.substring(1).trim();
                      if (type.length() > 0)
                        {
                          type = type.substring(1);
                          index = type.indexOf("\"");
                          if (index >= 0)
                            typeName = type.substring(0, index);
                        }
                    }
                }
              index = line.indexOf(META_VER);
              if (index >= 0)
                {
                  --cnt;
                  String versionStart = line.substring(index + META_VER.length());
                  versionStart = versionStart.trim();
                  if (versionStart.length() > 0)
                    {
                      versionStart = versionStart.substring(1).trim();
                      if (versionStart.length() > 0)
                        {
                          versionStart = versionStart.substring(1);
                          index = versionStart.indexOf("\"");
                          if (index >= 0)
                            metaVer = versionStart.substring(0, index);
                        }
                    }
                }
              // Returning from inside the try still runs the finally block, so the reader is
              // closed on this early exit too.
              if (cnt == 0)
                {
                  // Already have all information we needed.
                  return;
                }
              line = in.readLine();
            }
        }
      catch (IOException e)
        {
          // An unreadable file is only logged. The record keeps whatever it found, and
          // registerTargetTypeFile then falls back to a full parse.
          logger.warn("Exception processing targetmetadata file: "
              + mdFile.getAbsolutePath(), e);
        }
      finally
        {
          // Errors from close are ignored, since the values are already read.
          if (in != null)
            {
              try
                {
                  in.close();
                }
              catch (IOException e)
                {
                }
            }
        }
    }
    
    public String getMetaVer()
    {
      return metaVer;
    }
    
    public String getTypeName()
    {
      return typeName;
    }
    
    public boolean isMetaVerSet()
    {
      return metaVer != null;
    }
    
    public boolean isTypeNameSet()
    {
      return typeName != null;
    }
  }

  
  /**
   * Fast path: when the file name minus .xml equals the scanned TYPE and a META_VER was found, the
   * record is built from the text scan alone. Example: host.xml containing TYPE="host"
   * META_VER="1.0" registers type host, version 1.0, with display name host, with no full parse.
   */
  protected void registerTargetTypeFile(File mdFile, String pluginId)
  {
    // A null file registers nothing.
    if (mdFile == null) return;
    String name = mdFile.getName();
    // A name no longer than ".xml" has no base name, so it goes straight to the full parse.
    if (name.length() > ".xml".length())
    {
      name = name.substring(0, name.length() - ".xml".length());
      TargetTypeProcessRecord ttpr = new TargetTypeProcessRecord(mdFile);
      if (ttpr.isTypeNameSet() && ttpr.isMetaVerSet() && ttpr.getTypeName().equals(name))
      {
        TargetTypeMDRecord mdRec = createTargetTypeMDRecord(name, mdFile, pluginId, 
                                                            ttpr.getMetaVer(), name);
        if (logger.isDebugEnabled())
        {
          logger.debug("Registering target type: " + mdRec);
        }
        return;
      }
    }
    // Fallback when the scan missed a value or the TYPE differs from the file name: the whole file
    // is parsed and registered under its parsed TYPE and display name. A null parse result
    // registers nothing.
    JaxbTargetMetadata type = parseTargetTypeMDFile(mdFile, pluginId);
    if (type == null) return;
    TargetTypeMDRecord mdRec = createTargetTypeMDRecord(type, mdFile, pluginId);
    if (logger.isDebugEnabled())
    {
      logger.debug("Registering target type: " + mdRec);
    }

  }

  /**
   * Used by the fast path, where the caller passes the type name as the display name;
   * loadNewTargetType later replaces it with the one from the binding.
   */
  private TargetTypeMDRecord createTargetTypeMDRecord(String typeName, File mdFile,
                                                      String pluginId, String version,
                                                      String displayName)
  {
    TargetTypeMDRecord mdRec = new TargetTypeMDRecord(mdFile, pluginId, typeName, 
                                                       version, displayName);
    synchronized (targetTypeMDRecords) 
    {
      targetTypeMDRecords.put(mdRec.getName(), mdRec);
    }
    return mdRec;
  }
  
  /**
   * Used after a full parse, so the display name is taken from the binding.
   */
  private TargetTypeMDRecord createTargetTypeMDRecord(JaxbTargetMetadata type,
                                                      File mdFile, String pluginId)
  {
    String displayName = TargetTypeImpl.getDisplayNameFromBinding(type);
    TargetTypeMDRecord mdRec = new TargetTypeMDRecord(mdFile, pluginId, type.getTYPE(), 
                                                      type.getMETAVER(), displayName);
    synchronized (targetTypeMDRecords) 
    {
      targetTypeMDRecords.put(mdRec.getName(), mdRec);
    }
    return mdRec;
  }

  /**
   * Turns a registered record into a TargetTypeImpl at most once. It returns null for a null
   * binding, for a record already loaded, or for a type name already in targetTypes.
   */
  protected TargetTypeImpl loadNewTargetType(JaxbTargetMetadata type, TargetTypeMDRecord mdRec)
  {
    if (type == null) return null;
    if (mdRec.isLoaded()) return null;
    // The record is marked loaded before construction is attempted, so a type that fails to build
    // is never tried again through this record.
    mdRec.setLoaded(true);
    mdRec.setDisplayName(TargetTypeImpl.getDisplayNameFromBinding(type));

    TargetTypeImpl targetType = null;
    try
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Loading new target type: " + type.getTYPE() 
                     + " for plugin: " + mdRec.getPluginId());
      }
      // When a type of the same name is already loaded, the existing one is kept and this binding
      // is dropped with an error log.
      targetType = targetTypes.get(type.getTYPE());
      if (targetType != null)
      {
        logger.error("Duplicate type: [" + targetType.getName() + "] for plugin: "
                          + mdRec.getPluginId());
        return null;
      }
      targetType = new TargetTypeImpl(type, mdRec.getPluginId());
      targetTypes.put(targetType.getName(), targetType);
    }
    catch (Exception e)
    {
      // A failure in the constructor leaves targetType null, so null is returned after the error
      // is stored on the record.
      logger.error("Error loading target type: [" + type.getTYPE() 
                        + "] for plugin: " + mdRec.getPluginId(), e);
      mdRec.setLoadError(e);
      try
      {
        // Publishing the invalid-type event is best-effort; its own failure is only logged at info
        // level, so it cannot hide the original error.
        AgentEvents.EventPayloadInvalidTargetType event = 
            new AgentEvents.EventPayloadInvalidTargetType(type.getTYPE(), e);
        AgentEvents.getInstance().addEvent(event);
      }
      catch (Exception e1)
      {
        logger.info("Can't publish invalid target type event for " + type.getTYPE(), e1);
      }
      // Ignore this wrong type
    }
    return targetType;
  }

  /**
   * Builds the in-memory instance for one saved target binding. A missing target type throws
   * MetadataExecutionException, except for LOAD_TARGET_STATIC and LOAD_TARGET_DYNAMIC, where the
   * instance is created with a null type.
   */
  private TargetInstanceImpl loadTargetStaticInfo(SavedTargetOperation targetOp) throws MetaDataProcessingException
  {
    
    JaxbTarget curTarget = targetOp.getBinding();
    if (logger.isDebugEnabled()) {
      logger.debug("Loading target: [" + curTarget.getTYPE() + "." + curTarget.getNAME()
                   + "]");
    }
    TargetTypeImpl type = getOrLoadType(curTarget.getTYPE());
    if (type == null &&
          targetOp.getType() != OperationType.LOAD_TARGET_DYNAMIC &&
            targetOp.getType() != OperationType.LOAD_TARGET_STATIC)
    {
      throw new MetadataExecutionException("No such metadata for target type " 
                         + "[" + curTarget.getTYPE() + "] for target [" 
                         + targetOp.getID()  + "]");
    }
    TargetInstanceImpl targetImpl = new TargetInstanceImpl(type, curTarget, 
                                 !targetOp.isModified(), targetOp.getTestID());
    // Registers the target's metadata with associationHandler, whose association graph is later
    // handed to DynamicPropertiesComputer.
    targetImpl.loadMetadata(associationHandler);

    // Remember the agent host name
    if (type != null && type.getName().equals("oracle_emd") && !targetOp.isTestTarget())
    {
      String[] tokens = curTarget.getNAME().split(":");
      if (tokens != null && tokens.length == 2)
      {
        agentHostName = tokens[0];
        if (logger.isDebugEnabled())
        {
          logger.debug("Agent host name: [" + agentHostName + "]");
        }
      }
      else
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Badly formatted agent target name: [" + curTarget.getNAME() + "]");
        }
      }
    }
    return targetImpl;
  }
  
  /**
   * Holds the targets write lock across building and submitting one LoadTargetDynamicOperation per
   * target, with testTargets false. A timeout is logged, not thrown; the finally block clears
   * curTargetOperation and releases the lock on every path after the lock is taken.
   */
  protected void loadDynamicTargetMetadata()
  {
    lockTargetsForWrite();
    try {
      createNewTopLevelOperation(new TargetOperationTracker(1, "Load Targets Dynamic","LTRD"));
      List<TargetOperation> operations = new ArrayList<TargetOperation>();
      for (TargetInstanceImpl target : targetMap.values())
      {
        operations.add(new LoadTargetDynamicOperation(target));
        TargetEventManager.getInstance().addEvent(target, 
                                                  TargetEventManager.LEVEL.INFO, 
                                                  "TE6");
      }
      logger.info("Start computing agent targets dynamic properties");
      submitDynamicTargetTasks(operations, false);
    } catch (TimeoutException e) {
      logger.error("Timeout error while computing agent targets dynamic properties", e);
    } finally {
      curTargetOperation = null;
      unlockTargets();
      logger.info("Finsihed computing agent targets dynamic properties");
    }
  }
  
  private void markOperationsComplete(TargetOperation[] operations)
  {
    for (TargetOperation oper : operations)
    {
      oper.complete();
    }
  }
  
  /**
   * Throws IllegalStateException after shutdown. Otherwise it runs all operations through one
   * DynamicPropertiesComputer over the current association graph, and returns when
   * evaluateDynamicProperties returns or throws TimeoutException.
   */
  private void submitDynamicTargetTasks(List<TargetOperation> operations, boolean testTargets)
      throws TimeoutException
  {
    
    // Do loading
    if (shutdown)
      throw new IllegalStateException("TargetManager was shutdown");

    DynamicPropertiesComputer computer = new DynamicPropertiesComputer(
        associationHandler.getAssociationGraph(), operations, testTargets);
    computer.evaluateDynamicProperties();
  }


  /**
   * Computes the dynamic properties of the operation's target.
   * 
   * @param operation
   * @return the dynamic properties status
   * @throws TimeoutException
   */
  private TargetInstanceImpl.DPStatus loadTargetDynamicInfo(final TargetOperation operation) throws TimeoutException
  {
    // A shut-down manager computes nothing and reports FALSE.
    if (shutdown) return TargetInstanceImpl.DPStatus.FALSE;
    final TargetInstanceImpl target = operation.getNewTarget();
    /*
     * Do not load dynamic information for disabled targets
     */
    if (target.isDisabled())
    {
      logger.info("Skipping loading dynamic properties for disabled target: " + target);
      TargetEventManager.getInstance().addEvent(target, TargetEventManager.LEVEL.INFO, "TE44");
      return TargetInstanceImpl.DPStatus.FALSE;
    }

    /*
     * Do not load dynamic information for blacked out targets,
     * only load their metric extensions.
     */
    if (BlackoutManager.getInstance().isCurrentlyBlackedOut(target.getID()))
    {
      logger.info("Skipping loading dynamic properties for blacked out target: " + target);
      TargetEventManager.getInstance().addEvent(target, TargetEventManager.LEVEL.INFO, "TE43");
      // A blacked-out target still gets its metric extensions loaded; only the dynamic property
      // computation is skipped.
      MetricExtensionManager.getInstance().loadExtensionsForInstance(target.getType().getTypeDataItems(), target);
      return TargetInstanceImpl.DPStatus.FALSE;
    }
   
    logger.info("Loading target: [" + target + "] dynamic info");
    // Any operation type other than RETRY_TARGET counts as a first try. A first try cancels any
    // pending retry and then creates a new retry record. A retry reuses the stored record and
    // creates one only when none is stored.
    boolean firstTry = operation.getType() != OperationType.RETRY_TARGET;
    // if it is first try - cancel old retry for this target.
    synchronized(targetRetryMap)
    {
      RetryTargetDynProps retry = null;
      if (firstTry)
      {
        cancelTargetRetry(target.getID());
      }
      else
      {
        retry = targetRetryMap.get(target.getID());
      }
      if (retry == null && !shutdown) {
        retry = new RetryTargetDynProps(target, operation.isExternalRecalc());
        targetRetryMap.put(target.getID(), retry); 
        if (logger.isDebugEnabled())
        {
          logger.debug("Retry class created for " + target);
        }
      }
    }
    // Shutdown may have been set while the retry lock was held. In that case the target's retry
    // entry is removed and nothing is computed.
    if (shutdown) {
      targetRetryMap.remove(target.getID());
      return TargetInstanceImpl.DPStatus.FALSE;
    }
    try {
      Throwable error = null;
      try {
        // The remote step is given up to three minutes. A RemoteCacheException or IOException
        // marks the target BROKEN_REMOTE_CACHE_FAILED with the error message, logs it, and raises
        // an ERROR event with code TE56.
        RemotePluginManager.getInstance().processIfRemote(target, 3, TimeUnit.MINUTES);
      } catch (RemoteCacheException e) {
        error = e;
      } catch (IOException e) {
        error = e;
      }
      if (error != null)
      {
        target.setBroken(TargetBroken.BROKEN_REMOTE_CACHE_FAILED, error.getMessage());
        logger.warn("Remote cache error loading target dynamic part (" + target + "): " + error.getMessage());
        if (logger.isDebugEnabled())
        {
          logger.debug("Remote cache error Loading target dynamic part (" + target + "): ", error);
        }
        TargetEventManager.getInstance().addEvent(target, 
            TargetEventManager.LEVEL.ERROR, "TE56", error.getMessage());
        // Whether a retry is scheduled or cancelled, this attempt ends with DPStatus.FALSE.
        if (retryDPOnRemoteOperationFailure.get().booleanValue())
        {
          retryTargetDynamicOnFailure(target, TargetBroken.BROKEN_REMOTE_CACHE_FAILED_FINAL);
        }
        else
        {
          cancelTargetRetry(target.getID());
        }
        return TargetInstanceImpl.DPStatus.FALSE;
      }
      // The handler sends retry scheduling, cancellation and binding lookup back to this manager.
      // The choice of loading from cache is made per operation by shouldLoadDPFromCache.
      TargetInstanceImpl.DPStatus status = target.computeDynamic(
        new DynamicPropHandler()
        {
          @Override
          public boolean retryCalcDynamicProps(TargetInstanceImpl target,
                                               TargetBroken maxRetriesExceededCode)
          {
            return TargetManager.this.retryTargetDynamicOnFailure(target, maxRetriesExceededCode);
          }

          @Override
          public void cancelRetry(TargetInstanceImpl target)
          {
            TargetManager.this.cancelTargetRetry(target.getID());
          }

          @Override
          public List<JaxbDynamicProperties> getDynPropBindins(TargetInstanceImpl target)
          {
            return TargetManager.this.getDynPropsForRetryHandler(target);
          }

          @Override
          public boolean shouldLoadFromCache()
          {
            return TargetManager.this.shouldLoadDPFromCache(operation);
          }
        },
        operation.getOldTarget(), firstTry, operation.isExternalRecalc(), operation.getWaitOnUploadTimeout());
      // The no-change flag survives only on a first try. Example: if computeDynamic reports no
      // change for a RETRY_TARGET operation, firstTry is false and noChange becomes false.
      status.setNoChange(status.isNoChange() && firstTry);
      return status;
    }
    catch (TargetInstanceImpl.UploadTimeoutException e) {
      // An upload timeout is reported straight to the SavedTargetOperation's result, when it has
      // one. The method then falls through to return FALSE and leaves the retry record in place.
      if (operation instanceof SavedTargetOperation) {
        // Immediately reply to the calling context
        SavedTargetOperation saveOp = (SavedTargetOperation)operation;
        if (saveOp.getResult() != null)
          saveOp.getResult().setError(e);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Upload timed out", e);
      }
    } catch (Throwable e) {
      // For any other failure, an existing broken code is kept; otherwise the target is marked
      // BROKEN_DYNAMIC_PROP_ERROR. The retry is cancelled, Errors are rethrown after that cleanup,
      // and other throwables end in FALSE.
      if (!target.isBroken())
        target.setBroken(TargetBroken.BROKEN_DYNAMIC_PROP_ERROR, e.getMessage());
      if (logger.isDebugEnabled())
      {
        logger.debug("Error Loading target dynamic part (" + target + "): ", e);
      }
      cancelTargetRetry(target.getID());
      if (e instanceof Error) {
        throw (Error)e;
      }
    }
    return TargetInstanceImpl.DPStatus.FALSE;
  }

  public boolean collectionsDisabled()
  {
    return disableCollections.get().booleanValue();
  }

  /**
   * Starts nothing when collections are disabled by configuration or when the current policy does
   * not enable SCHEDULED_COLLECTION. Otherwise it starts each target in insertion order while
   * holding targetMap's monitor, so the map cannot change mid-loop. An exception from
   * startTargetCollection ends the loop, and later targets are left unstarted.
   */
  protected void startTargetsCollections() throws MetaDataProcessingException
  {
    if (disableCollections.get().booleanValue())
    {
      return;
    }
    if (!PolicyManager.getInstance().getPolicy().isActivityEnabled(
        Policy.ACTIVITY.SCHEDULED_COLLECTION))
    {
      return;
    }

    synchronized (targetMap)
    {
      for (TargetInstanceImpl target : targetMap.values())
      {
        startTargetCollection(target);
      }
    }
  }

  /**
   * Stops every target under the map's monitor. Unlike startTargetsCollections, it has no
   * configuration or policy check, so it runs even when collections were never started.
   */
  protected void stopTargetsCollections()
  {
    synchronized (targetMap)
    {
      for (TargetInstanceImpl target : targetMap.values())
      {
        stopTargetCollection(target);
      }
    }
  }

}
