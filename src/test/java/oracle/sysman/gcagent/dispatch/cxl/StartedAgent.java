/*
 * Test helper: the agent's components started (as TMComponentSvc's STARTUP_P1 does) on a state
 * directory laid out in dir with the given targets and files (by path below the state directory),
 * REPOSITORY_URL on the management server stand-in; the client protocol's URL is emdUrl.
 */
package oracle.sysman.gcagent.dispatch.cxl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import oms.ManagementServer;
import oracle.sysman.gcagent.metadata.AgentStateDir;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.config.ConfigManager;

final class StartedAgent
{
  final TMComponentSvc svc = new TMComponentSvc();
  final String emdUrl;

  StartedAgent(Path dir, ManagementServer oms, String targets, Map<String, String> files) throws Exception
  {
    Path stateDir = AgentStateDir.layOut(dir, targets, oms.getHttpPort());
    for (Map.Entry<String, String> file : files.entrySet())
    {
      Path path = stateDir.resolve(file.getKey());
      Files.createDirectories(path.getParent());
      Files.writeString(path, file.getValue());
    }
    AgentStateDir.startUp(svc, stateDir);
    emdUrl = ConfigManager.getInstance().getLocalEMDURL();
  }

  void stop() throws Exception
  {
    svc.notifierDriver(TMComponentSvc.TMState.SHUTDOWN, TMComponentSvc.NotifierMode.NORMAL);
  }
}
