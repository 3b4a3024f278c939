/*
 * Runs commands through the secure OS channel as the user of an auth scheme: over SSH on the
 * local sshd (127.0.0.1:2222, .ci/services.d/sshd.sh) and as the agent's own user.
 */
package oracle.sysman.gcagent.util.channel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

import oracle.sysman.emSDK.agent.auth.InvalidAuthSchemeException;
import oracle.sysman.emSDK.agent.auth.TMAgentUserAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHHostInfo;
import oracle.sysman.emSDK.agent.auth.TMSSHPasswordAuthScheme;
import oracle.sysman.emSDK.agent.channel.ChannelFactory;
import oracle.sysman.emSDK.agent.channel.OSSecureChannel;

import org.junit.jupiter.api.Test;

/**
 * Runs commands through the secure OS channel, both over SSH with a password scheme and as the
 * agent's own user. It checks that stdin, environment and exit code cross the connection, and that
 * a wrong password becomes a non-retriable authentication error on the channel. It also checks
 * that a process started under one scheme cannot be terminated with another.
 */
public class OSSecureChannelTest
{
    /**
     * Builds a password scheme for the fixed SSH user on the local host at port 2222. Only the
     * password varies, so the same helper serves the good login and the wrong one.
     */
    static TMSSHPasswordAuthScheme sshScheme(String password)
    {
        TMSSHHostInfo host = new TMSSHHostInfo("127.0.0.1");
        host.setPort(2222);
        return new TMSSHPasswordAuthScheme("gcsshpw", password, host);
    }

    @Test
    public void runsRemoteCommandAsTheSchemeUser() throws Exception
    {
        // This test takes its channel from newOSRemoteChannel and the others from
        // newOSSecureChannel; each is cast to OSSecureChannel.
        OSSecureChannel channel = (OSSecureChannel) ChannelFactory.getChannelFactory().newOSRemoteChannel();
        channel.setAuthScheme(sshScheme("gcsshpw-Secret1"));
        channel.setStdinInput("it's me\n");
        channel.runCommand("/bin/sh", new HashMap<String, String>(Collections.singletonMap("GREETING", "hi")),
                "-c 'read line; echo $GREETING $(id -un): $line; exit 3'", false, true, 20, false);
        // The $(id -un) in the output shows the command ran as the scheme's user.
        assertEquals("hi gcsshpw: it's me\n", channel.stdoutOutput());
        assertEquals(3, channel.errorValue());
        // The same object also implements OSSecureChannelStats, and after a remote run its
        // authenticator statistics are set.
        assertNotNull(((OSSecureChannelStats) channel).getAuthenticatorStats());
    }

    @Test
    public void wrongPasswordIsReportedAsAuthenticationFailure() throws Exception
    {
        OSSecureChannel channel = (OSSecureChannel) ChannelFactory.getChannelFactory().newOSSecureChannel();
        channel.setAuthScheme(sshScheme("wrong-password"));
        // A rejected login surfaces from runCommand as an IOException, while the message and retry
        // flag stay on the channel in getAuthErrorMsg.
        assertThrows(IOException.class, () -> channel.runCommand("true", null, null, false, true, 20, false));
        assertTrue(channel.getAuthErrorMsg().getMessage().startsWith("Authentication failed for gcsshpw"),
                channel.getAuthErrorMsg().getMessage());
        assertFalse(channel.getAuthErrorMsg().isRetriable());
    }

    @Test
    public void onlyTheSameUserMayStopTheProcess() throws Exception
    {
        OSSecureChannel channel = (OSSecureChannel) ChannelFactory.getChannelFactory().newOSSecureChannel();
        TMAgentUserAuthScheme agentUser = new TMAgentUserAuthScheme();
        channel.setAuthScheme(agentUser);
        ((OSSecureChannel) channel).runStreamingCommand("/bin/sleep", null, Collections.singletonList("60"), false);
        // runStreamingCommand returns while sleep 60 is still running, so a child PID is already
        // known.
        assertTrue(channel.getChildPID() > 0);
        // Terminating with a different scheme than the one that started the process throws
        // InvalidAuthSchemeException. The agent-user scheme that started it then gets a non-zero
        // result.
        assertThrows(InvalidAuthSchemeException.class, () -> channel.terminate(sshScheme("gcsshpw-Secret1")));
        assertNotEquals(0, channel.terminate(agentUser));
    }
}
