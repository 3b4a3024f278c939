/*
 * A channel that runs an operating-system command for a fetchlet or job: either to completion,
 * capturing stdout and stderr, or streaming, where the caller reads the process streams.
 */
package oracle.sysman.emSDK.agent.channel;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.fetchlet.FetchletAccountControl;
import oracle.sysman.emSDK.agent.fetchlet.FetchletDiagReporter;

public interface OSChannel
{
    /**
     * Names of the channel properties passed to setupChannel.
     */
    public static enum ChannelProperty
    {
        /** who runs the command (e.g. "OSFetchlet", "Job"); part of the execution ID */
        CALLING_CONTEXT("CallingContext"),
        /** database character set name the command output is decoded from */
        CONVERT_FROM_CHARSET("ConvertFromCharset");

        private final String propName;

        ChannelProperty(String propName)
        {
            this.propName = propName;
        }

        public String getPropName()
        {
            return propName;
        }
    }

    public void setupChannel(Properties props, FetchletAccountControl tracker, FetchletDiagReporter reporter);

    public void setStdinInput(String stdinInput);

    public void runStreamingCommand(String command, Map<String, String> environment, List<String> args,
            boolean redirectErrorStream) throws IOException;

    /**
     * Runs command with args (one string, split like a shell), writes the stdin input, waits
     * for the end; timeout -1 waits without limit.
     */
    public void runCommand(String command, Map<String, String> environment, String args, boolean redirectErrorStream,
            boolean closeStdio, int timeout, boolean convert) throws IOException, InterruptedException;

    public int errorValue();

    public void terminate();

    public String stdoutOutput() throws IOException;

    public String stderrOutput() throws IOException;
}
