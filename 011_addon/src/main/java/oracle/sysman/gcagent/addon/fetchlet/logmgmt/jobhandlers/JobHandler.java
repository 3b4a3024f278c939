/*
 * A piece of log monitoring work done for one input (a log file to scan, a target event).
 */
package oracle.sysman.gcagent.addon.fetchlet.logmgmt.jobhandlers;

public interface JobHandler<T>
{
  public void executeJob(T input) throws Exception;
}
