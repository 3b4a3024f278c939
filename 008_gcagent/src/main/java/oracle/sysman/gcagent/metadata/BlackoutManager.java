/*
 * Knows the blackouts of the agent's targets: whether a target is blacked out now, or was at the
 * time a value was collected, so that its collections and alerts are held back. At start (LOAD)
 * it reads the agent's blackouts file (sysman/emd/blackouts.xml, BlackoutFactory); a command-line
 * blackout whose start is still approximate starts then, and the file is written back with the
 * precise start. A target is blacked out at a time when a blackout covers it (names it, or covers
 * the whole node) and the blackout's schedule is in effect at that time. A file that cannot be
 * read is logged, and no target is blacked out.
 */
package oracle.sysman.gcagent.metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.metadata.impl.BlackoutFactory;
import oracle.sysman.gcagent.metadata.impl.blackouts.EMAgentBlackout;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class BlackoutManager extends TMComponent
{
  private static final Logger logger = LoggingManager.getLogger(BlackoutManager.class);
  private static final BlackoutManager s_instance = new BlackoutManager();

  /** The startup step that reads the blackouts. */
  public static final int LOAD = 0;

  private volatile List<EMAgentBlackout> blackouts = Collections.emptyList();

  private BlackoutManager()
  {
    super(TMComponentSvc.CompId.BLACKOUT_MANAGER);
  }

  public static BlackoutManager getInstance()
  {
    return s_instance;
  }

  @Override
  public void tmNotifier(TMComponentSvc.TMState state, int stepid)
  {
    if (state == TMComponentSvc.TMState.STARTUP_P1 && stepid == LOAD)
      load();
  }

  private void load()
  {
    File file = BlackoutFactory.getBlackoutsFile();
    List<EMAgentBlackout> loaded = new ArrayList<EMAgentBlackout>();
    try
    {
      if (file.exists())
      {
        loaded = BlackoutFactory.readBlackouts(file);
        boolean dirty = false;
        Date now = new Date();
        for (EMAgentBlackout blackout : loaded)
        {
          blackout.start(now);
          dirty |= blackout.isDirty();
        }
        if (dirty)
          BlackoutFactory.writeBlackouts(file, loaded);
      }
    }
    catch (Exception e)
    {
      logger.error("There is a parse error in blackouts.xml: " + file, e);
    }
    blackouts = loaded;
    logger.info(loaded.size() + " blackouts read from " + file);
  }

  public boolean isCurrentlyBlackedOut(TargetID targetId)
  {
    return wasBlackedOutAt(targetId, new Date());
  }

  public boolean wasBlackedOutAt(TargetID targetId, Date time)
  {
    for (EMAgentBlackout blackout : blackouts)
    {
      if ((blackout.isNodeLevel() || blackout.getTargets().contains(targetId)) && blackout.getSchedule().isInEffect(time))
        return true;
    }
    return false;
  }
}
