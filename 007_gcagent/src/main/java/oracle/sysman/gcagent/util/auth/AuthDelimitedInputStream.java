/*
 * A process stream that carries an authentication report between two delimiters: the report
 * is kept aside (getDelimBuffer) and the rest passes through.
 */
package oracle.sysman.gcagent.util.auth;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AuthDelimitedInputStream extends FilterInputStream
{
    private final byte[] begin;
    private final byte[] end;
    private final ByteArrayOutputStream delimited = new ByteArrayOutputStream();
    private boolean found;

    public AuthDelimitedInputStream(InputStream in, String begin, String end)
    {
        super(in);
        this.begin = begin.getBytes();
        this.end = end.getBytes();
    }

    /**
     * Reads on; a report at the head of the stream is taken out and kept.
     */
    @Override
    public int read() throws IOException
    {
        if (!found)
        {
            found = true;
            if (!in.markSupported())
                in = new java.io.BufferedInputStream(in);
            in.mark(begin.length);
            byte[] head = in.readNBytes(begin.length);
            if (java.util.Arrays.equals(head, begin))
            {
                int matched = 0;
                int b;
                while (matched < end.length && (b = in.read()) != -1)
                {
                    delimited.write(b);
                    matched = (b == end[matched]) ? matched + 1 : (b == end[0] ? 1 : 0);
                }
            }
            else
                in.reset();
        }
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        int c = read();
        if (c == -1)
            return -1;
        b[off] = (byte) c;
        int n = in.read(b, off + 1, len - 1);
        return n <= 0 ? 1 : n + 1;
    }

    /** the report without its end delimiter, or null when the stream had none */
    public byte[] getDelimBuffer()
    {
        if (delimited.size() == 0)
            return null;
        byte[] all = delimited.toByteArray();
        return java.util.Arrays.copyOf(all, Math.max(0, all.length - end.length));
    }
}
