/*
 * The proxy's one link to the agent that runs it: its stdout carries the requests of all endpoints
 * and channels, and its stdin the agent's responses, matched to their requests by id. An out
 * thread sends the out queue, an in thread reads the responses and wakes the waiting caller. A
 * request can be terminated while it waits, which tells the agent to end it and makes the caller
 * get a TerminatedException. An EXIT message from the agent shuts the proxy down.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.common.msgserializer.ErrorHandler;
import oracle.sysman.gcagent.common.msgserializer.InThread;
import oracle.sysman.gcagent.common.msgserializer.Message;
import oracle.sysman.gcagent.common.msgserializer.MessageHandler;
import oracle.sysman.gcagent.common.msgserializer.MessageTypeManager;
import oracle.sysman.gcagent.common.msgserializer.OutThread;
import oracle.sysman.gcagent.common.msgserializer.persister.PersisterMessageReceiver;
import oracle.sysman.gcagent.common.msgserializer.persister.PersisterMessageSender;
import oracle.sysman.gcagent.omsproxy.forwarder.MessageType;
import oracle.sysman.gcagent.omsproxy.forwarder.PersistenceManager;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Information;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Request;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Response;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.StreamingBlock;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.StreamingRequest;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.TerminationRequest;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.TerminationResponse;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class MultiplexPipe
{
	/**
	 * Capacity of the out queue; a full queue makes submitters wait.
	 */
	public static final ConfigProperty<Integer> proxyQueuesSize = Config.newIntProperty("_proxyQueuesSize", 200);
	private static final String IDENTITY = "fproxy";
	private static final Logger logger = LoggingManager.getLogger(MultiplexPipe.class);
	private static final MultiplexPipe instance = new MultiplexPipe();

	private final AtomicLong idCounter = new AtomicLong();
	private final AtomicLong terminatedCount = new AtomicLong();
	/** Requests sent and not yet answered or collected, by id. */
	private final Map<String, RequestControl> pending = new ConcurrentHashMap<String, RequestControl>();
	private LinkedBlockingQueue<Message<MessageType>> outQueue;
	private PersisterMessageSender<MessageType> sender;
	private PersisterMessageReceiver<MessageType> receiver;
	private OutThread<MessageType> outThread;
	private InThread inThread;

	private MultiplexPipe()
	{
	}

	public static MultiplexPipe getInstance()
	{
		return instance;
	}

	/**
	 * Starts the out thread that writes to out and the in thread that reads in. Errors of either
	 * (including the end of in) go to errorHandler.
	 */
	public synchronized void init(PrintStream out, InputStream in, ErrorHandler errorHandler) throws IOException
	{
		PersistenceManager pManager = new PersistenceManager();
		outQueue = new LinkedBlockingQueue<Message<MessageType>>(Math.max(proxyQueuesSize.get(), 1));
		sender = new PersisterMessageSender<MessageType>(out, pManager, IDENTITY);
		outThread = new OutThread<MessageType>(sender, outQueue, errorHandler, IDENTITY);
		outThread.start(FPMain.class.getSimpleName() + "_OutThread");

		MessageTypeManager<MessageType> mtManager = new MessageTypeManager<MessageType>(MessageType.class);
		MessageHandler responseHandler = new MessageHandler()
		{
			public void received(Object message)
			{
				responseReceived((Response) message);
			}
		};
		mtManager.registerMessageType(MessageType.RESP, responseHandler);
		mtManager.registerMessageType(MessageType.TRESP, responseHandler);
		mtManager.registerMessageType(MessageType.EXIT, new MessageHandler()
		{
			public void received(Object message)
			{
				logger.info("The agent closed the connection, shutting down");
				// Stops reading first, so the end of the stream that follows is no error
				inThread.stop();
				FPMain.getInstance().shutdownSignal();
			}
		});
		receiver = new PersisterMessageReceiver<MessageType>(in, pManager, mtManager, errorHandler, IDENTITY);
		inThread = new InThread(receiver, errorHandler, IDENTITY);
		inThread.start(FPMain.class.getSimpleName() + "_InThread");
	}

	/**
	 * Stops both threads and ends every waiting request as terminated.
	 */
	public synchronized void shutdown()
	{
		if (inThread != null)
			inThread.stop();
		if (outThread != null)
			outThread.stop();
		for (RequestControl control : pending.values())
			control.done(null, true);
		pending.clear();
	}

	public void submit(Information information) throws InterruptedException
	{
		outQueue.put(information);
	}

	/**
	 * Sends the request and waits for its response.
	 */
	public Response submit(Request request) throws InterruptedException, TerminatedException
	{
		return submitWithControl(request).getResponse();
	}

	/**
	 * Sends the request; its body follows through the returned stream.
	 */
	public RequestStreaming submit(StreamingRequest request) throws InterruptedException
	{
		RequestStreaming streaming = new RequestStreaming(request);
		send(streaming);
		return streaming;
	}

	/**
	 * Sends the request and returns at once with a handle to wait for or terminate it.
	 */
	public RequestControl submitWithControl(Request request) throws InterruptedException
	{
		RequestControl control = new RequestControl(request);
		send(control);
		return control;
	}

	private void send(RequestControl control) throws InterruptedException
	{
		Request request = control.request;
		request.setId("R" + idCounter.incrementAndGet());
		pending.put(request.getId(), control);
		if (logger.isDebugEnabled())
			logger.debug("Submitting " + request);
		outQueue.put(request);
	}

	public void submitStopCommand() throws InterruptedException
	{
		submitCommand(Information.COMMAND.STOP);
	}

	public void submitBounceCommand() throws InterruptedException
	{
		submitCommand(Information.COMMAND.BOUNCE);
	}

	private void submitCommand(Information.COMMAND command) throws InterruptedException
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("command", command.name());
		submit(new Information(Information.TYPE.CONTROL, headers));
	}

	private void responseReceived(Response response)
	{
		RequestControl control = pending.get(response.getId());
		if (control == null)
		{
			if (logger.isDebugEnabled())
				logger.debug("No request waits for response " + response);
			return;
		}
		control.done(response, response instanceof TerminationResponse);
	}

	/**
	 * Figures of the pipe, as a new map the caller may add to.
	 */
	public Map<String, String> getMetrics()
	{
		Map<String, String> metrics = new HashMap<String, String>();
		metrics.put("PendingRequests", Integer.toString(pending.size()));
		metrics.put("SubmittedRequests", Long.toString(idCounter.get()));
		metrics.put("TerminatedRequests", Long.toString(terminatedCount.get()));
		if (outQueue != null)
			metrics.put("OutQueueSize", Integer.toString(outQueue.size()));
		if (sender != null)
			metrics.put("BytesSent", Long.toString(sender.getByteCount()));
		if (receiver != null)
			metrics.put("BytesReceived", Long.toString(receiver.getByteCount()));
		return metrics;
	}

	/**
	 * Drops the requests that were answered or terminated but whose caller never collected them.
	 */
	public void doCleanup()
	{
		for (Iterator<RequestControl> it = pending.values().iterator(); it.hasNext();)
		{
			if (it.next().isDone())
				it.remove();
		}
	}

	/**
	 * A request sent through the pipe: wait for its response or terminate it.
	 */
	public class RequestControl
	{
		protected final Request request;
		private final CountDownLatch latch = new CountDownLatch(1);
		private volatile Response response;
		private volatile boolean terminated;

		protected RequestControl(Request request)
		{
			this.request = request;
		}

		private synchronized void done(Response response, boolean terminated)
		{
			if (isDone())
				return;
			this.response = response;
			this.terminated = terminated;
			if (terminated)
				terminatedCount.incrementAndGet();
			latch.countDown();
		}

		public boolean isDone()
		{
			return latch.getCount() == 0;
		}

		public Response getResponse() throws InterruptedException, TerminatedException
		{
			try
			{
				latch.await();
			}
			finally
			{
				if (isDone())
					pending.remove(request.getId());
			}
			if (terminated)
				throw new TerminatedException("Request " + request.getId() + " was terminated");
			return response;
		}

		/**
		 * Tells the agent to end the request and ends the wait for it.
		 */
		public void terminate()
		{
			if (isDone())
				return;
			TerminationRequest termination = new TerminationRequest(request.getEndPoint(), request.getChannel());
			termination.setId(request.getId());
			outQueue.offer(termination);
			done(null, true);
		}
	}

	/**
	 * A streaming request: its body goes as blocks, the last one sent by close.
	 */
	public class RequestStreaming extends RequestControl
	{
		protected RequestStreaming(StreamingRequest request)
		{
			super(request);
		}

		public void write(byte[] bytes) throws InterruptedException
		{
			outQueue.put(new StreamingBlock(request.getId(), bytes, false));
		}

		public void close() throws InterruptedException
		{
			outQueue.put(new StreamingBlock(request.getId(), null, true));
		}
	}

	public static class TerminatedException extends Exception
	{
		public TerminatedException(String message)
		{
			super(message);
		}
	}
}
