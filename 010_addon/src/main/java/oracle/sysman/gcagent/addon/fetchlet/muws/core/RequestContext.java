/*
 * Per-thread context of one web service metric collection: the fetchlet context, target id,
 * query properties, credentials, collection factory and request class, by name, and the logger.
 * The fetchlet fills it at the start of a collection and clears it at the end.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;

public class RequestContext
{
  private static final ThreadLocal<RequestContext> CONTEXT = new ThreadLocal<RequestContext>() {
    @Override
    protected RequestContext initialValue()
    {
      return new RequestContext();
    }
  };
  /** Name of the fetchlet's state directory. */
  private static final String FETCHLET_ID = "RESTFetchlet";
  private static final FetchletLogger LOGGER = new FetchletLogger("oracle.sysman.gcagent.addon.fetchlet.muws");

  private final Map<String, Object> values = new HashMap<String, Object>();

  public static RequestContext getInstance()
  {
    return CONTEXT.get();
  }

  public Object get(String name)
  {
    return values.get(name);
  }

  public void set(String name, Object value)
  {
    values.put(name, value);
  }

  public void clear()
  {
    values.clear();
  }

  public FetchletLogger getLogger()
  {
    return LOGGER;
  }

  /** A setting of the fetchlet environment, else of the process environment. */
  private static String getEnvironment(String name)
  {
    FetchletContext context = (FetchletContext) getInstance().get("fetchletContext");
    Properties env = context == null ? null : context.getEnvironment();
    String value = env == null ? null : env.getProperty(name);
    return value != null ? value : System.getenv(name);
  }

  /** The agent state directory (EMSTATE), ending with a separator. */
  public static String getAgentStateDir()
  {
    String dir = getEnvironment("EMSTATE");
    dir = dir == null ? "" : dir;
    return dir.endsWith(File.separator) || dir.length() == 0 ? dir : dir + File.separator;
  }

  /**
   * Where the fetchlet keeps its files: its state directory from the agent, else
   * FETCHLET_STATE_DIR, else the temporary directory.
   */
  public String getFetchletStateDir()
  {
    FetchletContext context = (FetchletContext) get("fetchletContext");
    String dir = context == null ? null : context.getFetchletStateDir(FETCHLET_ID);
    if (dir == null)
      dir = getEnvironment("FETCHLET_STATE_DIR");
    return dir != null ? dir : System.getProperty("java.io.tmpdir");
  }
}
