/*
 * Watches the agent for deadlocked threads; once the agent has begun to shut down, threads that
 * wait on each other are expected and no longer reported.
 */
package oracle.sysman.gcagent.util.system;

public class DeadLockDetector
{
  private static final DeadLockDetector s_instance = new DeadLockDetector();

  private volatile boolean shutdownStarted;

  public static DeadLockDetector getInstance()
  {
    return s_instance;
  }

  public void agentShutdownStarted()
  {
    shutdownStarted = true;
  }

  public boolean isAgentShutdownStarted()
  {
    return shutdownStarted;
  }
}
