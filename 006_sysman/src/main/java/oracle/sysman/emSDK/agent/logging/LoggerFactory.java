/*
 * Hands plug-ins a logger by class or name; the agent's logging manager makes it. A program may
 * name another implementation (a class with a static getLogger(String) returning a Logger) through
 * initImplementation.
 */
package oracle.sysman.emSDK.agent.logging;

import java.lang.reflect.Method;

import oracle.sysman.gcagent.util.logging.LoggingManager;

public class LoggerFactory
{
    private static volatile Method s_implementation;

    /**
     * Makes the named class the implementation; a class without a static getLogger(String) is
     * refused with the reflection exception, and the current implementation stays.
     */
    public static void initImplementation(String className)
        throws ClassNotFoundException, NoSuchMethodException
    {
        Method method = Class.forName(className).getMethod("getLogger", String.class);
        if (!Logger.class.isAssignableFrom(method.getReturnType()))
            throw new NoSuchMethodException(className + ".getLogger(String) does not return a Logger");
        s_implementation = method;
    }

    public static Logger getLogger(Class<?> cls)
    {
        return (s_implementation == null) ? LoggingManager.getLogger(cls) : getLogger(cls.getName());
    }

    public static Logger getLogger(String name)
    {
        Method method = s_implementation;
        if (method == null)
            return LoggingManager.getLogger(name);
        try
        {
            return (Logger) method.invoke(null, name);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Logger implementation failed for " + name, e);
        }
    }
}
