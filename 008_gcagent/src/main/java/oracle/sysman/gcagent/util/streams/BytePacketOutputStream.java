/*
 * Writes byte packets to an output stream: each packet goes through at once and is flushed.
 */
package oracle.sysman.gcagent.util.streams;

import java.io.IOException;
import java.io.OutputStream;

import oracle.sysman.gcagent.common.streams.PacketOutputStream;

public class BytePacketOutputStream extends PacketOutputStream
{
    private final OutputStream out;

    public BytePacketOutputStream(OutputStream out)
    {
        this.out = out;
    }

    public void writePacket(byte[] packet, int offset, int length) throws IOException
    {
        out.write(packet, offset, length);
        out.flush();
    }

    public void flush() throws IOException
    {
        out.flush();
    }

    public void close() throws IOException
    {
        out.close();
    }
}
