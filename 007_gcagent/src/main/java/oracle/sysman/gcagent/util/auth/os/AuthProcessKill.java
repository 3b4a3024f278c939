/*
 * Terminates a child process by running a kill command over a secure OS channel, under the
 * caller's authentication scheme and with the pid as argument. Each platform subclass supplies
 * that command through getKillCommand. The channel's error value becomes the result, and any
 * stderr text is logged as an error without changing it.
 */
package oracle.sysman.gcagent.util.auth.os;

import java.io.IOException;

import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.emSDK.agent.channel.ChannelFactory;
import oracle.sysman.emSDK.agent.channel.OSChannel;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.util.channel.OSSecureChannel;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * This class provides the functionality to kill a authenticated child process
 * using the authentication schemes.
 *
 */
public abstract class AuthProcessKill
{
  private static final Logger logger = LoggingManager.getLogger(AuthProcessKill.class);
  
  /* Default Time out for running kill command. */
	private final static int DEFAULT_KILL_TIMEOUT_SEC = 60;
	
	/* Configurable timeout used when running the kill command. */ 
	private static ConfigProperty<Integer> SECURECHANNEL_KILL_TIMEOUT = 
												Config.newIntProperty("_secureChannelKillTimeout", 
																		DEFAULT_KILL_TIMEOUT_SEC);

	/**
	 * Kill a authenticated child process.
	 *
	 * @param as Authentication scheme used to run kill another process
	 * @param pid PID of the child process to be killed
	 *
	 * @return The status of the kill command
	 *
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public int terminateChild(TMAuthScheme as, int pid)
		throws IOException, InterruptedException
	{	  
		int killProcExitCode = 0;

		// A pid of 0 is treated as nothing to kill: 0 is returned and no channel is created.
		if (pid == 0)
		{
			return 0;
		}

    // Prepare secure channel to launch the platform specific kill command.
    OSChannel channel = ChannelFactory.getChannelFactory().newOSSecureChannel();
    // The factory's channel must be an OSSecureChannel, because the auth scheme and cleanup flag
    // are set on that type; any other channel is refused with IllegalStateException.
    if (!(channel instanceof OSSecureChannel))
    {
      throw new IllegalStateException("Channel Factory did not return a secure channel");
    }

    OSSecureChannel secureChannel = (OSSecureChannel)channel;
    secureChannel.setAuthScheme(as);
    // Ensure that the launched kill command is not cleanedup after running the command.
    secureChannel.setCleanupProcess(false);
    // Ensure the timeout used for running the kill command is never below the default.
    int timeout = Math.max(DEFAULT_KILL_TIMEOUT_SEC, SECURECHANNEL_KILL_TIMEOUT.get());

    if (logger.isDebugEnabled())
      logger.debug(String.format("Launching Kill command(%s) with timeout=%d", getKillCommand(), timeout));

    // Runs the kill command with the pid as its only argument string. The timeout is max(60,
    // configured _secureChannelKillTimeout), so a setting of 30 gives 60 and 120 gives 120.
    secureChannel.runCommand(getKillCommand(), null, Integer.toString(pid),
                              false, true, timeout, false);

    // Results are read through channel, the same object as secureChannel. Stderr text is only
    // logged, so the caller learns of a failure only through the returned value.
    String error = channel.stderrOutput();
    if (error.length() > 0) {
      logger.error("Error terminating Child Process: Pid=" + pid + ": Error:" + error);
    }
    String output = channel.stdoutOutput();
    if (logger.isDebugEnabled()) {
      logger.debug("Kill command output:" + output);
    }

    // This error value is returned to the caller unchanged.
    killProcExitCode = channel.errorValue();
    if (logger.isDebugEnabled()) {
      logger.debug("Kill command exitCode:" + killProcExitCode);
    }

		return killProcExitCode;
	}

	/**
	 * Returns the specific kill command for the respective platform
	 * 
	 * @return the kill command
	 */
	public abstract String getKillCommand();
}
