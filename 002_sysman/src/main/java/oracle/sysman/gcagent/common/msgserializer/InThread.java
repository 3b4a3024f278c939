/*
 * Reads one stream's messages on a thread of its own and hands each to its handler through the
 * receiver, until stopped or the stream fails. A failure (including the end of the stream) goes to
 * the error handler unless the thread is stopping; stop closes the receiver so a blocked read ends.
 */
package oracle.sysman.gcagent.common.msgserializer;

import oracle.sysman.common.services.logging.Logger;
import oracle.sysman.common.services.logging.LoggingService;
import oracle.sysman.common.services.thread.StoppableRunnable;

public class InThread extends StoppableRunnable
{
	private static final Logger logger = LoggingService.getLogger(InThread.class);
	private MessageReceiver receiver;
	private ErrorHandler errorHandler;
	private String identity;

	public InThread(MessageReceiver receiver, ErrorHandler errorHandler, String identity)
	{
		this.receiver = receiver;
		this.errorHandler = errorHandler;
		this.identity = identity;
	}

	@Override
	protected void doRun()
	{
		try
		{
			while (!isStopping())
			{
				receiver.readNextMessage();
			}
		}
		catch (Throwable e)
		{
			if (isStopping())
			{
				if (logger.isFineEnabled())
					logger.fine(getIdentityStr() + "Stopped reading: " + e);
			}
			else if (errorHandler != null)
			{
				errorHandler.reportError(e);
			}
			else
			{
				logger.warn(getIdentityStr() + "Failed to read a message", e);
			}
		}
	}

	@Override
	public void stop()
	{
		super.stop();
		try
		{
			receiver.close();
		}
		catch (Throwable e)
		{
			logger.warn(getIdentityStr() + "Failed to close the receiver", e);
		}
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + ":" + identity;
	}
}
