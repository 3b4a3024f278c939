/*
 * Reads framed messages written by PersisterMessageSender from a stream, turns each into a typed
 * Message through MessagePersisterManager, and passes it to the handler registered for its type.
 * Every frame starts with COMM_PREFIX and an opcode; keep-alive frames are skipped. Each frame
 * read restarts the alive timer run by an inner monitor thread, which reports an error if no frame
 * arrives within the timeout. Byte arrays inside a message carry a magic byte and a 4-byte length,
 * bounded by a configurable maximum. Both limits are read from configuration once per process and
 * cached in static fields.
 */
package oracle.sysman.gcagent.common.msgserializer.persister;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.sysman.common.GeneralUtils;
import oracle.sysman.common.services.config.ConfigService;
import oracle.sysman.common.services.logging.Logger;
import oracle.sysman.common.services.logging.LoggingService;
import oracle.sysman.common.services.thread.StoppableRunnable;
import oracle.sysman.common.streams.ByteCountInputStream;
import oracle.sysman.common.streams.DiagInputStream;
import oracle.sysman.gcagent.common.msgserializer.ErrorHandler;
import oracle.sysman.gcagent.common.msgserializer.Message;
import oracle.sysman.gcagent.common.msgserializer.MessageHandler;
import oracle.sysman.gcagent.common.msgserializer.MessageReceiver;
import oracle.sysman.gcagent.common.msgserializer.MessageTypeManager;

public class PersisterMessageReceiver<T extends Enum<?>> implements MessageReceiver
{
	/** Configuration parameter to control max size of an encoded byte array */
	public static final String CONF_PARAM_MAX_BYTE_ARR_SIZE = "_persisterMaxByteArraySize";
	/** Default max size of an encoded byte array */
	public static final int CONF_PARAM_MAX_BYTE_ARR_SIZE_DEF = 640000;
	/** Configuration parameter to control alive timeout */
	public static final String CONF_PARAM_ALIVE_TIMEOUT_MS = "_persisterAliveTimeout";
	/** Default value of alive timeout */
	public static final int CONF_PARAM_ALIVE_TIMEOUT_MS_DEF = 10000;// 10 seconds
	
	private static final Logger logger = LoggingService.getLogger(PersisterMessageReceiver.class);
	/**
	 * -1 means not yet loaded; getMaxArraySize and getAliveTimeout fill these on first use.
	 */
	private static int maxByteArraySize = -1;
	private static int aliveTimeout = -1;

	/**
	 * Kept apart from in so the byte count still covers the source stream after init wraps in with
	 * a diagnostic stream.
	 */
	private ByteCountInputStream byteCounter;
	private InputStream in;
	private MessagePersisterManager<T> persistManager;
	private MessageTypeManager<?> mtManager;
	private MonitorAliveThread monitorThread;
	private String identity;

	/**
	 * @param in
	 * @param persistManager
	 * @param mtManager
	 */
	public PersisterMessageReceiver(InputStream in, MessagePersisterManager<T> persistManager,
			MessageTypeManager<?> mtManager)
	{
		this(in, persistManager, mtManager, null);
	}
	/**
	 * @param in
	 * @param persistManager
	 * @param mtManager
	 * @param errorHandler
	 */
	public PersisterMessageReceiver(InputStream in, MessagePersisterManager<T> persistManager,
			MessageTypeManager<?> mtManager, ErrorHandler errorHandler)
	{
		this(in, persistManager, mtManager, errorHandler, null);
	}
	
	/**
	 * @param in
	 * @param persistManager
	 * @param mtManager
	 * @param errorHandler
	 * @param identity
	 */
	public PersisterMessageReceiver(InputStream in, MessagePersisterManager<T> persistManager,
			MessageTypeManager<?> mtManager, ErrorHandler errorHandler, String identity)	
	{
		GeneralUtils.checkNullArg(in, "Null in");
		GeneralUtils.checkNullArg(persistManager, "Null persistManager");
		GeneralUtils.checkNullArg(mtManager, "Null mtManager");
		// The counting wrapper goes innermost, beneath any diagnostic wrapper added later.
		this.byteCounter = new ByteCountInputStream(in);
		this.in = byteCounter;
		this.persistManager = persistManager;
		this.mtManager = mtManager;
		this.identity = identity;

		// A timeout of 0 starts no monitor thread. identity is assigned above, before toString()
		// is used to name the thread.
		int curAliveTimeout = getAliveTimeout();
		if (curAliveTimeout > 0)
		{
			this.monitorThread = new MonitorAliveThread(curAliveTimeout, errorHandler);
			monitorThread.start(toString());
		}
	}

	/**
	 * Set diagnostic output
	 * 
	 * @throws IOException
	 */
	public void init(File diagFile) throws IOException
	{
		OutputStream out = null;
		// A null file leaves the stream unchanged; otherwise the file is opened, truncating any
		// content, and handed to init(OutputStream).
		if (diagFile != null)
		{
			out = new FileOutputStream(diagFile);
		}
		init(out);
	}

	public void init(OutputStream out) throws IOException
	{
		if (out != null)
		{
			// Wraps the current stream, so only bytes read after this call pass through the
			// diagnostic wrapper; calling init twice stacks two wrappers.
			this.in = new DiagInputStream(in, out, true);
		}
	}

	@Override
	public void readNextMessage() throws IOException, ClassNotFoundException
	{
		MessageInfo<T> msgInfo = readMessage();
		// Handlers are looked up by the enum constant's name; a type with no handler is logged and
		// its message dropped, and the next call can still read the following frame.
		MessageHandler handler = mtManager.getHandler(msgInfo.getType().name());

		if (handler == null)
		{
			logger.severe(getClass().getSimpleName() + ": No handler for id [" + msgInfo.getType().name() + "]");
		}
		else
		{
			handler.received(msgInfo.getMessage());
		}
	}

	@Override
	public void close() throws IOException
	{
		// Closes the stream first, then stops the monitor thread.
		try
		{
			in.close();
		}
		finally
		{
			if (monitorThread != null)
			{
				monitorThread.stop();
			}
		}
	}

	@Override
	public long getByteCount()
	{
		return byteCounter.getByteCount();
	}
	
	@Override
	public String toString()
	{
		if (identity == null)
		{
			return super.toString();
		}
		return getClass().getSimpleName() + ":" + identity;
	}

	protected MessageInfo<T> readMessage() throws IOException
	{
		while (true)
		{
			// Frame header: three prefix bytes, then one opcode byte. A prefix mismatch means the
			// stream is out of step, so reading stops with MalformedByteInputException rather than
			// trying to resync.
			byte[] array = new byte[PersisterMessageSender.COMM_PREFIX.length];
			readNBytes(array);
			if (!Arrays.equals(PersisterMessageSender.COMM_PREFIX, array))
			{
				throw new MalformedByteInputException(
						"Wrong prefix to mesasage: " + Arrays.toString(array));
			}

			// Inputs are being read, reset the alive timeout
			resetAliveTimeout();
			
			// The cast to byte lets the value match byte constants such as COMM_ALIVE, (byte)0xB5,
			// which is negative; without it read returns 181 and no case matches. An end-of-stream
			// -1 becomes byte -1 and ends in EOFException.
			byte opCode = (byte)in.read();
			switch (opCode)
			{
			// Alive frames have no body; after the timer reset above, the loop reads the next
			// frame, so callers only ever get real messages.
			case PersisterMessageSender.COMM_ALIVE:
				// Just a keep alive message
				// Ignore, loop and read the next message
				break;
			case PersisterMessageSender.COMM_MESSGAE:
				return readMessageArrays();
			case -1:
				throw new EOFException();
			default:
				throw new MalformedByteInputException("Unknown message OP code: " + opCode);
			}
		}
	}

	private void resetAliveTimeout() throws PersisterTimeoutException
	{
		if (monitorThread != null)
		{
			monitorThread.reset();
		}
	}
	
	private MessageInfo<T> readMessageArrays() throws IOException, MalformedByteInputException
	{
		// Message body: the encoded type array, one byte giving the array count (0 to
		// MESSAGE_MAX_NUM_ARR), then that many arrays.
		byte[] typeBytes = readByteArray();
		T type = persistManager.decodeType(typeBytes);
		// A single byte; -1 at end of stream falls below 0 and is reported as a bad count.
		int length = in.read();
		if (length < 0 || length > PersisterMessageSender.MESSAGE_MAX_NUM_ARR)
		{
			throw new MalformedByteInputException("Bad number of arrays: " + length);
		}
		ArrayList<byte[]> arrays = new ArrayList<byte[]>(length);
		for (int i = 0; i < length; ++i)
		{
			arrays.add(readByteArray());
		}
		// All arrays are read before the persister lookup, so even when it fails the whole message
		// has been consumed from the stream.
		MessagePersister<T> persister = persistManager.getPersister(type);
		if (persister == null)
		{
			throw new IllegalStateException("Missing persister for " + type);
		}
		Message<T> message = persister.decode(arrays);
		return new MessageInfo<T>(message, type);
	}

	protected byte[] readByteArray() throws IOException
	{
		byte[] array = new byte[5];// Header of an array contains magic number
									// (first byte) and a length (next 4 bytes)
		readNBytes(array);
		if (array[0] != PersisterMessageSender.BYTE_ARR_MAGIC)
		{
			throw new MalformedByteInputException("Bad magic number at array header (was " + array[0] + " instead of " + PersisterMessageSender.BYTE_ARR_MAGIC+")");
		}

		// ByteBuffer reads big-endian by default, so header bytes 0x45 00 00 01 2C give a length
		// of 300.
		int length = ByteBuffer.wrap(array).getInt(1);
		// A length of -1, which the sender writes for a null array, gives null, and that null goes
		// into the list passed to the persister; any other negative length does the same.
		if (length < 0)
		{
			return null;
		}
		
		// A maximum of 0 or less turns the check off; with the default 640000, a declared length
		// of 700000 is rejected before any buffer is allocated.
		int maxSize = getMaxArraySize(); 
		if (maxSize > 0 && length > maxSize)
		{
			throw new MalformedByteInputException("Bad array length: " + length + " (maximum allowed: "+maxSize+")");
		}

		array = new byte[length];
		readNBytes(array);
		return array;
	}
	
	private void readNBytes(byte[] array) throws IOException
	{
		int offset = 0;
		int num = 0;
		// read may return fewer bytes than asked, so the loop keeps reading until the array is
		// full or read returns -1. For example, a 5-byte header that ends after 3 bytes gives
		// "Expecting 5 bytes but only got 3".
		while (offset < array.length && (num = in.read(array, offset, array.length - offset)) >= 0)
		{
			offset += num;
		}
		
		if (offset < array.length)
		{
			throw new EOFException("Expecting "+array.length+" bytes but only got "+offset);
		}
	}

	/** @return max allowed size for an encoded byte array */
	public static int getMaxArraySize()
	{
		// Double-checked lazy load: the property is parsed once per process, with the default
		// passed to GeneralUtils.parseInt, and the result is shared by all receivers.
		if (maxByteArraySize < 0)
		{
			synchronized (PersisterMessageReceiver.class)
			{
				if (maxByteArraySize < 0)
				{
					String paramVal = ConfigService.getInstance().getProperty(CONF_PARAM_MAX_BYTE_ARR_SIZE);
					maxByteArraySize = GeneralUtils.parseInt(paramVal, CONF_PARAM_MAX_BYTE_ARR_SIZE_DEF);
				}
			}
		}
		return maxByteArraySize;
	}
	
	/** @return length of alive timeout in milliseconds */
	public static int getAliveTimeout()
	{
		if (aliveTimeout < 0)
		{
			synchronized (PersisterMessageReceiver.class)
			{
				if (aliveTimeout < 0)
				{
					String paramVal = ConfigService.getInstance().getProperty(CONF_PARAM_ALIVE_TIMEOUT_MS);
					aliveTimeout = GeneralUtils.parseInt(paramVal, CONF_PARAM_ALIVE_TIMEOUT_MS_DEF);
					// Negative values are clamped to 0, so the cached value is never below 0 and
					// never reloaded. 0 means no monitor here, and no keep-alive thread in
					// PersisterMessageSender.
					if (aliveTimeout < 0)
					{
						aliveTimeout = 0;
					}
				}
			}
		}
		return aliveTimeout;
	}

	/**
	 * Pairs the decoded message with its type so readNextMessage can find the handler by the
	 * type's name.
	 */
	private static class MessageInfo<T extends Enum<?>>
	{
		private Message<T> message;
		private T type;
		
		public MessageInfo(Message<T> message, T type)
		{
			super();
			this.message = message;
			this.type = type;
		}
		public Message<T> getMessage()
		{
			return message;
		}
		public T getType()
		{
			return type;
		}
	}

	public static class MalformedByteInputException extends IOException
	{
		public MalformedByteInputException(String message)
		{
			super(message);
		}
	}
	
	public static class PersisterTimeoutException extends IOException
	{
		public PersisterTimeoutException(String message)
		{
			super(message);
		}
	}
	
	/**
	 * Watchdog that waits on its own monitor until the deadline lastResetTS + timeoutInMs; reset
	 * moves the deadline forward and wakes it. It exits after the first timeout it reports.
	 */
	private class MonitorAliveThread extends StoppableRunnable
	{
		private long timeoutInMs;
		private long lastResetTS;
		private boolean updated;
		private ErrorHandler errorHandler;
		
		public MonitorAliveThread(long timeoutInMs, ErrorHandler errorHandler)
		{
			this.timeoutInMs = timeoutInMs;
			this.errorHandler = errorHandler;
		}
		
		/**
		 * Called from the reading thread for every frame. It can only enter while doRun is inside
		 * wait, since both are synchronized on this object.
		 */
		public synchronized void reset()
		{
			if (timeoutInMs <= 0)
			{
				return;
			}
			lastResetTS = System.currentTimeMillis();
			// When the thread is not running, only the timestamp changes, and doRun picks it up
			// when it starts.
			if (isRunning())
			{
				updated = true;
				notifyAll();
			}
		}
		
		@Override
		public String toString()
		{
			if (identity == null)
			{
				return super.toString();
			}
			return getClass().getSimpleName() + ":" + identity;
		}
		
		@Override
		protected synchronized void doRun()
		{
			try
			{
				// Zero means no frame has been seen yet, so the first deadline counts from the
				// start of the thread.
				if (lastResetTS == 0)
				{
					lastResetTS = System.currentTimeMillis();
				}
				
				while (true)
				{
					if (isStopping())
					{
						return;
					}
					// Clearing updated before the wait lets a reset during the wait be noticed;
					// the outer loop then recomputes the deadline from the new lastResetTS.
					// Example: a timeout of 10000 and a reset at 1000 give a deadline of 11000.
					updated = false;
					// Wait an additional interval for alive timeout
					long waitUntil = lastResetTS + timeoutInMs;
					
					// Spurious wakeup/interrupt protection
					long lastCurrentTimeMillis = System.currentTimeMillis();
					// wait can return early through a spurious wakeup, so the clock is checked
					// again and the wait repeated for the time left, until stop, reset or
					// deadline.
					while (!isStopping() && !updated && lastCurrentTimeMillis < waitUntil)
					{
						wait(waitUntil - lastCurrentTimeMillis);
						lastCurrentTimeMillis = System.currentTimeMillis();
					}
					
					// Only a deadline that passed with no reset and no stop counts as a timeout.
					if (isStopping() || updated || lastCurrentTimeMillis < waitUntil)
					{
						continue;
					}
					PersisterTimeoutException timeoutError = new PersisterTimeoutException("More than "+ timeoutInMs + " ms passed since last alive (last=" + lastResetTS + ", current=" + lastCurrentTimeMillis + ")");
					// With an error handler the timeout goes to it; otherwise it is only logged.
					// Either way the loop then ends and the watchdog exits.
					if (errorHandler != null)
					{
						errorHandler.reportError(timeoutError);
					}
					else {
						logger.warn("Alive Timeout", timeoutError);
					}
					
					// Timeout, report error and exit
					break;
				}
			}
			catch (InterruptedException ie)
			{
				if (logger.isFineEnabled())
				{
					logger.fine(getIdentityStr() + "Interrupted");
				}
			}
			catch (Throwable e)
			{
				logger.warn(this.getClass().getSimpleName() + " exit due to an error", e);
			}
		}
	}
}
