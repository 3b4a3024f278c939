/*
 * The agent's lifecycle driver on a state directory laid out from the shipped template: the
 * startup walk runs the registered steps in order (the configuration component first, loading
 * emd.properties) and leaves the agent RUNNING; a shutdown walk runs the SHUTDOWN_NORMAL steps
 * before the SHUTDOWN ones; a bad property value fails the walk with the code's message before
 * any later step runs.
 */
package oracle.sysman.gcagent.tmmain.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.sysman.gcagent.metadata.AgentStateDir;
import oracle.sysman.gcagent.tmmain.AgentStatus;
import oracle.sysman.gcagent.util.config.ConfigManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TMComponentSvcTest
{
  @TempDir
  Path dir;

  private final List<String> steps = new ArrayList<String>();
  private String emdUrl;

  /** Records each step it is notified of. */
  private class Recorder extends TMComponent
  {
    Recorder(TMComponentSvc.CompId compId)
    {
      super(compId);
    }

    @Override
    public void tmNotifier(TMComponentSvc.TMState state, int stepid)
    {
      steps.add(getCompId() + "/" + state + "/" + stepid);
    }
  }

  private Path layOutStateDir() throws Exception
  {
    // the agent's HTTP listener (a startup step) serves EMD_URL: a free port of this machine
    Path stateDir = AgentStateDir.layOut(dir, "");
    Properties props = new Properties();
    try (Reader reader = Files.newBufferedReader(stateDir.resolve("sysman/config/emd.properties")))
    {
      props.load(reader);
    }
    emdUrl = props.getProperty("EMD_URL");
    ConfigManager.getInstance().initialize(stateDir.toString());
    return stateDir;
  }

  private TMComponentSvc registered()
  {
    TMComponentSvc svc = new TMComponentSvc();
    svc.registerComponents();
    svc.register(new Recorder(TMComponentSvc.CompId.STATEMGR), TMComponentSvc.TMState.STARTUP_P1, 0);
    svc.register(new Recorder(TMComponentSvc.CompId.TARGET_MANAGER), TMComponentSvc.TMState.SHUTDOWN, 0);
    svc.register(new Recorder(TMComponentSvc.CompId.FORWARDER), TMComponentSvc.TMState.SHUTDOWN_NORMAL, 0);
    svc.register(new Recorder(TMComponentSvc.CompId.STATEMGR), TMComponentSvc.TMState.STARTUP_P1, 1);
    svc.buildLifecycleStepList();
    return svc;
  }

  @Test
  void startupAndShutdownWalkTheStepsInOrder() throws Exception
  {
    layOutStateDir();
    TMComponentSvc svc = registered();

    svc.notifierDriver(TMComponentSvc.TMState.STARTUP_P1, TMComponentSvc.NotifierMode.NORMAL);
    assertEquals(List.of("STATEMGR/STARTUP_P1/0", "STATEMGR/STARTUP_P1/1"), steps);
    assertEquals(emdUrl, ConfigManager.getInstance().getLocalEMDURL());
    assertEquals(AgentStatus.RUNNING, AgentStatus.getCurrentStatus());

    steps.clear();
    svc.notifierDriver(TMComponentSvc.TMState.SHUTDOWN, TMComponentSvc.NotifierMode.NORMAL);
    assertEquals(List.of("FORWARDER/SHUTDOWN_NORMAL/0", "TARGET_MANAGER/SHUTDOWN/0"), steps);
    assertEquals(AgentStatus.SHUTTING_DOWN, AgentStatus.getCurrentStatus());
  }

  @Test
  void aBadTimeZoneFailsTheStartupBeforeLaterSteps() throws Exception
  {
    Path stateDir = layOutStateDir();
    Path props = stateDir.resolve("sysman/config/emd.properties");
    Files.writeString(props, Files.readString(props).replace("agentTZRegion=UTC", "agentTZRegion=Mars/Olympus"));
    TMComponentSvc svc = registered();

    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> svc.notifierDriver(TMComponentSvc.TMState.STARTUP_P1, TMComponentSvc.NotifierMode.NORMAL));
    assertEquals("The agent time zone agentTZRegion=Mars/Olympus of the configuration is not a known time zone",
        e.getMessage());
    assertEquals(List.of(), steps);
  }
}
