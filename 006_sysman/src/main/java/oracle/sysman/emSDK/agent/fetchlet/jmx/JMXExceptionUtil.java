/*
 * Makes a communication failure safe to hand on: an IOException whose cause chain holds a class of
 * the application server's own client library (which the agent may not be able to load or
 * serialise later) is replaced by a plain IOException with the same message; other exceptions
 * are handed on as they are.
 */
package oracle.sysman.emSDK.agent.fetchlet.jmx;

import java.io.IOException;

public class JMXExceptionUtil
{
    public static IOException filterWLSIOException(IOException ioe)
    {
        for (Throwable t = ioe; t != null; t = t.getCause())
        {
            String name = t.getClass().getName();
            if (!name.startsWith("java.") && !name.startsWith("javax."))
                return new IOException(ioe.getMessage());
        }
        return ioe;
    }
}
