/*
 * Sends Jetty's own log messages to the proxy's log. FPMain names this class in the
 * org.eclipse.jetty.util.log.class property, so Jetty creates it through its no-argument
 * constructor.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.proxy;

import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * Routes Jetty's log calls to the agent's named Logger. The no-argument constructor uses the name
 * "org.eclipse.jetty", and getLogger builds a new adapter for each requested name. format fills
 * the "{}" placeholders from left to right: format("Started {} in {}ms", "x", 5) gives "Started x
 * in 5ms". With only "x" it gives "Started x in {}ms", and arguments beyond the last placeholder
 * are dropped. Debug messages are formatted only when the wrapped logger has debug on, and
 * setDebugEnabled leaves that unchanged. Throwable-only calls log with an empty message, and
 * ignore logs at debug level as "Ignored".
 */
public class JettyLoggerAdapter implements org.eclipse.jetty.util.log.Logger
{
	private final String name;
	private final Logger logger;

	public JettyLoggerAdapter()
	{
		this("org.eclipse.jetty");
	}

	public JettyLoggerAdapter(String name)
	{
		this.name = name;
		this.logger = LoggingManager.getLogger(name);
	}

	/**
	 * Jetty's "{}" placeholders take the arguments in order.
	 */
	private static String format(String msg, Object... args)
	{
		StringBuilder sb = new StringBuilder();
		int start = 0;
		for (Object arg : args)
		{
			int pos = msg.indexOf("{}", start);
			if (pos < 0)
				break;
			sb.append(msg, start, pos).append(arg);
			start = pos + 2;
		}
		return sb.append(msg.substring(start)).toString();
	}

	public String getName()
	{
		return name;
	}

	public void warn(String msg, Object... args)
	{
		logger.warn(format(msg, args));
	}

	public void warn(Throwable thrown)
	{
		logger.warn("", thrown);
	}

	public void warn(String msg, Throwable thrown)
	{
		logger.warn(msg, thrown);
	}

	public void info(String msg, Object... args)
	{
		logger.info(format(msg, args));
	}

	public void info(Throwable thrown)
	{
		logger.info("", thrown);
	}

	public void info(String msg, Throwable thrown)
	{
		logger.info(msg, thrown);
	}

	public boolean isDebugEnabled()
	{
		return logger.isDebugEnabled();
	}

	public void setDebugEnabled(boolean enabled)
	{
	}

	public void debug(String msg, Object... args)
	{
		if (logger.isDebugEnabled())
			logger.debug(format(msg, args));
	}

	public void debug(String msg, long value)
	{
		if (logger.isDebugEnabled())
			logger.debug(format(msg, value));
	}

	public void debug(Throwable thrown)
	{
		logger.debug("", thrown);
	}

	public void debug(String msg, Throwable thrown)
	{
		logger.debug(msg, thrown);
	}

	public org.eclipse.jetty.util.log.Logger getLogger(String name)
	{
		return new JettyLoggerAdapter(name);
	}

	public void ignore(Throwable ignored)
	{
		if (logger.isDebugEnabled())
			logger.debug("Ignored", ignored);
	}
}
