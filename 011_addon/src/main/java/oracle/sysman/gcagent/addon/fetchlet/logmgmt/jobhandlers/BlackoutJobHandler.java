/*
 * When a target enters a blackout, deletes the target's log monitoring state file, so that the
 * first collection after the blackout starts afresh instead of counting what was written to the
 * logs during the blackout.
 */
package oracle.sysman.gcagent.addon.fetchlet.logmgmt.jobhandlers;

import java.io.File;
import java.io.IOException;

import oracle.sysman.gcagent.addon.fetchlet.logmgmt.analytics.EventDetails;
import oracle.sysman.gcagent.addon.fetchlet.logmgmt.util.CommonUtils;
import oracle.sysman.gcagent.common.FileUtils;

public class BlackoutJobHandler implements JobHandler<EventDetails>
{
  @Override
  public void executeJob(EventDetails details) throws Exception
  {
    if (!details.isBlackoutEntry() || CommonUtils.getStateFileDir() == null)
    {
      return;
    }
    String id = CommonUtils.getTargetIdentifier(details.getTargetName(), details.getTargetType());
    File stateFile = new File(FileUtils.connect(CommonUtils.getStateFileDir(),
                                                "LogMonitoringFetchlet_" + id + ".txt"));
    if (stateFile.exists() && !stateFile.delete())
    {
      throw new IOException("cannot delete " + stateFile);
    }
  }
}
