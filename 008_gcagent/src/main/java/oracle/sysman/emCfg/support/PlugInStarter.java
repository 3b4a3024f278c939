/*
 * The shortest start of the configuration framework: it reads the session's parameters from a
 * response file (NAME=value lines) and NAME=value arguments, builds the named plug-in on a context
 * that logs to <ORACLE_HOME>/cfgtoollogs/cfgfw/CfmLogger.log, invokes it once and reports whether
 * the action completed. main exits 0 when it did, 1 when it did not, 2 on bad arguments.
 *
 *   java oracle.sysman.emCfg.support.PlugInStarter <plug-in class> <response file> [NAME=value ...]
 */
package oracle.sysman.emCfg.support;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import oracle.sysman.emCfg.common.Aggregate;
import oracle.sysman.emCfg.common.CfmInternalPlugIn;
import oracle.sysman.emCfg.common.IInternalPlugInContext;
import oracle.sysman.emCfg.logger.CfmLogger;
import oracle.sysman.emCfg.types.Environment;

public class PlugInStarter
{
  public static void main(String[] args) throws Exception
  {
    if (args.length < 2)
    {
      System.err.println("Usage: PlugInStarter <plug-in class> <response file> [NAME=value ...]");
      System.exit(2);
    }
    Properties params = new Properties();
    File responseFile = new File(args[1]);
    if (!responseFile.isFile())
    {
      System.err.println("Response file " + responseFile + " does not exist");
      System.exit(2);
    }
    try (Reader r = new FileReader(responseFile))
    {
      params.load(r);
    }
    for (int i = 2; i < args.length; i++)
    {
      int eq = args[i].indexOf('=');
      if (eq > 0)
        params.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    System.exit(run(args[0], params) ? 0 : 1);
  }

  /** Builds the plug-in class on the parameters and invokes its configure action. */
  public static boolean run(String plugInClass, Properties params) throws Exception
  {
    String home = params.getProperty("ORACLE_HOME", ".");
    final CfmLogger logger = new CfmLogger(plugInClass,
        new File(home, "cfgtoollogs" + File.separator + "cfgfw" + File.separator + "CfmLogger.log"));
    final Aggregate aggregate = new Aggregate(plugInClass.substring(plugInClass.lastIndexOf('.') + 1), params);
    final Environment env = new Environment(System.getenv());
    IInternalPlugInContext context = new IInternalPlugInContext()
    {
      public CfmLogger getLogger()
      {
        return logger;
      }

      public Aggregate getAggregate()
      {
        return aggregate;
      }

      public Environment getEnv()
      {
        return env;
      }

      public void reportProgress(String report)
      {
        System.out.println(report);
      }

      public void reportError(String report)
      {
        System.err.println(report);
      }
    };
    CfmInternalPlugIn plugIn = (CfmInternalPlugIn) Class.forName(plugInClass)
        .getConstructor(IInternalPlugInContext.class).newInstance(context);
    return plugIn.invoke("configure", 0, 0, new String[0]);
  }
}
