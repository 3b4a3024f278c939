/*
 * The environment variables a process that the agent starts (a job, a fetchlet) runs with.
 */
package oracle.sysman.gcagent.util.config;

import java.io.IOException;
import java.util.Map;

public interface ExecutionEnvironment
{
  Map<String, String> getEnv() throws IOException;
}
