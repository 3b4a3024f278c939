/*
 * Runs the command lines of the host collections on this host, each through /bin/sh -c so pipes
 * work, in the C locale so tool output parses the same everywhere. The request environment is the
 * one of the collection the command serves; a command that does not end within its timeout is
 * killed. A command that cannot run, or that fails where failure is not allowed, raises an
 * INTERNAL_EXCEPTION FetchletException.
 */
package oracle.sysman.si.core.utils.agent.pojo.executor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.si.core.utils.agent.pojo.sessionmgmt.pojo.CommandResult;

public class Exec
{
	/** Seconds a command given to exec may run. */
	public static final long DEFAULT_TIMEOUT = 120L;

	/** The command's stdout; a non-zero exit raises FetchletException. */
	public static String exec(Properties requestEnv, String cmd) throws FetchletException
	{
		return exec(requestEnv, cmd, false, false);
	}

	/**
	 * The command's stdout, trimmed when trim is set. With nullOnFailure a non-zero exit gives null
	 * instead of an exception.
	 */
	public static String exec(Properties requestEnv, String cmd, boolean trim, boolean nullOnFailure) throws FetchletException
	{
		CommandResult result = execCommandResult(requestEnv, new String[] { cmd }, DEFAULT_TIMEOUT, false, false);
		if (result.getExitCode() != 0) {
			if (nullOnFailure)
				return null;
			throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
				"Command '" + cmd + "' failed with exit code " + result.getExitCode() + ": " + result.getStderr());
		}
		return trim ? result.getStdout().trim() : result.getStdout();
	}

	/**
	 * Runs the command lines one after another, joined with ';', and gives the result of the
	 * whole. With failOnError a non-zero exit raises FetchletException; with mergeStderr stderr is
	 * appended to stdout.
	 */
	public static CommandResult execCommandResult(Properties requestEnv, String[] cmds, long timeoutSeconds, boolean failOnError,
		boolean mergeStderr) throws FetchletException
	{
		String line = String.join("; ", cmds);
		try {
			ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", line);
			pb.environment().put("LC_ALL", "C");
			Process p = pb.start();
			p.getOutputStream().close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			Thread outReader = drain(p.getInputStream(), out);
			Thread errReader = drain(p.getErrorStream(), err);
			if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				p.descendants().forEach(ProcessHandle::destroyForcibly);
				p.destroyForcibly();
				throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
					"Command '" + line + "' did not end within " + timeoutSeconds + " seconds");
			}
			outReader.join();
			errReader.join();
			String stdout = new String(out.toByteArray(), StandardCharsets.UTF_8);
			String stderr = new String(err.toByteArray(), StandardCharsets.UTF_8);
			if (failOnError && p.exitValue() != 0) {
				throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
					"Command '" + line + "' failed with exit code " + p.exitValue() + ": " + stderr);
			}
			return new CommandResult(p.exitValue(), mergeStderr ? stdout + stderr : stdout, stderr);
		}
		catch (IOException e) {
			throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
				"Command '" + line + "' could not run: " + e.getMessage());
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
				"Command '" + line + "' was interrupted");
		}
	}

	private static Thread drain(final InputStream in, final ByteArrayOutputStream to)
	{
		Thread t = new Thread(() -> {
			try {
				in.transferTo(to);
			}
			catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}
}
