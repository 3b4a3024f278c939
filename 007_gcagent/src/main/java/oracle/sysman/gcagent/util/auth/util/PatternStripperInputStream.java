/*
 * Passes a stream on with every occurrence of a byte pattern taken out (e.g. a marker the
 * authenticator writes into the process output).
 */
package oracle.sysman.gcagent.util.auth.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

public class PatternStripperInputStream extends FilterInputStream
{
    private final PushbackInputStream pin;
    private final byte[] pattern;

    /**
     * Only the first length bytes of pattern are used, copied. The pushback buffer must hold
     * pattern length minus one bytes, or unread throws IOException.
     */
    public PatternStripperInputStream(PushbackInputStream in, byte[] pattern, int length)
    {
        super(in);
        this.pin = in;
        this.pattern = java.util.Arrays.copyOf(pattern, length);
    }

    @Override
    public int read() throws IOException
    {
        while (true)
        {
            int c = pin.read();
            // An empty pattern turns stripping off, and a byte unlike the first pattern byte
            // passes straight through.
            if (c == -1 || pattern.length == 0 || (byte) c != pattern[0])
                return c;
            // Near end of stream this returns fewer bytes, so a partial pattern there fails to
            // match and is passed through.
            byte[] rest = pin.readNBytes(pattern.length - 1);
            boolean match = rest.length == pattern.length - 1;
            for (int i = 0; match && i < rest.length; i++)
                match = rest[i] == pattern[i + 1];
            // On a match the loop drops the whole pattern and reads on. With pattern "ab", the
            // input "xaabz" gives "xaz": the second a matches with b, the first does not.
            if (!match)
            {
                pin.unread(rest);
                return c;
            }
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = 0;
        while (n < len)
        {
            // After the first byte, reading goes on only while bytes are available. -2 marks the
            // point where it should stop.
            int c = (n == 0 || pin.available() > 0) ? read() : -2;
            if (c < 0)
                break;
            b[off + n++] = (byte) c;
        }
        // Returns -1 only when nothing was read and len is above 0, and 0 for len 0.
        return (n == 0 && len > 0) ? -1 : n;
    }
}
