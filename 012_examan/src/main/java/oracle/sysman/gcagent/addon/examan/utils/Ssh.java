/*
 * Runs a command on a host and returns its standard output as a string. When the host is
 * "localhost" the command runs through OsUtils; for any other host it runs over ssh on port 22
 * with JSch. Callers set host, user, password and command through a constructor or the setters,
 * then call exec, which rethrows failures, or runRemoteCommand, which returns the known-error text
 * instead. exec and processError leave their outcome in lastErrored, stdError, lastException,
 * knownException and errorMessageThrown, which callers read after the call. ilomShellExecute
 * instead drives an interactive shell channel with password login, sending the command followed by
 * exit.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.discover.Discover;

/**
 * 
 *         Runs commands over ssh with the JSch lib.
 * 
 *         Usage: Ssh ssh = new Ssh(); ssh.setHost("myhost"); ssh.setUser("root"); ssh.setPass("xxxxx");
 *         ssh.setCommand("uptime"); String output = ssh.runRemoteCommand();
 * 
 *         or
 * 
 *         Ssh ssh = new Ssh("myhost", "root", "xxxxx", "uptime"); String output = ssh.runRemoteCommand();
 */
@SuppressWarnings("unused")
public class Ssh {

	/**
	 * Besides logging, exec reads this logger's level through Discover.getLevel to decide whether
	 * to shorten logged commands.
	 */
	private static Logger logger = Logger.getLogger(Ssh.class.getName());

	private String user = "";

	private String pass = "";

	private String host = "";

	private String command = "";

	/**
	 * exec replaces this with a fresh builder on every call, then swaps in its live stderr builder
	 * once any stderr text arrives.
	 */
	private StringBuilder stdError = new StringBuilder();

	/**
	 * exec resets this at the start of each call. It becomes true on any stderr output or on
	 * timeout; the remote exit status is never examined.
	 */
	private boolean lastErrored = false;

	/**
	 * Written only by processError, and only when the exception message is non-empty.
	 */
	private String errorMessageThrown = "";

	/**
	 * Readable failure text set by processError or by the exec timeout, and returned by
	 * runRemoteCommand on failure. exec does not clear it, so it can still hold text from an
	 * earlier call.
	 */
	private String knownException = "";

	private Exception lastException = null;

	private boolean useSshUserEquiv = false;

	/**
	 * Budget in milliseconds, 10000 by default, measured from the start of exec so connect time
	 * counts toward it. It is checked only inside the exec read loop.
	 */
	private int SSH_MAX_EXECUTE_RUNTIME = 10 * 1000;

	@SuppressWarnings("unused")
    public Ssh() {
	}

	@SuppressWarnings("unused")
    public Ssh(String newHost, String newUser, String newPass, String newCommand) {
		host = newHost;
		user = newUser;
		if (StringUtils.isEmpty(newHost) || "localhost".equals(newHost)) {
			pass = newPass;
		} else {
			if (StringUtils.isEmpty(newPass) || newPass.equals("-")) {
				useSshUserEquiv = true;
				pass = "";
			} else {
				pass = newPass;
			}
		}
		command = newCommand;
	}

	@SuppressWarnings("unused")
    public Ssh(String newHost, String newUser, String newPass) {
		host = newHost;
		user = newUser;
		if (StringUtils.isEmpty(newHost) || "localhost".equals(newHost)) {
			pass = newPass;
		} else {
			if (StringUtils.isEmpty(newPass) || newPass.equals("-")) {
				useSshUserEquiv = true;
				pass = "";
			} else {
				pass = newPass;
			}
		}
	}

	@SuppressWarnings("unused")
    public Ssh(String newHost, String newUser, boolean useUnixSshEquiv) {
		host = newHost;
		user = newUser;
		useSshUserEquiv = useUnixSshEquiv;
	}

	@SuppressWarnings("unused")
    public Ssh(String newHost, String newUser, String newCommand, boolean useUnixSshEquiv) {
		host = newHost;
		user = newUser;
		command = newCommand;
		useSshUserEquiv = useUnixSshEquiv;
	}

	/**
	 * Affects exec only; ilomShellExecute keeps its own fixed ten-second read budget.
	 */
	public void setSSH_MAX_EXECUTE_RUNTIME(int sSH_MAX_EXECUTE_RUNTIME) {
		SSH_MAX_EXECUTE_RUNTIME = sSH_MAX_EXECUTE_RUNTIME;
	}

	public int getSSH_MAX_EXECUTE_RUNTIME() {
		return SSH_MAX_EXECUTE_RUNTIME;
	}

	public void setLastException(Exception lastException) {
		this.lastException = lastException;
	}

	public Exception getLastException() {
		return lastException;
	}

	public void setErrorMessageThrown(String errorMessageThrown) {
		this.errorMessageThrown = errorMessageThrown;
	}

	public String getErrorMessageThrown() {
		return errorMessageThrown;
	}

	public void setKnownException(String errorIssue) {
		knownException = errorIssue;
	}

	public String getKnownException() {
		return knownException;
	}

	@SuppressWarnings("unused")
    public void setUseSshUserEquiv(boolean useSshUserEquiv) {
		this.useSshUserEquiv = useSshUserEquiv;
	}

	public boolean isUseSshUserEquiv() {
		return useSshUserEquiv;
	}

	/**
	 * getLoginInfo - handy if we want to log who was trying to connect
	 */
	public String getLoginInfo() {
		// Used as the prefix of severe log lines. It carries the full command, not the shortened
		// log copy, and leaves out the password.
		return "[host=" + host + ", user=" + user + ", command=" + command + "]";
	}

	/**
	 * Executes one command on ILOM shell, using VT100 terminal over ssh. Returns the trimmed, non-empty output lines matching
	 * filterMatch (all lines when filterMatch is empty). Shellish = shell channel trying to be interactive
	 */
	public String ilomShellExecute(String cmd, String filterMatch) throws JSchException, IOException, InterruptedIOException,
			InterruptedException {
		// filterMatch is a regular expression applied with String.matches to the whole trimmed
		// line. For example, "Status.*" keeps "Status = OK" but drops "Power Status = OK".
		StringBuilder matchOutput = new StringBuilder();
		if (StringUtils.isEmpty(filterMatch)) {
			filterMatch = ".*"; // we want all lines in output
		}
		String cmdOutput = ilomShellExecute(cmd);
		String[] lines = StringUtils.getLinesFromString(cmdOutput);
		logger.info("Open channel shell type with command: " + cmd + " filter: " + filterMatch + " Lines returned: " + lines.length);
		for (String line : lines) {
			// Trimming happens before matching, so leading blanks never stop a match. Null or
			// empty lines are dropped by the check below.
			if (StringUtils.notEmpty(line)) {
				line = line.trim();
			}
			if (StringUtils.notEmpty(line) && line.matches(filterMatch)) {
				// Every kept line ends with a newline, so the result is "" when nothing matches.
				matchOutput.append(line + "\n");
			}
		}
		return matchOutput.toString();
	}

	/**
	 * Executes one command on ILOM shell, using VT100 terminal over ssh, followed by "exit". Returns all output, waiting at most
	 * about 10 seconds. Shellish = shell channel trying to be interactive
	 */
    public String ilomShellExecute(String cmd) throws JSchException, IOException, InterruptedIOException, InterruptedException {
		// Collects the raw shell stream as sent, which can include prompts and the echoed command.
		StringBuilder out = new StringBuilder();
        final int SEND_COMMAND_SLEEP_PAUSE_MS = 500;
        final int ILOM_CONNECTION_TIMEOUT_MS = 1 * 1000;
		OutputStream inputstream_for_the_channel = null;
		PrintStream commander = null;
		Session session = null;
		try {
			JSch jsch = new JSch();
			// Only password login is configured here; no key identities are added.
			session = jsch.getSession(user, host, 22);
			session.setPassword(pass);
			// Host keys are accepted without asking, so connect never waits for an interactive
			// answer.
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(ILOM_CONNECTION_TIMEOUT_MS); // 1 sec too busy
			// The session sends a keep-alive every 2 s and drops after 2 unanswered ones.
			session.setServerAliveCountMax(2);
			session.setServerAliveInterval( 2 * 1000);

			Channel channel = session.openChannel("shell");

			// The streams are taken before channel.connect so output sent right after connecting
			// is captured.
			inputstream_for_the_channel = channel.getOutputStream();
			commander = new PrintStream(inputstream_for_the_channel, true);
			InputStream in = channel.getInputStream();
			channel.connect();
			// The pause gives the remote shell time to show its prompt before input arrives.
			Thread.sleep(SEND_COMMAND_SLEEP_PAUSE_MS); // pause before sending command
			logger.info("... send command: " + cmd);
			commander.println(cmd);
			// The exit closes the remote shell, which ends the read loop through isClosed. Closing
			// commander flushes and ends the channel's input.
			commander.println("\nexit\n");
			commander.close();

			// try reading output channel ..

			byte[] tmp = new byte[1024];
			// Only 1 s sleeps taken while no data is waiting count down. Reads loop back at once
			// without counting, so total time can exceed 10 s while output keeps flowing.
			int maxSeconds = 10;
			while (true) {
				if (in.available() > 0) {
					int i = in.read(tmp, 0, 1024);
					if (i >= 0) {
						String tmpString = new String(tmp, 0, i);
						out.append(tmpString);
						continue;
					}
				}
				// Closure is checked only after the available bytes have been drained, so trailing
				// output is kept.
				if (channel.isClosed()) {
					break;
				}
				try {
					Thread.sleep(1000);
					maxSeconds--;
				} catch (Exception ee) {
					break;
				}
				if (maxSeconds < 1) {
					logger.warning("Exit after 10 seconds exit and close()");
					break;
				}
			}
			logger.info("OUTPUT: " + out.toString());

			session.disconnect();

		} catch (JSchException e) {
			// Each failure is recorded on the instance, then rethrown unchanged to the caller.
			processError(e);
			throw e;
		} catch (UnknownHostException e) {
			processError(e);
			throw e;
		} catch (IOException e) {
			processError(e);
			throw e;
		} finally {
			// Closes the streams again on every exit path, since an exception may skip the earlier
			// close.
			if (inputstream_for_the_channel != null) {
				inputstream_for_the_channel.close();
			}
			if (commander != null) {
				commander.close();
			}
			if (session != null) {
				session.disconnect();
			}
		}
		return out.toString();
	}

	/**
	 * exec - executes ssh command without asking for user input, sourcing /etc/profile first
	 */
	public String exec() throws Exception {
		// Prefixes the remote command with ". /etc/profile; ".
		return exec(true);
	}

	public String exec(boolean sourceProfile) throws Exception {
		// Started before the localhost branch and compared against SSH_MAX_EXECUTE_RUNTIME in the
		// read loop.
		Stopwatch timer = new Stopwatch().start();
        final int SSH_CONNECT_TIMEOUT = 5 * 1000;  // in msec
		StringBuilder sb = new StringBuilder();
		StringBuilder sbErr = new StringBuilder();
		setStdError(new StringBuilder());
		setLastErrored(false);
		Session session = null;
		Channel channel = null;
		String shortLogCommand = getCommand();

		// Below FINEST, commands over 100 characters are cut to their first 100 in logs only;
		// getCommand stays whole for execution.
		if ((Discover.getLevel(logger) == null || !Discover.getLevel(logger).equals(Level.FINEST))
				&& StringUtils.notEmpty(shortLogCommand) && shortLogCommand.length() > 100) {
			shortLogCommand = shortLogCommand.substring(0, 100); // Helps prevent massive log sizes (unless debugging level)
		}

		String runCommand = "";

		// no ssh if localhost ..
		if ("localhost".equals(getHost())) {
			// The local path skips ssh, the timeout and stderr tracking, and ignores
			// sourceProfile; user and useSshUserEquiv only appear in the log.
			logger.log(Level.INFO,
					"RUN LOCAL: Ssh.exec(" + shortLogCommand + " as user: " + getUser() + " on host: " + getHost() + " userEquiv: "
							+ useSshUserEquiv);
			OsUtils os = new OsUtils();
			// String.replace changes every "cat " in the command, not just the leading one, so
			// "cat a; cat b" becomes "TYPE a; TYPE b". The stored command itself is changed for
			// later calls.
			if (Constants.isWindows && getCommand().startsWith("cat ")) {
				setCommand(getCommand().replace("cat ", "TYPE "));
			}
			runCommand = os.runCommand(getCommand());
			return runCommand;
		}

		try {
			JSch jsch = new JSch();

			// A relative path, resolved against the process working directory.
			String privateKey = ".ssh/id_rsa";

			if (isKeyPass()) {
				try {
					// adding id & passphrase
					String passphrase = "YOUR_KEY_PASSPHRASE";

					// The private key text taken from the password is added under the identity
					// name "oracleIdentifier". A JSchException is logged here and then reaches the
					// outer handler.
					jsch.addIdentity("oracleIdentifier", getPrivateKeyPass().getBytes(), null, passphrase.getBytes());
				} catch (JSchException ex) {
					logger.log(Level.WARNING, "Ssh key for " + user + " user failed to identify", ex);
					throw ex;
				}
			} else {
                // Three locations are tried in order: the working directory, the OS_USER-relative
                // path and /home/OS_USER. The first readable file wins. If none is readable, no
                // identity is added and login relies on keyboard-interactive or password.
                File f =  new File(privateKey);
				File f2 =  new File(Constants.OS_USER + File.separator + privateKey);
				File f3 =  new File(File.separator+"home"+File.separator+ Constants.OS_USER + File.separator + privateKey);
				if ( f.canRead()) {
	                logger.log(Level.INFO, "OK in Ssh.exec() could read id_rsa file from: " + f.getAbsolutePath());
	                jsch.addIdentity(privateKey);
	                
                } else if ( f2.canRead()) {
                    logger.log(Level.INFO, "OK in Ssh.exec() could read id_rsa file from: " + f2.getAbsolutePath());
					jsch.addIdentity(f2.getAbsolutePath());
                } else if ( f3.canRead()) {
                    logger.log(Level.INFO, "OK in Ssh.exec() could read id_rsa file from: " + f3.getAbsolutePath());
                    jsch.addIdentity(f3.getAbsolutePath());
                }
				 
			}

			session = jsch.getSession(getUser(), getHost(), 22);

			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			// Public key is tried first, then keyboard-interactive, then password.
			config.put("PreferredAuthentications", "publickey,keyboard-interactive,password");
			session.setConfig(config);
			// UNIX ssh user equivalence without a password skips setting one
			if (!useSshUserEquiv || getPass() != null) {
				session.setPassword(getPass());
			}
			// Connect timeout is 5000 ms.
			session.connect(SSH_CONNECT_TIMEOUT); // cannot make too short, host can be very busy serving multiple agents ...
			logger.log(Level.INFO,
					"Ssh.exec(" + shortLogCommand + " as user: " + getUser() + " on host: " + getHost() + " userEquiv: "
							+ useSshUserEquiv);

			if (sourceProfile) {
				// Both branches open an exec channel and differ only in the command text; for
				// example, "uptime" becomes ". /etc/profile; uptime".
				channel = session.openChannel("exec");
				((ChannelExec) channel).setCommand(". /etc/profile; " + getCommand());
			} else {
				channel = session.openChannel("exec");
				((ChannelExec) channel).setCommand(getCommand());
			}

			// The remote command gets no standard input.
			channel.setInputStream(null);

			InputStream stderr = null;
			stderr = ((ChannelExec) channel).getErrStream();

			byte[] tmpE = new byte[1024];

			InputStream in = channel.getInputStream();
			channel.connect();

			byte[] tmp = new byte[1024];

			// Stdout takes priority: after each stdout read the loop restarts without checking
			// stderr or the timeout. Stderr is then drained completely, and the loop ends on
			// channel closure or on timeout.
			while (true) {

				// read standard out ..

				if (in.available() > 0) {
					int i = in.read(tmp, 0, 1024);
					if (i >= 0) {
						String tmpString = new String(tmp, 0, i);
						sb.append(tmpString);
						continue;
					}
				}

				// read standard error
				while (stderr.available() > 0) {
					int i = stderr.read(tmpE, 0, 1024);
					if (i < 0)
						break;
					// parse error, if occurred
					String tmpString = new String(tmpE, 0, i);
					sbErr.append(tmpString);
				}
				// stdError receives the same builder, so it keeps growing for the rest of the
				// call.
				if (sbErr.length() > 0) {
					setStdError(sbErr);
					setLastErrored(true);
				}

				if (channel.isClosed()) {
					break;
				}

				//
				// Timeout handling
				//
				if (timer.getElapsedMsec() > getSSH_MAX_EXECUTE_RUNTIME()) {
					lastErrored = true;
					logger.log(
							Level.SEVERE,
							getLoginInfo() + ", Ssh failed with timeout after going over:  " + getSSH_MAX_EXECUTE_RUNTIME()
									+ " ms");
					lastException = new Exception("ERROR: Timeout reached > " + getSSH_MAX_EXECUTE_RUNTIME() + " ms");
					setKnownException("ERROR: Ssh failed with timeout after going over: " + getSSH_MAX_EXECUTE_RUNTIME() + " ms");
					break;
				}
			}

			logger.log(Level.INFO, " ... Ssh.exec output:\n" + sb.toString());

		} catch (JSchException e) {
			// Failures are recorded through processError, then rethrown so exec callers receive
			// the original exception.
			processError(e);
			throw e;
		} catch (UnknownHostException e) {
			processError(e);
			throw e;
		} catch (Exception e) {
			processError(e);
			throw e;
		} finally {
			// The channel is closed before its session on every exit path.
			if (channel != null) {
				channel.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}
		logger.info("[Total time: " + timer.getElapsedMsec() + " ms]");
		return sb.toString();
	}

	/**
	 * Records the exception and, for a non-empty message, maps it to known text by its wording. A
	 * message starting with "java.net.UnknownHostException" gives the unknown-host text, one
	 * starting with "Auth" gives the user/password text, and one containing "not opened" gives the
	 * busy-host text. Any other message leaves knownException unchanged, and a null or empty
	 * message sets only lastException.
	 */
	public void processError(Exception e) {
		/*
		 * java.net.UnknownHostException | java.net.ConnectException | com.jcraft.jsch.JSchException | java.io.IOException
		 */
		lastException = e;
		String errorMessage = e.getMessage();

		if (StringUtils.notEmpty(errorMessage)) {
			setErrorMessageThrown(errorMessage);
			logger.log(Level.SEVERE, getLoginInfo() + ", Ssh failed with Exception: " + errorMessage);
			if (errorMessage.startsWith("java.net.UnknownHostException")) {
				setKnownException("ERROR: Ssh says UnknownHost: " + getHost());
			} else if (errorMessage.startsWith("Auth")) {
				setKnownException("ERROR: Ssh user(" + getUser() + ") or password issue connecting to:  " + getHost());
			} else if (errorMessage.contains("not opened")) {
				setKnownException("ERROR: Ssh user(" + getUser() + ") or password issue, host " + getHost()
						+ " could be too busy to serve connections.");
			}
		}
	}

	/**
	 * runRemoteCommand - helper method to run the remote command without throwing
	 * 
	 * @return String - 1 line of result or multi-line, or the known error message on failure
	 * 
	 */
	public String runRemoteCommand() {
		return runRemoteCommand(true);
	}

	public String runRemoteCommand(boolean sourceProfile) {
		String cmdOut = "";
		try {
			if (sourceProfile) {
				cmdOut = exec(true);
			} else {
				cmdOut = exec(false);
			}
		} catch (Throwable t) {
			// Failure returns the known-exception text, or "" when nothing matched. In that case
			// only the log, isLastErrored or getLastException tell it apart from empty output.
			cmdOut = getKnownException();
			if (StringUtils.isEmpty(cmdOut)) {
				logger.log(Level.SEVERE, getLoginInfo() + ", Exception: " + t.toString());
			}
		}
		return cmdOut;
	}

	public void setUser(String user) {
		// Trims non-empty values and stores null as given; setHost and setPass follow the same
		// rule.
		if (StringUtils.notEmpty(user)) {
			user = user.trim();
		}
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setHost(String host) {
		if (StringUtils.notEmpty(host)) {
			host = host.trim();
		}
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setPass(String pass) {
		if (StringUtils.notEmpty(pass)) {
			pass = pass.trim();
		}
		this.pass = pass;
	}

	public String getPass() {
		return pass;
	}

	/**
	 * True when the password string begins with the "|ssh_key|" marker, which sends exec down the
	 * embedded-key path.
	 */
	public boolean isKeyPass() {
		boolean retVal = false;
		if (pass.startsWith("|ssh_key|")) {
			retVal = true;
		}
		return retVal;
	}

	public String getPrivateKeyPass() {
		if (StringUtils.notEmpty(pass)) {
			int lastIx = pass.indexOf("|ssh_pubkey|");
			if (lastIx > -1) {
				// The start index is the length of "|ssh_key|", 9, whether or not that marker is
				// present. For "|ssh_key|ABC|ssh_pubkey|XYZ" the marker index is 12, so
				// substring(9,12) gives "ABC". Without "|ssh_pubkey|" the result is null.
				String retVal = pass.substring("|ssh_key|".length(), lastIx);
				if (StringUtils.isEmpty(retVal)) {
					retVal = null; // an empty key counts as no key
				}
				return retVal;
			}
		}
		return null;
	}

	public String getPublicKeyPass() {
		if (StringUtils.notEmpty(pass)) {
			int lastIx = pass.indexOf("|ssh_pubkey|");
			if (lastIx > -1) {
				// Skips past the 12-character marker. In the example
				// "|ssh_key|ABC|ssh_pubkey|XYZ", index 12 plus 12 is 24, which gives "XYZ".
				lastIx = lastIx + "|ssh_pubkey|".length();
				String retVal = pass.substring(lastIx);
				if (StringUtils.isEmpty(retVal)) {
					retVal = null; // an empty key counts as no key
				}
				logger.info("getPublicKeyPass()=[" + retVal + "]");
				return retVal;
			} else {
				return null;
			}
		}
		return null;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}

	public void setStdError(StringBuilder lastError) {
		// Stores the given builder reference; exec passes its live stderr builder here.
		this.stdError = lastError;
	}

	public StringBuilder getStdError() {
		return stdError;
	}

	public void setLastErrored(boolean lastErrored) {
		this.lastErrored = lastErrored;
	}

	public boolean isLastErrored() {
		return lastErrored;
	}

}
