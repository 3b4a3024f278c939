/*
 * Stream helpers: copying a stream to another, and converting the bytes of character streams
 * between UTF-8 (what a client sends and reads) and the platform's encoding (what the agent's
 * processes read and write).
 */
package oracle.sysman.gcagent.common.streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public class StreamUtils
{
  /** Converts streams between one character encoding and the platform's. */
  public static class CharsetConverter
  {
    CharsetConverter(Charset charset)
    {
      m_charset = charset;
    }

    /** The bytes of the stream, read in this encoding, in the platform's encoding. */
    public InputStream convertFrom(InputStream in)
    {
      final Reader reader = new InputStreamReader(in, m_charset);
      return new InputStream()
      {
        public int read() throws IOException
        {
          while (m_pos >= m_bytes.length)
          {
            int count = reader.read(m_chars);
            if (count < 0)
              return -1;
            m_bytes = new String(m_chars, 0, count).getBytes(Charset.defaultCharset());
            m_pos = 0;
          }
          return m_bytes[m_pos++] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
          if (len == 0)
            return 0;
          int first = read();
          if (first < 0)
            return -1;
          b[off] = (byte)first;
          int count = Math.min(len - 1, m_bytes.length - m_pos);
          System.arraycopy(m_bytes, m_pos, b, off + 1, count);
          m_pos += count;
          return count + 1;
        }

        public void close() throws IOException
        {
          reader.close();
        }

        private final char[] m_chars = new char[8192];
        private byte[] m_bytes = new byte[0];
        private int m_pos;
      };
    }

    /**
     * A stream that takes bytes in the platform's encoding and writes them in this encoding; the
     * bytes of a character that one write splits wait for the next.
     */
    public OutputStream convertTo(OutputStream out)
    {
      final Writer writer = new OutputStreamWriter(out, m_charset);
      final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
        .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
      return new OutputStream()
      {
        public void write(int b) throws IOException
        {
          write(new byte[] { (byte)b }, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
          ByteBuffer in = ByteBuffer.allocate(m_pending.remaining() + len).put(m_pending).put(b, off, len);
          in.flip();
          CharBuffer chars = CharBuffer.allocate((int)(in.remaining() * decoder.maxCharsPerByte()) + 1);
          decoder.decode(in, chars, false);
          writer.write(chars.array(), 0, chars.position());
          m_pending = in;
        }

        private ByteBuffer m_pending = ByteBuffer.allocate(0);

        public void flush() throws IOException
        {
          writer.flush();
        }

        public void close() throws IOException
        {
          writer.close();
        }
      };
    }

    private final Charset m_charset;
  }

  public static CharsetConverter getUTF8Converter()
  {
    return s_utf8;
  }

  /** Copies the input to its end to the output; neither is closed. */
  public static void pipeStreams(InputStream in, OutputStream out) throws IOException
  {
    byte[] buffer = new byte[8192];
    int count;
    while ((count = in.read(buffer)) >= 0)
      out.write(buffer, 0, count);
    out.flush();
  }

  private static final CharsetConverter s_utf8 = new CharsetConverter(StandardCharsets.UTF_8);
}
