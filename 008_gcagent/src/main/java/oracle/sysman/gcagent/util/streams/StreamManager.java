/*
 * Hands out pipe streamers: a streamer copies packets from a byte packet input stream to a packet
 * output stream in the calling thread until the input ends, counting what it moves and showing
 * which operation it is in, so that a watcher can tell a stalled pipe from a busy one.
 */
package oracle.sysman.gcagent.util.streams;

import java.io.IOException;

import oracle.sysman.gcagent.common.streams.PacketOutputStream;

public class StreamManager
{
    /** Which way a pipe moves data: to the agent's process (its stdin) or from it. */
    public static enum StreamDirection
    {
        TO_AGENT, FROM_AGENT
    }

    private static final StreamManager instance = new StreamManager();

    public static StreamManager getInstance()
    {
        return instance;
    }

    private StreamManager()
    {
    }

    /**
     * @param closeOutput close the output stream once the input has ended
     */
    public PipeStreamer getPipeStreamer(BytePacketInputStream input, PacketOutputStream output, boolean closeOutput,
                                        StreamDirection direction)
    {
        return new PipeStreamer(input, output, closeOutput, direction);
    }

    public static class PipeStreamer
    {
        private final BytePacketInputStream input;

        private final PacketOutputStream output;

        private final boolean closeOutput;

        private final StreamDirection direction;

        private final PipeStreamStats stats = new PipeStreamStats();

        private long interIODelay = 0;

        private StreamOperation currentOperation = new StreamOperation(StreamOperation.OperationType.NONE, 0);

        private PipeStreamer(BytePacketInputStream input, PacketOutputStream output, boolean closeOutput,
                             StreamDirection direction)
        {
            this.input = input;
            this.output = output;
            this.closeOutput = closeOutput;
            this.direction = direction;
        }

        /** Milliseconds to wait after each packet written. */
        public void setInterIODelay(long interIODelay)
        {
            this.interIODelay = interIODelay;
        }

        public PipeStreamStats getPipeStreamStats()
        {
            return stats;
        }

        public long getStreamedBytes()
        {
            return stats.getBytes();
        }

        public synchronized StreamOperation getCurrentOperation()
        {
            return currentOperation;
        }

        private synchronized void setOperation(StreamOperation.OperationType type)
        {
            currentOperation = new StreamOperation(type, currentOperation.getSequence() + 1);
        }

        /**
         * Copies packets until the input ends; returns then, or throws what reading or writing threw.
         */
        public void startPipe() throws IOException, InterruptedException
        {
            stats.started();
            try
            {
                while (true)
                {
                    setOperation(StreamOperation.OperationType.READ);
                    byte[] packet = input.readPacket();
                    if (packet == null)
                        break;
                    setOperation(StreamOperation.OperationType.WRITE);
                    output.writePacket(packet, 0, packet.length);
                    stats.streamed(packet.length);
                    if (interIODelay > 0)
                        Thread.sleep(interIODelay);
                }
            }
            finally
            {
                setOperation(StreamOperation.OperationType.NONE);
                if (closeOutput)
                    output.close();
            }
        }

        public String toString()
        {
            return "PipeStreamer[" + direction + ", " + stats + "]";
        }
    }
}
