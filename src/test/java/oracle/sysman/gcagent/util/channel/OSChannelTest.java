/*
 * Runs local commands through the OS channel the channel factory hands out.
 */
package oracle.sysman.gcagent.util.channel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import oracle.sysman.emSDK.agent.channel.ChannelFactory;
import oracle.sysman.emSDK.agent.channel.OSChannel;

import org.junit.jupiter.api.Test;

/**
 * Runs real processes through the OS channel from the channel factory. It checks that stdin,
 * environment, both output streams and the exit code pass through, and that the number given to
 * runCommand, in seconds, cuts a long command short with an InterruptedException.
 */
public class OSChannelTest
{
    @Test
    public void runsCommandWithInputAndEnvironment() throws Exception
    {
        OSChannel channel = ChannelFactory.getChannelFactory().newOSChannel();
        channel.setupChannel(null, null, null);
        channel.setStdinInput("hello\n");
        // The arguments go as one shell-quoted string, so sh receives -c and the quoted script.
        // GREETING reaches the child only through the environment map.
        channel.runCommand("/bin/sh", Collections.singletonMap("GREETING", "got"),
                "-c 'read x; echo $GREETING $x; echo oops >&2; exit 4'", false, true, 5, false);
        assertEquals("got hello\n", channel.stdoutOutput());
        assertEquals("oops\n", channel.stderrOutput());
        assertEquals(4, channel.errorValue());
    }

    @Test
    public void timeoutInterruptsAndEndsTheCommand() throws Exception
    {
        OSChannel channel = ChannelFactory.getChannelFactory().newOSChannel();
        long start = System.nanoTime();
        assertThrows(InterruptedException.class,
                () -> channel.runCommand("/bin/sleep", null, "60", false, true, 1, false));
        // The 30-second bound is loose and only shows that the 60-second sleep did not run its
        // course.
        long seconds = (System.nanoTime() - start) / 1000000000L;
        assertTrue(seconds < 30, "took " + seconds + "s");
        // The cast reaches the implementation's streamingProcess. A non-zero exit status shows
        // sleep was ended rather than completing.
        assertTrue(((oracle.sysman.gcagent.util.channel.OSChannel) channel).streamingProcess.waitFor() != 0);
    }

    @Test
    public void timeoutInterruptsAfterTheGivenSeconds() throws Exception
    {
        OSChannel channel = ChannelFactory.getChannelFactory().newOSChannel();
        long start = System.nanoTime();
        assertThrows(InterruptedException.class,
                () -> channel.runCommand("/bin/sleep", null, "60", false, true, 2, false));
        // With a 2-second limit the call must return within 5 seconds, which leaves room for
        // process start and teardown.
        long millis = (System.nanoTime() - start) / 1000000L;
        assertTrue(millis < 5000, "took " + millis + " ms");
    }
}
