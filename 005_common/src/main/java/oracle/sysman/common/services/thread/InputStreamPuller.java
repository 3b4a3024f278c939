/*
 * Reads a stream to its end on a thread of its own and keeps what it read as text.
 */
package oracle.sysman.common.services.thread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamPuller implements Runnable
{
    private final InputStream stream;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Thread thread;

    public InputStreamPuller(InputStream stream, String name)
    {
        this.stream = stream;
        this.thread = new Thread(this, name);
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public void run()
    {
        byte[] buf = new byte[4096];
        try
        {
            int n;
            while ((n = stream.read(buf)) != -1)
            {
                synchronized (output)
                {
                    output.write(buf, 0, n);
                }
            }
        }
        catch (IOException e)
        {
            // stream closed: keep what was read
        }
    }

    /**
     * Waits for the end of the stream, then returns all that was read; an interrupted wait
     * returns what was read so far (the thread stays interrupted).
     */
    public String getOutput()
    {
        try
        {
            thread.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        synchronized (output)
        {
            return output.toString();
        }
    }

    public void stop()
    {
        thread.interrupt();
    }
}
