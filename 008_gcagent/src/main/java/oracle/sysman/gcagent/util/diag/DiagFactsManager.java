/*
 * Facts about what the current thread is working on (its target, plug-in, job ...), registered
 * while the work runs, so that a failure or incident of the thread can be told in context.
 */
package oracle.sysman.gcagent.util.diag;

import java.util.EnumMap;
import java.util.Map;

public class DiagFactsManager
{
  public static enum DiagFactName
  {
    TARGET_ID, TARGET_TIO, METRIC_NAME, DP_NAME, PLUGIN_ID, JOB_USER, JOB_COMMAND, JOB_ARGUMENTS,
    JOB_EXECUTION_CHANNEL, JOB_STDIN_SIZE
  }

  /** A fact given as text. */
  public static class DiagFact
  {
    private final String text;

    public DiagFact(String text)
    {
      this.text = text;
    }

    @Override
    public String toString()
    {
      return text;
    }
  }

  private static final DiagFactsManager s_instance = new DiagFactsManager();

  private final ThreadLocal<Map<DiagFactName, Object>> facts = new ThreadLocal<Map<DiagFactName, Object>>()
  {
    @Override
    protected Map<DiagFactName, Object> initialValue()
    {
      return new EnumMap<DiagFactName, Object>(DiagFactName.class);
    }
  };

  public static DiagFactsManager getInstance()
  {
    return s_instance;
  }

  /** Records what identifies the thread's work (e.g. the target), until unregistered. */
  public void registerCorrelationKey(DiagFactName name, Object value)
  {
    facts.get().put(name, value);
  }

  public void unregisterCorrelationKey(DiagFactName name)
  {
    facts.get().remove(name);
  }

  public void registerDiagFact(DiagFactName name, DiagFact fact)
  {
    facts.get().put(name, fact);
  }

  public void unregisterDiagFact(DiagFactName name)
  {
    facts.get().remove(name);
  }

  /** The thread's facts, e.g. "{TARGET_ID=host:h1, PLUGIN_ID=...}". */
  public String describeCurrentThread()
  {
    return facts.get().toString();
  }
}
