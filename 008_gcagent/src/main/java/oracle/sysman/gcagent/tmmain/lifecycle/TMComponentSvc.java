/*
 * Drives the agent's components through the lifecycle. registerComponents lists every component
 * with the steps it takes part in, in the order the steps run; buildLifecycleStepList groups that
 * list by lifecycle state; notifierDriver walks a state's steps in order, calling each component's
 * tmNotifier, and records how long each step took (warning when a step takes longer than its
 * component expects). A SHUTDOWN walk first runs the SHUTDOWN_NORMAL
 * steps (stopping activity), then the SHUTDOWN steps. The driver sets AgentStatus RUNNING once the
 * startup walk is done, and SHUTTING_DOWN when a shutdown walk begins.
 */
package oracle.sysman.gcagent.tmmain.lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.gcagent.app.ApplicationMetadataManager;
import oracle.sysman.gcagent.comm.agent.http.HTTPListener;
import oracle.sysman.gcagent.dispatch.receiver.ResumablePutFileReceiver;
import oracle.sysman.gcagent.target.interaction.execution.FetchletManager;
import oracle.sysman.gcagent.tmmain.AgentStatus;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.metadata.BlackoutManager;
import oracle.sysman.gcagent.metadata.MetadataManager;
import oracle.sysman.gcagent.metadata.RemotePluginManager;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionComponent;
import oracle.sysman.gcagent.omsproxy.forwarder.agent.ForwarderManager;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class TMComponentSvc
{
  private static final Logger logger = LoggingManager.getLogger(TMComponentSvc.class);

  /** The agent's components. */
  public static enum CompId
  {
    CONFIG_MANAGER, STATEMGR, TARGET_MANAGER, COLLECTION_MGR, REMOTE_AGENT, FORWARDER, HTTP_LISTENER, FETCHLET_MANAGER, METADATA_MANAGER, APPLICATION_METADATA_MANAGER, BLACKOUT_MANAGER, RESUMABLE_PUT_FILE_RECEIVER
  }

  /** The lifecycle states that components are notified of. */
  public static enum TMState
  {
    STARTUP_P1, SHUTDOWN_NORMAL, SHUTDOWN, SHUTDOWN_ABORT, ABORT_CLEANUP;

    /** The states whose steps a walk of this state runs, in order. */
    List<TMState> phases()
    {
      if (this == SHUTDOWN)
        return List.of(SHUTDOWN_NORMAL, SHUTDOWN);
      return List.of(this);
    }
  }

  /** How notifierDriver treats a failing step: NORMAL ends the walk and throws the failure. */
  public static enum NotifierMode
  {
    NORMAL
  }

  /** One step of the lifecycle: a component, the state it runs in and the step id it is given. */
  public static class Step
  {
    private final TMComponent component;
    private final TMState state;
    private final int stepId;
    private volatile long elapsedMillis = -1L;

    Step(TMComponent component, TMState state, int stepId)
    {
      this.component = component;
      this.state = state;
      this.stepId = stepId;
    }

    public TMComponent getComponent()
    {
      return component;
    }

    public TMState getState()
    {
      return state;
    }

    public int getStepId()
    {
      return stepId;
    }

    /** How long the step took the last time it ran, -1 when it has not run. */
    public long getElapsedMillis()
    {
      return elapsedMillis;
    }

    @Override
    public String toString()
    {
      return component.getCompId() + "/" + state + "/" + stepId;
    }
  }

  private final List<Step> registrations = new ArrayList<Step>();
  private final Map<TMState, List<Step>> stepLists = new EnumMap<TMState, List<Step>>(TMState.class);
  private volatile Step currentStep;

  /**
   * Registers the components of the agent with their steps, in the order the steps run. A
   * component that joins the agent adds its line here: StateMgr's INIT comes before
   * TargetManager's steps, its PURGESTATE after them; CollectionComponent's step 0 (collections,
   * thresholds) between TargetManager's INIT and the targets' load; RemotePluginManager starts
   * before TargetManager's DYNAMIC step, which pushes the remote hosts' caches; BlackoutManager
   * reads the blackouts before that step, which skips blacked-out targets; ForwarderManager's
   * STATIC step registers its target listener before it too, as that step tells the listeners of
   * the targets loaded at start; ResumablePutFileReceiver brings back the unfinished puts kept in
   * the state (IncompletePutFiles) after StateMgr's steps, before the collections start.
   */
  public synchronized void registerComponents()
  {
    registrations.clear();
    register(ConfigManager.getInstance(), TMState.STARTUP_P1, ConfigManager.INIT);
    register(StateMgr.getInstance(), TMState.STARTUP_P1, StateMgr.INIT);
    register(TargetManager.getInstance(), TMState.STARTUP_P1, TargetManager.INIT);
    register(CollectionComponent.getInstance(), TMState.STARTUP_P1, 0);
    register(MetadataManager.getInstance(), TMState.STARTUP_P1, MetadataManager.LOAD);
    register(FetchletManager.getInstance(), TMState.STARTUP_P1, FetchletManager.INIT);
    register(RemotePluginManager.getInstance(), TMState.STARTUP_P1, RemotePluginManager.STATIC);
    register(BlackoutManager.getInstance(), TMState.STARTUP_P1, BlackoutManager.LOAD);
    register(ForwarderManager.getInstance(), TMState.STARTUP_P1, ForwarderManager.STATIC);
    register(TargetManager.getInstance(), TMState.STARTUP_P1, TargetManager.DYNAMIC);
    register(StateMgr.getInstance(), TMState.STARTUP_P1, StateMgr.PURGESTATE);
    register(ResumablePutFileReceiver.getInstance(), TMState.STARTUP_P1, 0);
    register(ApplicationMetadataManager.getInstance(), TMState.STARTUP_P1, ApplicationMetadataManager.INIT);
    register(CollectionComponent.getInstance(), TMState.STARTUP_P1, 1);
    register(ForwarderManager.getInstance(), TMState.SHUTDOWN_NORMAL, ForwarderManager.STATIC);
    register(RemotePluginManager.getInstance(), TMState.SHUTDOWN_NORMAL, RemotePluginManager.STATIC);
    register(CollectionComponent.getInstance(), TMState.SHUTDOWN_NORMAL, 0);
    register(FetchletManager.getInstance(), TMState.SHUTDOWN, FetchletManager.CLOSE);
    register(TargetManager.getInstance(), TMState.SHUTDOWN, 0);
    register(HTTPListener.getInstance(), TMState.STARTUP_P1, HTTPListener.START);
    register(HTTPListener.getInstance(), TMState.SHUTDOWN_NORMAL, HTTPListener.STOP);
  }

  /** Adds a step at the end of the registered steps. */
  public synchronized void register(TMComponent component, TMState state, int stepId)
  {
    registrations.add(new Step(component, state, stepId));
  }

  /** Groups the registered steps by state, keeping their order. */
  public synchronized void buildLifecycleStepList()
  {
    stepLists.clear();
    for (TMState state : TMState.values())
      stepLists.put(state, new ArrayList<Step>());
    for (Step step : registrations)
      stepLists.get(step.getState()).add(step);
  }

  /** The steps of the state, in the order they run. */
  public synchronized List<Step> getSteps(TMState state)
  {
    List<Step> steps = stepLists.get(state);
    return (steps == null) ? Collections.<Step>emptyList() : new ArrayList<Step>(steps);
  }

  /** The step running now, or null. */
  public Step getCurrentStep()
  {
    return currentStep;
  }

  /** Runs the steps of the state's phases, in order. */
  public void notifierDriver(TMState state, NotifierMode mode)
      throws Exception
  {
    if (state == TMState.SHUTDOWN)
      AgentStatus.setCurrentStatus(AgentStatus.SHUTTING_DOWN);
    for (TMState phase : state.phases())
    {
      for (Step step : getSteps(phase))
        runStep(step);
    }
    if (state == TMState.STARTUP_P1)
      AgentStatus.setCurrentStatus(AgentStatus.RUNNING);
  }

  private void runStep(Step step)
      throws Exception
  {
    if (logger.isDebugEnabled())
      logger.debug("Lifecycle step " + step + " starting");
    long start = System.currentTimeMillis();
    currentStep = step;
    try
    {
      step.getComponent().tmNotifier(step.getState(), step.getStepId());
    }
    finally
    {
      currentStep = null;
      step.elapsedMillis = System.currentTimeMillis() - start;
    }
    if (logger.isDebugEnabled())
      logger.debug("Lifecycle step " + step + " done in " + step.getElapsedMillis() + " ms");
    long expected = step.getComponent().getExpectedDuration();
    if (expected > 0 && step.getElapsedMillis() > expected * 1000L)
      logger.warn("Lifecycle step " + step + " took " + step.getElapsedMillis() + " ms, more than the "
          + expected + " s expected");
  }
}
