/*
 * Writes messages in the framed format PersisterMessageReceiver reads. The persister for each
 * message's type encodes it into at most MESSAGE_MAX_NUM_ARR byte arrays, and each array is
 * written with a magic byte and a 4-byte length after a shared prefix and opcode. An inner thread
 * writes keep-alive frames at half the receiver's alive timeout, so a quiet link still resets the
 * receiver's watchdog. send and sendAlive are both synchronized on this sender, so an alive frame
 * never lands inside a message.
 */
package oracle.sysman.gcagent.common.msgserializer.persister;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import oracle.sysman.common.GeneralUtils;
import oracle.sysman.common.services.logging.Logger;
import oracle.sysman.common.services.logging.LoggingService;
import oracle.sysman.common.services.thread.StoppableRunnable;
import oracle.sysman.common.services.thread.ThreadService;
import oracle.sysman.common.streams.ByteCountOutputStream;
import oracle.sysman.common.streams.MultiOutputStream;
import oracle.sysman.gcagent.common.msgserializer.Message;
import oracle.sysman.gcagent.common.msgserializer.MessageSender;

public class PersisterMessageSender<T extends Enum<?>> implements MessageSender<T>
{
	public static final String THREAD_KEEP_ALIVE = "KeepAlive_";
	
	/** Maximum number of byte array per message */
	public static final int MESSAGE_MAX_NUM_ARR = Byte.MAX_VALUE;
	/** Common prefix of a top message */
	public static final byte[] COMM_PREFIX = new byte[] {0x06,0x06,(byte)0xFA};
	/** Message opcode */
	public static final byte COMM_MESSGAE = 0x7B;
	/** Alive opcode */
	public static final byte COMM_ALIVE = (byte)0xB5;
	/** Prefix of a byte array */
	public static final byte BYTE_ARR_MAGIC = 0x45;
	
	private ByteCountOutputStream byteCounter;
	private OutputStream out;
	private MessagePersisterManager<T> persistManager;
	private KeepAliveThread keepAliveThread;
	private static final Logger logger = LoggingService.getLogger(PersisterMessageSender.class);
	private String identity;
	
	/**
	 * @param out
	 * @param persistManager
	 */
	public PersisterMessageSender(OutputStream out, MessagePersisterManager<T> persistManager)
	{
		this(out, persistManager, null);
	}
	
	/**
	 * @param out
	 * @param persistManager
	 * @param identity used in the name of the keep alive thread
	 */
	public PersisterMessageSender(OutputStream out, MessagePersisterManager<T> persistManager, String identity)
	{
		GeneralUtils.checkNullArg(out, "Null out");
		GeneralUtils.checkNullArg(persistManager, "Null persistManager");
		this.byteCounter = new ByteCountOutputStream(out);
		this.out = byteCounter;
		this.persistManager = persistManager;
		this.identity = identity;
		
		int timeout = PersisterMessageReceiver.getAliveTimeout();
		// Example: the default 10000 ms timeout gives an alive frame every 5000 ms, two per
		// receiver window. A timeout of 0 or 1 starts no thread, which also keeps the frequency at
		// least 1 ms.
		if (timeout > 1)
		{
			int frequency = timeout / 2;
			keepAliveThread = new KeepAliveThread(frequency);
			ThreadService.getInstance().newThread(keepAliveThread, THREAD_KEEP_ALIVE + toString()).start();
		}
	}
	
	/**
	 * Set diagnostic output
	 * @throws IOException
	 */
	public void init(File diagFile) throws IOException
	{
		OutputStream out = null;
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
			// Sends every later write to both the counted stream and the diagnostic stream; only
			// the first is counted by getByteCount.
			this.out = new MultiOutputStream(new OutputStream[] {this.out, out});
		}
	}
	
	@Override
	public synchronized void send(Message<T> msg) throws IOException
	{
		T type = msg.getType();
		MessagePersister<T> persister = persistManager.getPersister(type);
		if (persister == null)
		{
			throw new IllegalStateException("No persister for [" + type + "]");
		}
		// The type bytes are written first so the receiver can pick the persister before it
		// decodes the arrays.
		byte[] typeBytes = persistManager.encodType(type);
		ArrayList<byte[]> msgBytes = persister.encode(msg);
		
		out.write(COMM_PREFIX);// It will be used to distinguish the top level message from inner messages
		out.write(COMM_MESSGAE);// Communication code
		writeByteArray(typeBytes);
		if (msgBytes.size() > MESSAGE_MAX_NUM_ARR)
		{
			throw new IllegalStateException("Message persist into too many arrays ("+msgBytes.size()+")");
		}
		// write(int) sends only the low byte, which holds the whole count because the count is at
		// most 127 here.
		out.write(msgBytes.size());
		for (byte[] bytes : msgBytes)
		{
			writeByteArray(bytes);
		}
		// Flushing after each message hands the complete frame to the underlying stream rather
		// than leaving part of it buffered.
		out.flush();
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
	
	/** Send an alive message, used by keep alive thread */
	protected synchronized void sendAlive() throws IOException
	{
		out.write(COMM_PREFIX);
		out.write(COMM_ALIVE);
		out.flush();
	}
	
	protected void writeByteArray(byte[] bytes) throws IOException
	{
		int length;
		if (bytes != null)
		{
			length = bytes.length;
		}
		else
		{
			length = -1;
		}
		// Header: magic number in the first byte, followed by the 4-byte length
		byte[] lengthInBytes = ByteBuffer.allocate(5).putInt(1, length).array();
		lengthInBytes[0] = BYTE_ARR_MAGIC;

		out.write(lengthInBytes);
		if (bytes != null)
		{
			out.write(bytes);
		}	
	}
	
	@Override
	public void close() throws IOException
	{
		try
		{
			out.close();
		}
		finally
		{
			if (keepAliveThread != null)
			{
				keepAliveThread.stop();
			}
		}
	}

	private class KeepAliveThread extends StoppableRunnable
	{
		private long frequency;
		
		public KeepAliveThread(long frequency)
		{
			this.frequency = frequency;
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
		protected void doRun()
		{
			while (!isStopping())
			{
				// Each round sleeps until sendTime; Thread.sleep can return early, so the inner
				// loop sleeps again for the rest, never less than 1 ms.
				long curTime = System.currentTimeMillis();
				// Calculate next send alive time
				long sendTime = curTime + frequency;
				try
				{
					do
					{
						long sleepTime = Math.max(sendTime - curTime, 1);
						if (logger.isFinerEnabled())
						{
							logger.finer(getIdentityStr()  + "Sleep time = " + sleepTime);
						}
						Thread.sleep(sleepTime);
						curTime = System.currentTimeMillis();
					}while (curTime < sendTime);
					// A stop during the sleep ends the round without writing; continue then
					// rechecks isStopping and leaves the loop.
					if (isStopping())
					{
						// Just received a stop signal, exit without sending alive
						continue;						
					}
					sendAlive();
				}
				catch (EOFException eof)
				{
					// An EOFException from sendAlive ends the thread. Interrupts and other errors
					// are logged, and the loop carries on until the thread is stopped.
					logger.info(getClass().getSimpleName()+": Shutting down");
					break;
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
					logger.warn(getClass().getSimpleName()+": Got an error", e);
				}
			}
		}
	}
}
