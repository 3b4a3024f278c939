/*
 * Streams of byte packets: reads an input stream in packets of whatever is available, at most
 * MAX_BUFFER_SIZE bytes each, which is also how far a reader of such a stream may have to push
 * back.
 */
package oracle.sysman.gcagent.util.streams;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class BytePacketInputStream implements Closeable
{
    public static final int MAX_BUFFER_SIZE = 64 * 1024;

    private final InputStream in;

    private final byte[] buffer = new byte[MAX_BUFFER_SIZE];

    public BytePacketInputStream(InputStream in)
    {
        this.in = in;
    }

    /**
     * Blocks until at least one byte is there and returns the next packet, or null at the end of
     * the stream. The returned array is a copy; the caller may keep it.
     */
    public byte[] readPacket() throws IOException
    {
        int count = in.read(buffer, 0, buffer.length);
        if (count < 0)
            return null;
        byte[] packet = new byte[count];
        System.arraycopy(buffer, 0, packet, 0, count);
        return packet;
    }

    public void close() throws IOException
    {
        in.close();
    }

    public String toString()
    {
        return "BytePacketInputStream[" + in + "]";
    }
}
