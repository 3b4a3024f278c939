/*
 * Hands out threads for code that runs both inside and outside the agent. Until a program sets
 * its thread factory (the agent sets its ThreadManager at start), threads come from the JDK's
 * default factory.
 */
package oracle.sysman.common.services.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadService
{
  private static final ThreadService s_instance = new ThreadService();

  private volatile ThreadFactory factory = Executors.defaultThreadFactory();

  public static ThreadService getInstance()
  {
    return s_instance;
  }

  public void setFactory(ThreadFactory factory)
  {
    this.factory = factory;
  }

  /** A new, not yet started thread of the factory, running the runnable under the name. */
  public Thread newThread(Runnable runnable, String name)
  {
    Thread thread = factory.newThread(runnable);
    thread.setName(name);
    return thread;
  }
}
