/*
 * The agent's own execution environment: the environment variables the agent process runs with,
 * plus EMSTATE and EMDROOT of its configuration.
 */
package oracle.sysman.gcagent.util.config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AgentEnvironment implements ExecutionEnvironment
{
  private static final AgentEnvironment instance = new AgentEnvironment();

  public static AgentEnvironment getInstance()
  {
    return instance;
  }

  private AgentEnvironment()
  {
  }

  public Map<String, String> getEnv() throws IOException
  {
    Map<String, String> env = new HashMap<String, String>(System.getenv());
    if (SystemProperties.getStateDir() != null)
      env.put("EMSTATE", SystemProperties.getStateDir());
    if (SystemProperties.getEmdRoot() != null)
      env.put("EMDROOT", SystemProperties.getEmdRoot());
    return env;
  }
}
