/*
 * Base of the OS channels: holds the started process and gives its streams, its wait and its
 * termination to callers that read the output themselves.
 */
package oracle.sysman.gcagent.util.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public abstract class OSStreamingChannel
{
    /** the process started by runStreamingCommand */
    protected Process streamingProcess;

    public abstract void runStreamingCommand(String command, Map<String, String> environment, List<String> args,
            boolean redirectErrorStream) throws IOException;

    public abstract void terminate();

    public InputStream getInputStream()
    {
        return streamingProcess == null ? null : streamingProcess.getInputStream();
    }

    public InputStream getErrorStream()
    {
        return streamingProcess == null ? null : streamingProcess.getErrorStream();
    }

    public OutputStream getOutputStream()
    {
        return streamingProcess == null ? null : streamingProcess.getOutputStream();
    }

    /**
     * Waits for the process to end and returns its exit code.
     */
    public int waitFor() throws InterruptedException
    {
        if (streamingProcess == null)
            throw new IllegalStateException("No process has been started");
        return streamingProcess.waitFor();
    }
}
