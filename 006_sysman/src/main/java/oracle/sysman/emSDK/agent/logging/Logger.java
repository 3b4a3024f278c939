/*
 * The logger that plug-ins (fetchlets, receivelets, channels) write through. The agent hands
 * out its own implementation through LoggerFactory.
 */
package oracle.sysman.emSDK.agent.logging;

public interface Logger
{
    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void trace(String msg);

    void trace(String msg, Throwable t);

    void debug(String msg);

    void debug(String msg, Throwable t);

    void info(String msg);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);
}
