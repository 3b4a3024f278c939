/*
 * Copies a child process's output stream into a writer on its own thread until the stream ends,
 * so the child never blocks on a full pipe.
 */
package oracle.sysman.agent.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class StreamPipeThread extends Thread
{
	private final Reader in;
	private final Writer out;

	public StreamPipeThread(Reader in, Writer out)
	{
		this.in = in;
		this.out = out;
		setDaemon(true);
	}

	public void run()
	{
		char[] buf = new char[4096];
		try
		{
			int n;
			while((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		}
		catch(IOException e)
		{
		}
	}
}
