/*
 * Sends the messages of a queue through a sender on a thread of its own, in queue order, until
 * stopped; then closes the sender. A send failure goes to the error handler and ends the thread.
 */
package oracle.sysman.gcagent.common.msgserializer;

import java.util.concurrent.BlockingQueue;

import oracle.sysman.common.services.logging.Logger;
import oracle.sysman.common.services.logging.LoggingService;
import oracle.sysman.common.services.thread.StoppableRunnable;

public class OutThread<T extends Enum<?>> extends StoppableRunnable
{
	private static final Logger logger = LoggingService.getLogger(OutThread.class);
	private MessageSender<T> sender;
	private BlockingQueue<Message<T>> queue;
	private ErrorHandler errorHandler;
	private String identity;

	public OutThread(MessageSender<T> sender, BlockingQueue<Message<T>> queue, ErrorHandler errorHandler, String identity)
	{
		this.sender = sender;
		this.queue = queue;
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
				Message<T> message;
				try
				{
					message = queue.take();
				}
				catch (InterruptedException e)
				{
					return;
				}
				sender.send(message);
			}
		}
		catch (Throwable e)
		{
			if (errorHandler != null && !isStopping())
				errorHandler.reportError(e);
			else
				logger.warn(getIdentityStr() + "Failed to send a message", e);
		}
		finally
		{
			try
			{
				sender.close();
			}
			catch (Throwable e)
			{
				if (logger.isFineEnabled())
					logger.fine(getIdentityStr() + "Failed to close the sender: " + e);
			}
		}
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + ":" + identity;
	}
}
