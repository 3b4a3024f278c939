/*
 * Keeps one JAXB context per bound class: a context is costly to build and safe to share, so the
 * agent builds each one once.
 */
package oracle.sysman.gcagent.util.jaxb;

import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class ContextManager
{
  private static final ContextManager instance = new ContextManager();

  private final ConcurrentHashMap<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

  public static ContextManager getInstance()
  {
    return instance;
  }

  private ContextManager()
  {
  }

  public JAXBContext getJaxbContext(Class<?> boundClass) throws JAXBException
  {
    JAXBContext ctx = contexts.get(boundClass);
    if (ctx == null)
    {
      ctx = JAXBContext.newInstance(boundClass);
      contexts.putIfAbsent(boundClass, ctx);
    }
    return ctx;
  }
}
