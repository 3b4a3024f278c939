/*
 * Scans the log files of one collection: each file's LogFileHandler job runs on the executor the
 * collection hands in (in the caller's thread when there is none), and startProcess returns once
 * every scan has ended. A scan that fails leaves its error in its context.
 */
package oracle.sysman.gcagent.addon.fetchlet.logmgmt.workerthreads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import oracle.sysman.gcagent.addon.fetchlet.logmgmt.analytics.LogContextObj;
import oracle.sysman.gcagent.addon.fetchlet.logmgmt.jobhandlers.LogFileHandler;

public class LogExecutorService
{
  public static List<LogContextObj> startProcess(List<LogContextObj> ctxObjs) throws InterruptedException
  {
    List<FutureTask<Void>> tasks = new ArrayList<FutureTask<Void>>();
    for (final LogContextObj ctxObj : ctxObjs)
    {
      FutureTask<Void> task = new FutureTask<Void>(() -> {
        new LogFileHandler().executeJob(ctxObj);
        return null;
      });
      tasks.add(task);
      if (ctxObj.getExecutor() != null)
      {
        ctxObj.getExecutor().execute(task);
      }
      else
      {
        task.run();
      }
    }
    for (int i = 0; i < tasks.size(); i++)
    {
      try
      {
        tasks.get(i).get();
      }
      catch (ExecutionException e)
      {
        ctxObjs.get(i).getErrorMsgs().add(String.valueOf(e.getCause()));
      }
    }
    return ctxObjs;
  }
}
