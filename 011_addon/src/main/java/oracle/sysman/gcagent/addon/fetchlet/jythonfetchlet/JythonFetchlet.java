package oracle.sysman.gcagent.addon.fetchlet.jythonfetchlet;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.ExecuteFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.FetchletExecutor;
import oracle.sysman.emSDK.agent.fetchlet.InterruptableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.UnknownFetchletException;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.common.FileUtils;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyList;
import org.python.core.PyNone;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.core.PyTuple;
import org.python.util.PythonInterpreter;

/**
 * Fetchlet to run a jython script.
 * For internal use ONLY.
 */
public class JythonFetchlet
    extends FetchletExecutor implements InterruptableFetchlet
{

  private static Logger s_log = LoggerFactory.getLogger(JythonFetchlet.class);
  private static String s_strTimeoutValue = null;
  // Jython property names
  static final String SCRIPT_NAME = "SCRIPT";
  static final String SCRIPTFILE_NAME = "SCRIPTFILE";
  static final String ARGS_NAME = "args";
  static final String USER_SCRIPTS = "diagScriptsDir";

  // OCheck directory
  private static final String DIAG_PY_UTILS = FileUtils.connect(new String[]
                                                                {"sysman", "admin", "scripts",
                                                                "ocheck"});
  // Jython lib zip dir - for standard jython libraries
  private static final String DIAG_STD_LIB = "jythonLib";
  private static final String DIAG_PY_LIB = "PyLib.zip";

  // Abort flag set to indicate we're aborting
  private boolean m_abortFlag = false;
  // aborted set when script signals it has terminated due to an abort
  private boolean m_aborted = false;
  // completed is s script signal that is is completed
  private boolean m_completed = false;
  // executeFetchlet is provided by FetchletManager in order to implement
  // the sql sub-fetchlet from jython. We have to hang on to this reference
  // so that if we're aborted we can abort the SQL Fetchlet (to cause time out)
  private ExecuteFetchlet m_executeFetchlet = null;
  // Jython Interpreter that each thread gets
  private PythonInterpreter m_pythonInterp = null;
  // Initialize jython properties only once
  private static boolean s_propsInited = false;

  // Initialize the Interpretter properties once
  static void initOnce()
  {
    String pyhome = "";

    if (s_propsInited)
    {
      return;
    }

    // Get the agent root
    ConfigProperty<String> emdRoot = Config.newStringProperty("emdRoot", null);
    pyhome = emdRoot.get();

    // This is the directory listing all the libraries
    String pyScriptsDir = new File(pyhome, DIAG_PY_UTILS).getPath();
    String pyLibDir = new File(pyhome, DIAG_STD_LIB).getPath();
    // This is a zip file used for common python definitions
    String pyScriptsLib = new File(pyLibDir, DIAG_PY_LIB).getPath();
    // and this is the path
    String pypath = pyScriptsDir + File.pathSeparator + pyScriptsLib;

    if (s_log.isDebugEnabled())
    {
      s_log.debug("python.home set to:" + pyhome);
      s_log.debug("python.path set to:" + pypath);
    }

    System.setProperty("python.home", pyhome);
    System.setProperty("python.path", pypath);
    // This is set so that Jython doesn't try to create a mirror image of the
    // library directory. This requires write access to the directory - which
    // the Agent Image is usually run without.
    System.setProperty("python.cachedir.skip", "true");

    s_propsInited = true;
  }

  /**
   * * Checks to see if the fetchlet has been aborted.
   * Called during processing in order to make sure that aborts are
   * properly detected when they occur.
   * @exception FetchletException
   */
  public synchronized void exitIfAborted() throws FetchletException
  {
    if (m_abortFlag)
    {
      m_aborted = true;
      notifyAll();
      throw
         new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                               "Timed out while running " + getCallContext());
    }
  }

  public CollectionResult getMetric(Properties request, ArrayList<Fetchlet.ColumnDesc> columnDesc,
                                    CollectionFactory factory, FetchletContext context,
                                    TargetID targetID, Map<String,Credential> credentialMap,
                                    ExecuteFetchlet executeFetchlet)
      throws FetchletException, UnknownFetchletException
  {
    CollectionResult result = factory.newTableCollectionResult();

    String script = request.getProperty(SCRIPT_NAME);
    String scriptFile = request.getProperty(SCRIPTFILE_NAME);
    String targetName = request.getProperty("NAME");
    String targetType = request.getProperty("TYPE");

    String is_ocheck = request.getProperty("IS_OCHECK");
    if (!"TRUE".equals(is_ocheck))
    {
      throw
         new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
                               "The Jython fetchlet can only be used by OCheck.");
    }

    if (s_log.isDebugEnabled())
      {
      s_log.debug("SCRIPT IS" + script);
      s_log.debug("SCRIPTFILE IS " + scriptFile);
    }

    String scriptDet = ""; // detail string containing what we ran
    if (script != null)
    {
      scriptDet = script.trim();
      if (scriptDet.length() > 80)
        scriptDet = scriptDet.substring(0,80) + "...";
      scriptDet = scriptDet.replace('\n',' '); // Convert to a single line!
    }
    else if (scriptFile != null)
    {
      scriptDet = scriptFile;
    }

    // Install the executeFetchlet for use by this thread from within Jython.
    setFetchletExecutor(executeFetchlet);
    m_executeFetchlet = executeFetchlet;

    setCallContext(targetName, targetType, scriptDet);

    try
    {

      initInterpreter();

      PythonInterpreter.initialize(System.getProperties(), null, null);

      // Extract all of our arguments
      Enumeration argProps = request.propertyNames();
      Hashtable pytable = new Hashtable();

      // Compose the list of arguments for the script
      // We use name-value pairs for arguments to be much more flexible
      // in the data we are willing to execute
      if (script == null && scriptFile == null)
      {
        throw
           new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
                                 "Missing both SCRIPTFILE and SCRIPT");
      }
      else if (script == null)
      {
        script = "";
      }
      else if (scriptFile == null)
      {
        scriptFile = "";
      }

      exitIfAborted();

      while (argProps.hasMoreElements())
      {
        String argName = (String)argProps.nextElement();
        String argValue = request.getProperty(argName);
        if (s_log.isDebugEnabled())
        {
          if (argName.equalsIgnoreCase("UserName") ||
              argName.equalsIgnoreCase("password"))
            ;
          else
            s_log.debug("Arg:" + argName + ", Value:" + argValue);
        }
        // Only arguments starting with "arg" get passed into the ARGS
        // variable for the script
        if (argName.startsWith("arg"))
        {
          // Chop off the arg
          argName = argName.substring(3);
          pytable.put( new PyString(argName), new PyString(argValue) );
        }
      }

      exitIfAborted();

      PyDictionary pyargs = new PyDictionary(pytable);

      // The script appends its result rows to resultlists
      PyList resultlists = new PyList();
      m_pythonInterp.set("resultlists", resultlists);

      // These all have to do with Jython runs
      m_pythonInterp.exec("import helper");
      m_pythonInterp.exec("import os");
      m_pythonInterp.exec("import time");

      // Extract the diagScriptsDir, if it is present
      String diagScriptsDir = null;
      if ((diagScriptsDir = request.getProperty(USER_SCRIPTS)) != null)
      {
        diagScriptsDir = new File(diagScriptsDir).getAbsolutePath();
        // add import sys command to get a handle to python system
        m_pythonInterp.exec("import sys");
        //Add user scripts directory to python path
        PySystemState sys = Py.getSystemState();
        sys.path.append(new PyString(diagScriptsDir));
      }

      // This is the dictionary of arguments which will be passed in
      m_pythonInterp.set(ARGS_NAME.toUpperCase(), pyargs);

      exitIfAborted();

      // Execute the script provided or the file provided
      if (!script.equals(""))
      {
        m_pythonInterp.exec(script);
      }
      else
      if (!scriptFile.equals(""))
      {
        m_pythonInterp.execfile(scriptFile);
      }

      // Now retrieve the result lists and add them to our result for
      // this run.
      PyList pyresult = (PyList)m_pythonInterp.get("resultlists");

      exitIfAborted();

      int numRows = pyresult.__len__();

      for (int i=0; i<numRows; i++)
      {
        PyList row = (PyList)pyresult.pop(0);
        int numcols = row.__len__();
        CollectionRow vRow = factory.newCollectionRow();
        for (int j=0; j<numcols; j++)
        {
          String value = String.valueOf( row.pop(0).__tojava__(Object.class) );
          // By default string values are passed back
          CollectionValue mValue = null;
          // BUT if we are told that the column type is NUMERIC we have to attempt
          // to convert the result back to a double - because that is what the
          // server expects!
          if (columnDesc != null &&
              j < columnDesc.size() &&
              columnDesc.get(j).getColumnType() == Fetchlet.ColumnType.NUMERIC)
          {
            try
            {
              double nval = Double.valueOf(value);
              mValue = new CollectionNumericValue(nval);
            }
            catch (NumberFormatException nfe)
            {
              // This warning can cause a lot of noise - but it also means
              // someone has gotten things seriously confused
              s_log.warn(scriptDet +
                         "Found non-numeric value " +
                         value +
                         " for column " +
                         columnDesc.get(j).getColumnName());
            }
          }
          else
          {
            mValue = new CollectionStringValue(value);
          }
          vRow.addCollectionRowColumn(mValue);
        }
        result.addCollectionRow(vRow);
      }
    }
    catch (PyException pye)
    {
      // If the java level wrapper is obtained as is then we don't get
      // anything intelligible if it is a python level exception
      if (pye.value instanceof PyNone &&
          pye.type instanceof PyString)
      {
        String exMsg = (String)((PyString)pye.type).__tojava__(String.class);
        throw
           new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                 "Exception from \"" +
                                 scriptDet +
                                 "\":" +
                                 exMsg);
      }
      throw
         new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                               "Exception from \"" + scriptDet + "\":" + pye.toString());
    }
    finally
    {
      // Signal completion to a waiting interrupt
      checkIfInterrupt();
    }

    return result;

  }

  // This is called when a script run has finished.
  // The Interrupt function will be paused until a script has terminated.
  private synchronized void checkIfInterrupt()
  {
    m_completed = true;
    notifyAll();
  }

  // The agent calls interruptFetchlet when it runs out of time
  // for the script to complete.
  public synchronized boolean interruptFetchlet() throws FetchletException
  {
    s_log.debug("In JythonFetchlet.interrupt");
    m_abortFlag = true;

    // We have to pass the interrupt to any command being executed by the
    // FetchletExecutor - typically this is the SQL Fetchlet.
    m_executeFetchlet.interruptFetchlet();

    // Wait for 5 seconds to allow the script to terminate. If it does
    // it will set the m_aborted true, otherwise it will pass up
    // an exception
    try
    {
      wait(5000);
    }
    catch (InterruptedException ie)
    {
      // We shouldn't ever get interrupted with this wait, but just
      // in case we do we need to ensure that we don't flag a normal
      // exit as an exception
      s_log.debug("JythonFetchlet.interrupt wait interrupted");
    }

    if (!m_aborted && !m_completed)
    {
      s_log.debug("JythonFetchlet.interrupt failed to interrupt");
      throw
         new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                               "Unable to interrupt running script");
    }
    s_log.debug("Done JythonFetchlet.interrupt");
    return true;
  }

  // Per-thread call context: fetchlet executor, target name, target type and script detail
  private static ThreadLocal<HashMap<String, Object>> callContext = new ThreadLocal<HashMap<String, Object>>()
  {
    @Override
    protected synchronized HashMap<String,Object> initialValue()
    {
        return new HashMap<String, Object>();
    }
  };


  private static final String CTXT_FETEXC = "FETCHLET_EXECUTOR";
  private static final String CTXT_TGTNAME = "TARGET_NAME";
  private static final String CTXT_TGTTYPE = "TARGET_TYPE";
  private static final String CTXT_SCRIPT = "SCRIPT";

  private static void setCallContext(String targetName, String targetType, String scriptDet)
  {
    HashMap<String, Object> ctxtMap = callContext.get();
    ctxtMap.put(CTXT_TGTNAME, targetName);
    ctxtMap.put(CTXT_TGTTYPE, targetType);
    ctxtMap.put(CTXT_SCRIPT, scriptDet);
  }

  public static void setFetchletExecutor(ExecuteFetchlet execFet)
  {
      if (execFet == null)
      {
          return;
      }
      HashMap<String, Object> ctxtMap = callContext.get();
      ctxtMap.put(CTXT_FETEXC, execFet);
  }

  public static ExecuteFetchlet getFetchletExecutor()
  {
    HashMap<String, Object> ctxtMap = callContext.get();
    return (ExecuteFetchlet)ctxtMap.get(CTXT_FETEXC);
  }


  private static String getCallContext( )
  {
    HashMap<String, Object> ctxtMap = callContext.get();
    String targetName = (String)ctxtMap.get(CTXT_TGTNAME);
    String targetType = (String)ctxtMap.get(CTXT_TGTTYPE);
    String scriptDet = (String)ctxtMap.get(CTXT_SCRIPT);
    return "["+targetName+","+targetType+","+scriptDet+"]";
  }

  private void initInterpreter()
  {
    // Initializing the interpreter - because we want
    // to push in a value when it is created.
    initOnce();
    PyDictionary table = new PyDictionary();
    PyString name = new PyString(new String("resultlists") );
    PyList value = new PyList();

    table.__setitem__(name, value);

    m_pythonInterp = new PythonInterpreter(table);
  }

  // Support functions for scripts - these log messages together with the
  // caller context.
  public static void traceScriptMessage(String message)
  {
    if (s_log.isDebugEnabled())
    {
      String callerContext = getCallContext();
      s_log.debug(callerContext + "::" + message);

    }
  }

  public static void warnScriptMessage(String message)
  {
    String callerContext = getCallContext();
    s_log.warn(callerContext + "::" + message);
  }

  // For use in a Jython script - this allows a script to request
  // the SQL Fetchlet to be invoked.
  public static PyObject invokeSqlFetchlet(PyDictionary pdict)
  {
    CollectionResult result = null;

    Properties fetProps = new Properties();
    PyList pdit = (PyList)pdict.items();
    int pdsize = pdit.__len__();
    s_log.debug("In invokeSqlFetchlet - size of dictionary is " + pdsize);

    for (int pditer=0; pditer<pdsize; pditer++)
    {
      PyTuple pairi = (PyTuple)pdit.__getitem__(pditer);
      String name = ((PyString)pairi.__getitem__(0)).toString();
      String value = ((PyString)pairi.__getitem__(1)).toString();
      s_log.debug("In invokeSqlFetchlet adding property" + name + " with length " + value.length());
      fetProps.put(name, value);
    }

    try
    {
      result = getFetchletExecutor().executeFetchlet("SQL", fetProps);
    }
    catch (FetchletException fe)
    {
      throw new PyException(Py.Exception, fe.getMessage());
    }

    // Build a python list from the result
    PyList rowList = new PyList();

    Iterator<CollectionRow> rowiter = result.getCollectionRow();
    while (rowiter.hasNext())
    {
      CollectionRow row = rowiter.next();
      Iterator coliter = row.getCollectionValueIterator();
      PyList rowConts = new PyList();

      while (coliter.hasNext())
      {
        CollectionValue mval = (CollectionValue)coliter.next();
        // We can accept either strings or numerics
        String conts = mval.collectionStringValue();
        if (conts == null)
        {
          conts = mval.toString();
          if (conts == null)
          {
            conts = "";
          }
        }
        rowConts.append(new PyString(conts));
      }
      rowList.append(rowConts);
    }


    return rowList;
  }
}
