/*
 * Collects metric rows by reflectively calling getter methods on a bean whose class name arrives
 * in the request. getMetric first builds one merged property set from the target's dynamic
 * properties, credentials, context environment, injected objects, remote-host values and request.
 * It then finds or creates a bean instance, cached per class, collection timestamp and
 * collection/target pair, and either calls a metric-named accessor and turns the returned objects
 * into rows, or calls column getters on the bean itself and writes their results back into the
 * target's dynamic properties. The static caches exist only between InitializeFetchlet and
 * CloseFetchlet. The target lifecycle hooks create and remove per-target state directories under
 * the directory recorded by the latest getMetric call.
 */
package oracle.sysman.gcagent.addon.fetchlet.bean;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import oracle.sysman.common.FileUtils;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.CacheableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.ExecuteFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.FetchletExecutor;
import oracle.sysman.emSDK.agent.fetchlet.TargetLifecycle;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.MissingParameterException;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.TargetProperties;
import oracle.sysman.gcagent.metadata.TargetProperty;

/**
 * A fetchlet which instantiates Java Bean instances, and invokes data
 * collection methods on the bean to generate metrics.
 */
public class BeanFetchlet extends FetchletExecutor implements Fetchlet,CacheableFetchlet,TargetLifecycle {

  /**
   * Property prefix for used when merging dynamic props into call properties
   */
  public static final String BEAN_DYNAMIC_PROPERTY_PREFIX = "bean.dynamic.property.";

  /**
   * Credential properties will be added with the prefix plus the credential set name
   */
  public static final String BEAN_CREDENTIAL_PREFIX = "bean.cred.";

  /**
   * Fetchlet context properties will be added with the prefix prepended and key appended
   */
  public static final String BEAN_FETCHLET_CONTEXT_PREFIX = "bean.fetchlet.context.";

  /**
   * Logger
   */
  private static final Logger s_log = LoggerFactory.getLogger(BeanFetchlet.class);

  /**
   * Cache of accessor methods generated from xml names
   */
  private static Map<String,String> accessorNameCache = java.util.Collections.synchronizedMap(new HashMap<String,String>());

  /**
   * Cache of instantiated bean instances
   * The key is the bean classname.
   * The value is a map keyed by the timestamp for the collection run.
   * For each ts, we note the instance seperately per collection and target
   */
  private static Map<String,WeakHashMap<String,Map<String,Object>>> instanceCache = null;

  /**
   * Cache of the dynamic properties per target.
   * These are appended to the call properties and updated with the values returned by the bean
   */
  private static Map<TargetID,Properties> dynamicPropertiesCache = null;
  
  /**
   * Target type name that selects which targets get a state directory; compared in isIlomTarget.
   */
  private static final String SERVER_ILOM_TGT_TYPE = "oracle_si_server_ilom";
 
  /**
   * Targets whose names end with this suffix are excluded from state directory handling.
   */
  private static final String TEMP_TGT_SUFFIX = "__T__";

  /**
   * Static and overwritten on every getMetric call, so the lifecycle hooks resolve directories
   * against whatever value the most recent collection left here.
   */
  private static String fetchletStateDir;
 
  /**
   * Set under the instance lock just before mergeProperties and read by it for remote-host keys; null
   * when TargetManager has no instance for the target.
   */
  private TargetInstance targetInstance;
  
  /**
   * Combined with the two names below into keys such as session.remote.host.sshdHost and
   * session.remote.host.sshdPort.
   */
  private static final String REMOTE_HOST_PREFIX = "session.remote.host.";
  private static final String SSHKEYS_CRED_SSHDPORT = "sshdPort";
  private static final String SSHKEYS_CREDS_SSHDHOST = "sshdHost";
  

  /**
   * Called per metric to execute the metric gathering. Bean Fetchlet reflectively invokes the 
   * data collection method on the bean.
   *
   * @param request Request properties for this execution
   * @param columnDescList Column descriptions
   * @param factory The factory to construct return objects
   * @param fetchletContext details of the context for this collection
   * @param targetID The target we're collecting for
   * @param credsMap Map containing credentials the DcService has read for the current collection
   * @param executeFetchlet Fetchlet for this particular execute fetchlet operation.
   *
   * @return A collection result containing the result of this metric gather
   * @throws FetchletException Fetchlet Exception
   */
  public CollectionResult getMetric(Properties request, ArrayList<ColumnDesc> columnDescList,
                                    CollectionFactory factory, FetchletContext fetchletContext,
                                    TargetID targetID, Map<String,Credential> credsMap,
                                    ExecuteFetchlet executeFetchlet)
         throws FetchletException
  {
    if (s_log.isDebugEnabled())
      s_log.debug("getMetric in BeanFetchlet");
    
    fetchletStateDir = fetchletContext.getEnvironment().getProperty("FETCHLET_STATE_DIR");
    // Looked up before mergeProperties is called, because the remote-host injection there reads
    // the field assigned from it.
    TargetInstance targetInstance = TargetManager.getInstance().getTarget(targetID);

    // Extract the class name for the bean
    String className = request.getProperty("bean.classname");
    if (className == null)
      throw new MissingParameterException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION, "missing class");

    // Get a handle to the dynamic properties for this target
   
    Properties dynamicProps;
    
    // Get-or-create of the per-target Properties runs under the class lock, so two threads
    // collecting for one target end up sharing one object; the cache must already exist from
    // InitializeFetchlet.
    synchronized(getClass()) {
      dynamicProps = dynamicPropertiesCache.get(targetID);
      if (dynamicProps == null) {
        dynamicProps = new Properties();
        dynamicPropertiesCache.put(targetID, dynamicProps);
      }
    }

    /*
     * The dynamicProps that are cached locally for this target needs to be synchronized with the list of dynamic props in TargetManager.
     */
    if (targetInstance != null) {
      // Target-manager values overwrite earlier cached ones of the same name; a property named
      // port lands under bean.dynamic.property.port. Properties is a Hashtable, so each put is
      // synchronized on its own.
      for (TargetProperty prop : targetInstance.getProperties().getDynamicProperties()) {
        dynamicProps.put(BEAN_DYNAMIC_PROPERTY_PREFIX + prop.getName(), prop.getValue());
      }
    }

    // Get base properties, including dynamic properties
    Properties mergedProperties;
    synchronized (this) {
      this.targetInstance = targetInstance;
      mergedProperties = mergeProperties(request, fetchletContext, credsMap, dynamicProps, executeFetchlet);
    }


    // Get collection name and time stamp
    String collectionName = fetchletContext.getEnvironment().getProperty("COLLECTION_NAME");
    // The timestamp identifies one collection run and keys the second level of the instance cache.
    String collectionTs = fetchletContext.getEnvironment().getProperty("COLLECTION_TS");

    // The first cache level is keyed by class name alone, so every collection using the same bean
    // class shares one timestamp map.
    String instanceCacheKey = className;

    if (s_log.isDebugEnabled())
      s_log.debug("getMetric collection=" + collectionName + ", collectionTs = " + collectionTs);

    // Always cache and present bean

    try
    {
      Object instance = null;

      ClassLoader beanClassLoader = Thread.currentThread().getContextClassLoader();

      // Lookup and construction both run under the class lock so only one instance is created per
      // key; bean constructors therefore run while every other getMetric call waits here.
      synchronized (getClass()) {

        // Fetch tsToCollMap for current fetchlet
        WeakHashMap<String,Map<String,Object>> tsToCollMap = instanceCache.get(instanceCacheKey);
        if (tsToCollMap == null) {
          tsToCollMap = new WeakHashMap<String,Map<String,Object>>();
          instanceCache.put(instanceCacheKey, tsToCollMap);
        }
        else
        {
          if (s_log.isDebugEnabled())
            s_log.debug("getMetric tsToCollMap size=" + tsToCollMap.size());
        }

        // Fetch collToInstanceMap for the current collection/timestamp
        Map<String,Object> collNameToInstanceMap = tsToCollMap.get(collectionTs);
        // A new timestamp gets a fresh inner map, so each run builds new instances. The outer map
        // holds timestamp keys weakly, so an entry can vanish once nothing else references that
        // key string.
        if (collNameToInstanceMap == null) {
          collNameToInstanceMap = new HashMap<String,Object>();
          tsToCollMap.put(collectionTs, collNameToInstanceMap);
        }

        // Fetch the instance for the current collection
        instance = collNameToInstanceMap.get(collectionName + '#' + targetID.toString());
        // Key is collectionName, then '#', then targetID.toString(); collection cpu for a target
        // whose string form is X gives cpu#X.
        if (instance == null) {

          // No instance - Create clazz
          Class clazz = null;
          // Loaded through the thread's context class loader and initialized, so static
          // initializers of the bean run here.
          clazz = Class.forName(className, true, beanClassLoader);

          if (s_log.isDebugEnabled())
            s_log.debug("Creating new bean instance of type: " + className + " for collection: " + collectionName + " ts:" + collectionTs);

          // Bean constructor args are (collectionName, timestamp)
          Constructor cons = clazz.getConstructor(String.class, String.class);

          // The bean needs a public (String, String) constructor, or NoSuchMethodException is
          // wrapped below as INTERNAL_EXCEPTION. A null timestamp reaches the constructor as the
          // string null.
          instance = cons.newInstance(collectionName, new String("" + collectionTs));

          // For derived data, we need to keep values across collection, store in cache
          collNameToInstanceMap.put(collectionName + '#' + targetID.toString(), instance);
        }
      }

      Object retVal = null;
      Class clazz = instance.getClass();

      // A non-empty METRIC_NAME selects accessor mode; a missing or empty one selects bean-getter
      // mode.
      String metricName = fetchletContext.getEnvironment().getProperty("METRIC_NAME");
      CollectionResult response = factory.newTableCollectionResult();

      if ((metricName != null) && (metricName.length() > 0)) {
        // Invoke the metric's accessor on the bean and build rows from its result
        String methodName = toAccessorName(metricName);
        // The metric name is mapped to an accessor that takes the merged properties; metric
        // cpu.LOAD calls getCpuLoad(Properties).
        Method method = clazz.getMethod(methodName, new Class[]{Properties.class});

        retVal = method.invoke(instance, new Object[]{mergedProperties});

        // A null return yields a null result, not an empty table.
        if (retVal == null)
          return null;

        /**
         * the return value can be a java.util.List or a domain object. If it is java.util.List, that means
         * the object has multiple rows to be returned. If it is a domain object, it is just one row
         */
        if (!List.class.isAssignableFrom(retVal.getClass())) {

          // A single object gives one row. Its columns come from no-argument getters, and dynamic
          // properties are not updated in this mode.
          @SuppressWarnings("unchecked")
          CollectionRow row = populateRow(retVal, columnDescList, factory, null, null);
          response.addCollectionRow(row);
        } else {
          // Each list element becomes one row, in list order; an empty list gives a table with no
          // rows.
          List rowList = (java.util.List)retVal;
          for (Object r : rowList) {

            @SuppressWarnings("unchecked")
            CollectionRow row = populateRow(r, columnDescList, factory, null, null);
            response.addCollectionRow(row);
          }
        }
      } else {
        /**
         * invoke the column getters on the bean itself to get data collected.
         */

        CollectionRow row = populateRow(instance, columnDescList, factory, mergedProperties, dynamicProps);
        // Getters receive the merged properties, and their results go into dynamicProps, the
        // cached per-target object, so the next call's mergeProperties sees them.
        response.addCollectionRow(row);
      }

      // Return what we got
      return response;

    }
    catch (InvocationTargetException e)
    {
      // Reflection wraps whatever the bean throws; a FetchletException from the bean is rethrown
      // unchanged. Being thrown from a catch block, it is not caught again by the Throwable
      // handler below.
      if (e.getTargetException() instanceof FetchletException)
        throw (FetchletException)e.getTargetException();

      // Any other bean exception is wrapped as INTERNAL_EXCEPTION, keeping the cause and its
      // message.
      throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                  e.getTargetException().getMessage(),
                                  e.getTargetException());
    }
    catch (Throwable e)
    {
      // Everything else, including a missing class, constructor or getter and reflective access
      // failures, is wrapped as INTERNAL_EXCEPTION.
      throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                  e.getMessage(), e);
    }
  }

  /**
   * Initialize the caches when the fetchlet is initialized
   */
  public void InitializeFetchlet() {
    if (s_log.isDebugEnabled())
      s_log.debug("InitializeFetchlet called");

    // All three caches are replaced, so reinitializing drops every cached bean instance and
    // dynamic property.
    accessorNameCache = java.util.Collections.synchronizedMap(new HashMap<String,String>());
    instanceCache = new HashMap<String,WeakHashMap<String,Map<String,Object>>>();
    // Keyed weakly by TargetID, so a target's dynamic properties can be collected once no other
    // reference to that TargetID remains.
    dynamicPropertiesCache = new WeakHashMap<TargetID,Properties>();
  }

  /**
   * Cleanup when the fetchlet is closed to free up memory
   */
  public void CloseFetchlet(REASONCODE reasoncode) {
    if (s_log.isDebugEnabled())
      s_log.debug("CloseFetchlet called with reasoncode: " + reasoncode);

    // After this, getMetric and toAccessorName fail on the null maps until InitializeFetchlet runs
    // again.
    accessorNameCache = null;
    instanceCache = null;
    dynamicPropertiesCache = null;
  }

  /**
   * Converts a bean collection xml name into an accessor method name, i.e. 'foo.BAR' -> 'getFooBar'.
   */
  public static String toAccessorName(String xmlName)
  {
    // Results are cached per XML name; two concurrent misses both compute the same string, so the
    // second put is harmless.
    String retval = accessorNameCache.get(xmlName);
    if (retval != null)
      return retval;
    
    StringBuilder out = new StringBuilder();
    out.append("get");

    // Break it in nuggest to inject Caps
    String[] tokens = xmlName.split("[^a-zA-Z0-9]");

    // Iterate tokens
    for (int i = 0; i < tokens.length; i++)
    {
      String tok = tokens[i];
      // A name made only of separators leaves just the get prefix.
      if (tok.isEmpty())
        continue;

      char firstLetter = tok.charAt(0);
      firstLetter = Character.toUpperCase(firstLetter);

      String rhs = tok.substring(1);

      /**
       * if all the letters on the right of the first
       * character are uppercase, then we downcase it,
       * otherwise we leave it as is
       * i.e. blah -> Blah ; BLAH -> Blah
       */
      boolean allUpper = true;

      // Only the characters after the first are checked, and digits do not count as uppercase: BAR
      // becomes Bar, fooBar becomes FooBar, and A1B keeps 1B as it is.
      for (int j = 0; j < rhs.length(); j++)
      {
        if (!Character.isUpperCase(rhs.charAt(j)))
        {
          allUpper = false;
          break;
        }
      }

      if (allUpper)
        rhs = rhs.toLowerCase();
      out.append(firstLetter).append(rhs);
    }

    retval = out.toString();

    accessorNameCache.put(xmlName, retval);
    return retval;
  }

  /**
   * Populate a row for a given collection by invoking getters on the input bean
   * @param obj The bean to call getters on
   * @param columDescList The methods to invoke on the bean
   * @param factory Used to construct return value
   * @param requestEnv Properties passed to the getters, or null for no-argument getters
   * @param dynamicProps Dynamic properties to update with the returned values, or null
   * @return The populated row
   * @throws Exception
   */
  private CollectionRow populateRow(Object obj, ArrayList<ColumnDesc> columDescList, CollectionFactory factory, Properties requestEnv, Properties dynamicProps)
    throws Exception
  {
    // Values are added in columnDescList order, so each row position matches its column
    // description.
    CollectionRow row = factory.newCollectionRow();

    // Set columns
    for (ColumnDesc col : columDescList)
    {
      String column = col.getColumnName();
      String methodName = toAccessorName(column);

      Class[] sig;
      Object[] params;

      // requestEnv picks the getter signature: getX(Properties) in bean mode, no-argument getX()
      // for returned row objects.
      if (requestEnv != null)
      {
        sig = new Class[]{Properties.class};
        params = new Object[]{requestEnv};
      }
      else
      {
        sig = null;
        params = null;
      }

      // A null parameter array is treated as empty by getMethod and invoke, so the no-argument
      // getter is found and called.
      Method m = obj.getClass().getMethod(methodName, sig);
      Object retVal = m.invoke(obj, params);

      // In bean mode each result is stored as a string under the prefixed column name; column load
      // is stored under bean.dynamic.property.load.
      if (dynamicProps != null)
      {
        String key = BEAN_DYNAMIC_PROPERTY_PREFIX + column;
        String value = (retVal == null) ? null : retVal.toString();
        if (value == null)
          dynamicProps.remove(key);
        else
          dynamicProps.put(key, value);
      }

      CollectionValue colVal;

      // Null stays a null column. A Number is converted through its string form into a BigDecimal,
      // so Integer 42 becomes 42 and Double 1.5 becomes 1.5. Anything else becomes its toString
      // text.
      if (retVal == null)
        colVal = null;
      else if (retVal instanceof Number)
        colVal = new CollectionNumericValue(new BigDecimal(retVal.toString()));
      else
        colVal = new CollectionStringValue(retVal.toString());

      row.addCollectionRowColumn(colVal);
    }

    return row;
  }

  /**
   * Merges dynamic, credential, context, remote host and request properties into
   * a single object for use in bean calls so the bean can access context
   * and target specific properties
   * @return The merged properties
   */
  private Properties mergeProperties(Properties request,
                                     FetchletContext fetchletContext,
                                     Map<String,Credential> credsMap,
                                     Properties dynamicProperties,
                                     ExecuteFetchlet executeFetchlet)
  {
    // Later puts overwrite earlier ones, so precedence rises in this order: dynamic, credentials,
    // context, injected objects, remote host, request.
    Properties mergedProperties = new Properties();

    // Add cached dynamic properties for target
    mergedProperties.putAll(dynamicProperties);

    // Merge in credentials
    if (credsMap != null)
    {
      for (Map.Entry<String,Credential> entry : credsMap.entrySet())
      {
        String credSet = entry.getKey();
        Credential cred = entry.getValue();

        if (cred == null)
          continue;

        // Fully qualify the credential name with the credential set and credential type
        String keyPrefix = BEAN_CREDENTIAL_PREFIX +
                           credSet +
                           "." + cred.getCredentialType() +
                           ".";

        // Merge in credential
        Properties credProps = cred.getProperties();

        for (Map.Entry propEntry : credProps.entrySet())
        {
          // Credential keys and values are cast to String; any other type throws
          // ClassCastException, which getMetric wraps.
          String prop = (String)propEntry.getKey();
          String value = (String)propEntry.getValue();
          mergedProperties.put(keyPrefix + prop, value);
        }
      }
    }

    // Merge in fetchlet context properties
    for (Map.Entry entry : fetchletContext.getEnvironment().entrySet())
    {
      String key = (String)entry.getKey();
      String value = (String)entry.getValue();

      // Every environment entry is prefixed, so COLLECTION_NAME is also available as
      // bean.fetchlet.context.COLLECTION_NAME.
      mergedProperties.put(BEAN_FETCHLET_CONTEXT_PREFIX + key, value);
    }

    // Inject fetchlet code
    mergedProperties.put("bean.execute.fetchlet", executeFetchlet);
    // These values are not strings, so getProperty returns null for them; beans must read them
    // with get.
    if (credsMap != null)
      mergedProperties.put("bean.execute.credmap", credsMap);
    mergedProperties.put("bean.execute.context", fetchletContext);

    //Inject the target host with the session.remote.host
    if (null != targetInstance) {
      boolean isRemotelyMonitored = targetInstance.isRemotelyMonitored();
      if(s_log.isDebugEnabled())
        s_log.debug( "TARGET: "+targetInstance.getDisplayName()+
                     " TYPE: "+targetInstance.getType().getDisplayName()+
                     " IS_REMOTELY_MONITORED: "+isRemotelyMonitored );
      // Only remotely monitored targets get the session.remote.host keys.
      if(isRemotelyMonitored) {
        TargetProperties targetProp = targetInstance.getProperties();

        // The host comes from the target's on-host value and the port from its sshdPort target
        // property.
        String remoteHost = targetInstance.getOnHost();
        String remoteHostPort = targetProp.getPropertyValue(SSHKEYS_CRED_SSHDPORT);
        String isRemotelyMonitoredStr = Boolean.toString(isRemotelyMonitored);

        if (remoteHost != null)
          mergedProperties.put(REMOTE_HOST_PREFIX + SSHKEYS_CREDS_SSHDHOST, remoteHost) ;
        if (remoteHostPort != null)
          mergedProperties.put(REMOTE_HOST_PREFIX + SSHKEYS_CRED_SSHDPORT, remoteHostPort) ;
        mergedProperties.put(REMOTE_HOST_PREFIX + "IS_REMOTELY_MONITORED",isRemotelyMonitoredStr );
      }
    }
    
    // Merge in request properties (highest priority)
    mergedProperties.putAll(request);

    return mergedProperties;
  }

  /**
   * Hook for target modification - Unused by fetchlet
   * @param targetID
   */
  public void modifyTargetEvent(TargetID targetID)
  {
  }


  /**
   * Hook for notification a new target has been added, we use this to create a state directory
   * for ILOM targets
   * @param targetID
   */
  public void newTargetEvent(TargetID targetID) {

    // Only targets of the ILOM type whose names are not temporary get a directory.
    if (!isIlomTarget(targetID))
      return;

    String dirName = getStateDirectoryName(targetID);
    if (dirName == null || fetchletStateDir == null) {
      return;
    }
    // Resolved against the static state directory recorded by the most recent getMetric call.
    File targetStateDir = new File(fetchletStateDir, dirName);
    // Create the state directory.
    if ( (!targetStateDir.exists()) && (!targetStateDir.mkdir()) ) {
      s_log.warn("newTargetEvent: FAILED to create directory " +dirName + " in "+fetchletStateDir);
    }
  }
  
  /**
   * Hook for target removal, which deletes the state directory of ILOM targets
   * @param targetID
   */
  public void removeTargetEvent(TargetID targetID) {

    if (!isIlomTarget(targetID))
      return;

    String dirName = getStateDirectoryName(targetID);
    if (dirName == null || fetchletStateDir == null) {
      return;
    }
    File targetStateDir = new File(fetchletStateDir, dirName);
    // DELETE the target state directory.
    if (targetStateDir.exists()) {
      s_log.info("removeTargetEvent: Cleanup of  StateDirectory " + dirName + " in " + fetchletStateDir);
      // The directory itself is then deleted explicitly; a failure is logged, not thrown.
      FileUtils.recursiveDelete(targetStateDir);
      if (!targetStateDir.delete()) {
        s_log.warn("removeTargetEvent: Unable to delete " + targetStateDir.getAbsolutePath());
      }
    }
  }

  /**
   * Hook for target blackout state change - unused by fetchlet
   * @param targetID
   * @param value
   * @param date
   */
  public void blackoutStateChangeEvent(TargetID targetID, boolean value, Date date)
  {
  }
  
  private String getStateDirectoryName(TargetID targetID) {
    String targetName = targetID.getName();
    if (targetName == null) {
      s_log.warn("Target name not found for target :"+targetID.toString());
      return null;
    }
    // Slashes become underscores so the name is one path component; a/b gives a_b.
    return targetName.replaceAll("/", "_");
  }

  public boolean isIlomTarget(TargetID targetID) {
    String tgtType = targetID.getTypeName();
    if (!SERVER_ILOM_TGT_TYPE.equals(tgtType)) {
      return false;
    }
    String tgtName = targetID.getName();
    // Temporary targets are excluded; a name ending in __T__ returns false even when the type
    // matches.
    if (tgtName.endsWith(TEMP_TGT_SUFFIX)) {
      return false;
    }
    return true;
  }
 
}
