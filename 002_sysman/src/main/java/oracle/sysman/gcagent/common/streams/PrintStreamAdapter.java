/*
 * A PrintStream that hands on what is printed one line (record) at a time, without the line end,
 * to writeRecord; e.g. println("a") gives the record "a". A last unfinished line is handed on when
 * the stream is closed.
 */
package oracle.sysman.gcagent.common.streams;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class PrintStreamAdapter extends PrintStream
{
  protected PrintStreamAdapter()
  {
    super(new RecordOutputStream(), true);
    ((RecordOutputStream) out).adapter = this;
  }

  protected abstract void writeRecord(String str);

  private static class RecordOutputStream extends OutputStream
  {
    private PrintStreamAdapter adapter;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    @Override
    public synchronized void write(int b)
    {
      if (b == '\n')
        endRecord();
      else
        line.write(b);
    }

    private void endRecord()
    {
      String record = line.toString();
      line.reset();
      if (record.endsWith("\r"))
        record = record.substring(0, record.length() - 1);
      adapter.writeRecord(record);
    }

    @Override
    public synchronized void close()
    {
      if (line.size() > 0)
        endRecord();
    }
  }
}
