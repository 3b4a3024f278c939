/*
 * Makes receivelets by the ID a target's metadata names them by (receivelets.properties beside
 * this class; an ID not listed there is taken as a class name), and gives the ID a receivelet
 * class is known by: the listed ID, else the class name.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.sysman.emSDK.agent.receivelet.Receivelet;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletException;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class ReceiveletFactory
{
  private static final Logger logger = LoggingManager.getLogger(ReceiveletFactory.class);
  private static final Properties s_classes = new Properties();

  static
  {
    try (InputStream in = ReceiveletFactory.class.getResourceAsStream("receivelets.properties"))
    {
      if (in != null)
        s_classes.load(in);
    }
    catch (IOException e)
    {
      logger.warn("Unable to read the receivelet names", e);
    }
  }

  public static Receivelet newReceivelet(String receiveletId) throws ReceiveletException
  {
    String className = s_classes.getProperty(receiveletId, receiveletId);
    try
    {
      Class<?> c = Class.forName(className);
      if (!Receivelet.class.isAssignableFrom(c))
        throw new ReceiveletException(ReceiveletException.ReceiveletExceptionType.USEAGE_EXCEPTION,
                                      className + " is no receivelet", null);
      return (Receivelet) c.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new ReceiveletException(ReceiveletException.ReceiveletExceptionType.USEAGE_EXCEPTION,
                                    "Unknown receivelet " + receiveletId, null, e);
    }
  }

  public static String getID(Class<?> receiveletClass)
  {
    for (String id : s_classes.stringPropertyNames())
    {
      if (s_classes.getProperty(id).equals(receiveletClass.getName()))
        return id;
    }
    return receiveletClass.getName();
  }
}
