/*
 * Runs a condition's fix-it job as an operating system command. Only the OSCommand job type is
 * accepted. Its job properties are evaluated against the target instance and environment to
 * produce a COMMAND string, which is split into a program and arguments and started through
 * JobExecutionMgr. The caller blocks until the process exits, and the result is only logged.
 * Failures in evaluation, parsing or execution go to TIMUtils.processFetchletException with the
 * item, the condition's column name and the environment's COLLECTION_NAME. One shared instance
 * serves all callers, and no per-call state is kept in fields.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.metricadapter.AdditionalLibraries;
import oracle.sysman.emSDK.agent.metricadapter.ConnectionParam;
import oracle.sysman.emSDK.agent.metricadapter.CredentialParam;
import oracle.sysman.emSDK.agent.metricadapter.DefinitionParam;
import oracle.sysman.emSDK.agent.metricadapter.ExecutionItemDesc;
import oracle.sysman.emSDK.agent.metricadapter.HelpInfo;
import oracle.sysman.emSDK.agent.metricadapter.ParamCombination;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.metadata.PropertiesEvaluator;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.collection.Condition;
import oracle.sysman.gcagent.metadata.impl.collection.FixitJob;
import oracle.sysman.gcagent.metadata.impl.datacollection.DescriptorProp;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * Class for dispatching fix it actions based on job type
 */
public class FixitJobTask
{
  private static final String OSCOMMAND = "OSCommand";
  private static final String COMMAND = "COMMAND";
  /**
   * Volatile is required by the double-checked locking in getInstance, so other threads never see
   * a partly constructed instance.
   */
  private static volatile FixitJobTask instance = null;
  private static Logger logger = LoggingManager.getLogger(FixitJobTask.class);

  public static FixitJobTask getInstance()
  {
    if (instance == null)
    {
      synchronized (FixitJobTask.class)
      {
        // The second check inside the lock stops two threads that both saw null from each creating
        // an instance.
        if (instance == null)
        {
          instance = new FixitJobTask();
        }
      }
    }
    return instance;
  }

  /**
   * Case for running the job
   * 
   * @param targetInstance
   * @param item
   * @param condition condition associated with this fixit action
   * @param fixItState current fixit state
   */
  public void runFixitJob(TargetInstance targetInstance, TargetInstanceItem item, Condition condition, CheckThreshold.FixItState fixItState, Properties environment, ResponseHandler responseHandler)
  {
    FixitJob job = condition.getFixitJob();
    // currently,only the support FIXITJOB Type is OSCOMMAND
    if (job.getJobType().compareTo(OSCOMMAND)  != 0)
    {
      logger.warn("Ignoring an invalid fix it job type : type = " + job.getJobType());
      return;
    }

    List<DescriptorProp> props = job.getJobProperties();
    Properties queryProps;
    try
    {
      // Minimal descriptor handed to the properties evaluator: isAllowEnv reports true so
      // environment use is permitted, and every other descriptive member is null.
      ExecutionItemDesc desc = new ExecutionItemDesc()
      {
        @Override
        public boolean isAllowEnv()
        {
          return true;
        }
        
        @Override
        public List<ParamCombination> getParamCombination()
        {
          return null;
        }
        
        @Override
        public String getName()
        {
          return null;
        }
        
        @Override
        public String getDisplayName()
        {
          return null;
        }
        
        @Override
        public String getDisplayNameNLSID()
        {
          return null;
        }
        
        @Override
        public String getDescriptionNLSID()
        {
          return null;
        }
        
        @Override
        public String getDescription()
        {
          return null;
        }
        
        @Override
        public List<DefinitionParam> getDefinitionParam()
        {
          return null;
        }
        
        @Override
        public CredentialParam getCredentialParam()
        {
          return null;
        }
        
        @Override
        public ConnectionParam getConnectionParam()
        {
          return null;
        }
        
        @Override
        public AdditionalLibraries getAdditionalLibraries()
        {
          return null;
        }
        
        @Override
        public HelpInfo getHelpInfo()
        {
          return null;
        }
        
        @Override
        public String getNLSBundle()
        {
          return null;
        }
      };

      // The evaluated query properties must contain the COMMAND entry read below.
      PropertiesEvaluator propertiesEvaluator = targetInstance.getPropertiesEvaluator(props, environment, null, desc);
      queryProps = propertiesEvaluator.getPropertiesForQuery();
    }
    catch (FetchletException e)
    {
      // Evaluation errors are reported against the item and condition column and end the run
      // before anything is executed.
      TIMUtils.processFetchletException(item, 
          condition.getColumnName(), 
          environment.getProperty("COLLECTION_NAME"), 
          e,
          responseHandler);
      return;
    }
    String command = queryProps.getProperty(COMMAND);
    List<String> cmdList;
    try
    {
      // Splits the command line into tokens, and a ParseException is rewrapped as an alertable
      // FetchletException so it reaches the same reporting path.
      cmdList = StringUtils.breakCmdLineToList(command);
    }
    catch (ParseException parseException)
    {
      TIMUtils.processFetchletException(item, 
          condition.getColumnName(),
          environment.getProperty("COLLECTION_NAME"),
          new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION, 
                                "command line parse exception",
                                parseException),
          responseHandler);
      return;
    }
    // The first token is the program and the rest are its arguments; for example "restart.sh -f
    // now" gives cmd "restart.sh" and args ["-f", "now"].
    String cmd = cmdList.get(0);
    cmdList.remove(0);
    String[] args = cmdList.toArray(new String[cmdList.size()]);
    
    // The job id is generated from the full, unsplit command string and is used later to delete
    // the job.
    JobID id = JobID.generateID(command, "fixIt condition job execution");

    try
    {
      JobExecutionMgr jobHdl = new JobExecutionMgr(id, cmd, args, null, true);
      // Stays -1 only when no task was spawned, because a spawned task overwrites it with the real
      // exit status.
      int exitCode = -1;
      JobExecutionMgr.JobTask jobTask = jobHdl.call();
      StringBuffer logMsg = new StringBuffer();
      if (jobTask != null)
      {
        // Blocks the calling thread until the command finishes, so a long-running fix-it command
        // holds up this call.
        exitCode = jobTask.waitFor();
        if (exitCode == 0)
        {
          // The success message is built only when debug logging is on, while non-zero exits and
          // unspawned tasks are always warned.
          if (logger.isDebugEnabled())
          {
            logMsg.append("job task for COMMAND [").append(cmd);
            if (args != null && args.length > 0)
            {
              logMsg.append(' ').append(Arrays.toString(args));
            }
            logger.debug(logMsg.append("] succeeded").toString());
          }
        }
        else
        {
          logMsg.append("job task for COMMAND [").append(cmd);
          if (args != null && args.length > 0)
          {
            logMsg.append(' ').append(Arrays.toString(args));
          }
          logger.warn(logMsg.append("] failed: exitCode=").append(exitCode)
                            .toString());
        }
      }
      else
      {
        // A null task means the command was never started, so there is no exit code to report.
        logMsg.append("job task for COMMAND [").append(cmd);
        if (args != null && args.length > 0)
        {
          logMsg.append(' ').append(Arrays.toString(args));
        }
        logger.warn(logMsg.append("] was not spawned").toString());
      }
      //also delete job
      JobExecutionMgr.deleteJob(id);

    }
    catch (Exception e)
    {
      // Any exception from creating, running or waiting for the job is wrapped as alertable and
      // reported like the earlier failures.
      TIMUtils.processFetchletException(item, condition.getColumnName(),
          environment.getProperty("COLLECTION_NAME"),
          new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION, 
                                "command execution error - see nested exception",
                                e),
      responseHandler);
      return;
    }
  }

}
