/*
 * A byte packet output stream that several threads write into at once (a command's stdout and
 * stderr pumps): each packet is written whole, never mixed with another thread's packet.
 */
package oracle.sysman.gcagent.util.streams;

import java.io.IOException;

public class SyncBytePacketOutputStream extends BytePacketOutputStream
{
    private final BytePacketOutputStream wrapped;

    public SyncBytePacketOutputStream(BytePacketOutputStream wrapped)
    {
        super(null);
        this.wrapped = wrapped;
    }

    public synchronized void writePacket(byte[] packet, int offset, int length) throws IOException
    {
        wrapped.writePacket(packet, offset, length);
    }

    public synchronized void flush() throws IOException
    {
        wrapped.flush();
    }

    public synchronized void close() throws IOException
    {
        wrapped.close();
    }
}
