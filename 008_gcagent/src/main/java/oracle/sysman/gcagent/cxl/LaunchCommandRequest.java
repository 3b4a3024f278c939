/*
 * A request that runs a command on the agent's host: the command, its arguments, environment
 * variables added to the job's, the credential it runs with (null: as the agent), and whether the
 * process is kept alive after the request. An internal command (see InternalCommandType) is
 * rewritten to the agent's own command line before it runs.
 */
package oracle.sysman.gcagent.cxl;

import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.auth.TMAuthScheme;

public abstract class LaunchCommandRequest extends TMRequest
{
  private static final long serialVersionUID = 1L;

  protected LaunchCommandRequest(String command, List<String> arguments, Map<String, String> environment, TMAuthScheme authScheme)
  {
    m_command = command;
    m_arguments = arguments;
    m_environment = environment;
    m_authScheme = authScheme;
  }

  public String getCommand()
  {
    return m_command;
  }

  public void setCommand(String command)
  {
    m_command = command;
  }

  public List<String> getArguments()
  {
    return m_arguments;
  }

  public void setArguments(List<String> arguments)
  {
    m_arguments = arguments;
  }

  public Map<String, String> getEnvironment()
  {
    return m_environment;
  }

  public TMAuthScheme getAuthScheme()
  {
    return m_authScheme;
  }

  public boolean isKeptAlive()
  {
    return m_keptAlive;
  }

  public void setKeptAlive(boolean keptAlive)
  {
    m_keptAlive = keptAlive;
  }

  private String m_command;
  private List<String> m_arguments;
  private final Map<String, String> m_environment;
  private final TMAuthScheme m_authScheme;
  private boolean m_keptAlive;
}
