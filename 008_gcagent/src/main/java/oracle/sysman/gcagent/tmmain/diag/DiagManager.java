/*
 * The agent's diagnostics: failures that end a thread or the agent are handed here, logged with
 * their stack and what the thread was working on (DiagFactsManager), and counted; an
 * OutOfMemoryError is also noted on stderr, since logging may fail then.
 */
package oracle.sysman.gcagent.tmmain.diag;

import java.util.concurrent.atomic.AtomicInteger;

import oracle.sysman.gcagent.common.ExceptionUtils;
import oracle.sysman.gcagent.util.diag.DiagFactsManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class DiagManager
{
  private static final Logger logger = LoggingManager.getLogger(DiagManager.class);
  private static final DiagManager s_instance = new DiagManager();

  private final AtomicInteger handled = new AtomicInteger();
  private volatile boolean initialized;

  public static DiagManager getInstance()
  {
    return s_instance;
  }

  public void init()
  {
    initialized = true;
  }

  public boolean isInitialized()
  {
    return initialized;
  }

  public void handleException(Throwable t)
  {
    handled.incrementAndGet();
    if (t instanceof OutOfMemoryError)
      System.err.println("Agent ran out of memory: " + ExceptionUtils.stackedMessage(t));
    logger.error("Diagnosed failure: " + ExceptionUtils.stackedMessage(t) + " (thread facts: "
        + DiagFactsManager.getInstance().describeCurrentThread() + ")", t);
  }

  /** How many failures were handed here. */
  public int getHandledCount()
  {
    return handled.get();
  }
}
