/*
 * Streams of byte packets: the largest packet, which is also how far a reader of such a
 * stream may have to push back.
 */
package oracle.sysman.gcagent.util.streams;

public class BytePacketInputStream
{
    public static final int MAX_BUFFER_SIZE = 64 * 1024;
}
