/*
 * Helpers for running shell commands and for simple file and string handling. runCommand picks
 * cmd.exe or /bin/sh from the os.name property and starts the command. It then waits in 10 ms
 * steps until either output stream has data or the command has ended, and drains both at once
 * (stdout on a second thread) into one string. The file helpers
 * read whole files as UTF-8, write text while creating missing parent directories, and load
 * Properties. Most of them log failures and return a default such as false, an empty list or empty
 * Properties; readFileAsString instead lets its IOException propagate.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OsUtils {
	private static final String m_classname = OsUtils.class.getClass().getName();
	private static final Logger logger = Logger.getLogger(m_classname);

	/**
	 *
	 * Runs a command through the system shell and polls its stderr and
	 * stdout for output or its end; ten seconds is the limit to wait for output.
	 *
	 * @param command
	 *            Any exec command sting
	 *
	 * @return collected stderr and stdout, or an error string
	 *
	 */
	public String runCommand(String command) {

		int seconds = 0;
		int secondsChange = 0;
		int exitVal = 0;

		int max_sec = 10;
		int execution_time_ms = 0;

		String line = null;
		Process p = null;

		String cmd[] = null;

		StringBuilder cmdString = new StringBuilder("");

		InputStream stderr = null;
		InputStream stdout = null;

		InputStreamReader esr = null;
		InputStreamReader osr = null;

		BufferedReader be = null;
		BufferedReader br = null;
		// Any name starting with "win" after lower-casing, for example "Windows Server", goes to
		// cmd.exe /c and everything else to /bin/sh -c, so command must use that shell's syntax.
		String os = System.getProperty("os.name").toLowerCase();

		if (os.startsWith("win")) {
			cmd = new String[] { "cmd.exe", "/c", command };
		} else {
			cmd = new String[] { "/bin/sh", "-c", command };
		}

		try {
		    ProcessBuilder pb = new ProcessBuilder(cmd);
		    p = pb.start();
			stderr = p.getErrorStream();
			stdout = p.getInputStream();

			esr = new InputStreamReader(stderr);
			osr = new InputStreamReader(stdout);

			be = new BufferedReader(esr);
			br = new BufferedReader(osr);

			while (true) {
				// Nothing is read until at least one stream reports ready or the command has
				// ended. After that, both streams are drained to their end and the loop ends.
				if (br.ready() || be.ready() || !p.isAlive()) {
					// stdout is drained on a second thread while stderr is drained here, so
					// neither pipe fills and stalls the command while the other is read.
					final BufferedReader out = br;
					FutureTask<String> outText = new FutureTask<String>(() -> {
						StringBuilder outLines = new StringBuilder("");
						for (String outLine; (outLine = out.readLine()) != null;) {
							outLines.append(outLine + System.getProperty("line.separator"));
						}
						return outLines.toString();
					});
					new Thread(outText).start();

					if (be != null && (line = be.readLine()) != null) {
						cmdString.append("STDERR: " + System.getProperty("line.separator"));

						// readLine returns null only at end of stream, so each drain waits until
						// the process closes that stream.
						do {
							cmdString.append(line + System.getProperty("line.separator"));
						} while ((line = be.readLine()) != null);
					}

					String outLines = outText.get();
					if (br != null && outLines.length() > 0) {
						// Stdout text gets no label, only a leading line separator placed after
						// any stderr section.
						cmdString.append("" + System.getProperty("line.separator"));
						cmdString.append(outLines);
					}
					break;
				}

				// Each pass sleeps 10 ms. secondsChange reaches 1000 after 100 passes and bumps
				// seconds, so with max_sec at 10 the error string comes back after 1000 empty
				// passes, about ten seconds of sleeping.
				Thread.sleep(10);
				execution_time_ms += 10;
				secondsChange = secondsChange + 10;
				if (secondsChange % 1000 == 0) {
					secondsChange = 0;
					seconds++;
				}
				if (max_sec == seconds){
					// The finally block still closes the streams, but the timing log below is
					// skipped on this path.
					return "ERROR: Failed to read output after max seconds waiting: " + max_sec;
				}
			}

		} catch (NullPointerException npe) {
			cmdString.append("ERROR: npe\n");
			logger.log(Level.SEVERE, "runCommand() " + command + " Null Pointer: ", npe);
		} catch (IOException ioe) {
			cmdString.append("ERROR: io\n");
			logger.log(Level.SEVERE, "runCommand() " + command + " IO issue: ", ioe);
		} catch (ExecutionException ee) {
			// A failed read on the stdout thread is the same io issue as one read here.
			cmdString.append("ERROR: io\n");
			logger.log(Level.SEVERE, "runCommand() " + command + " IO issue: ", ee.getCause());
		} catch (Throwable t) {
			// Other throwables, including InterruptedException from sleep, are only logged, so the
			// caller gets whatever output was collected with no error marker.
			logger.log(Level.SEVERE, "runCommand() " + command + " throwable issue: ", t);
		} finally {
			// be sure to close the streams to avoid leaks
			try {
				// An IOException from one close skips the remaining closes and appends a marker to
				// the returned text.
				if (stdout != null)
					stdout.close();
				if (stderr != null)
					stderr.close();
				if (esr != null)
					esr.close();
				if (osr != null)
					osr.close();
				if (be != null)
					be.close();
				if (br != null)
					br.close();
			} catch (IOException ioe) {
				cmdString.append("ERROR: close io issue");
			}

		}
		logger.finest("Cmd: " + command + " - Execute Time: [ " + execution_time_ms + "] ms");
		return cmdString.toString();
	}

	/**
	 *  Writes a file
	 */
	public static boolean writeFile(String fileName, String txt) {

		boolean success = false;
		java.io.BufferedWriter out = null;

		try {
			java.io.File f = new java.io.File(fileName);

			// A bare file name has no parent, so directory creation is skipped and the file is
			// written relative to the working directory.
			if (null != f.getParent()) {
				java.io.File d = new java.io.File(f.getParent());
				// mkdirs runs when the parent does not exist or is not writable. If the directory
				// still cannot be written, FileWriter throws and false is returned.
				if (!d.canWrite()) {
					d.mkdirs();
				}
			}

			// FileWriter replaces the content of an existing file and uses the platform default
			// charset.
			out = new java.io.BufferedWriter(new java.io.FileWriter(fileName));
			out.write(txt);
			out.close();
			success = true;
		} catch (java.io.IOException ioe) {
			success = false;
			logger.log(Level.SEVERE, "writeFile() failed.", ioe);
		} finally {
			try {
				if (null != out)
					out.close();
			} catch (java.io.IOException e) {
			}
		}

		return success;
	}

		
	/**
	 * Splits input line into an array of pieces based on a delimiting pattern.
	 * It is equivelant to the split function in Perl. An example pattern would
	 * be "[-/%$ ]".
	 * 
	 * @param input
	 * @param pattern
	 * @return
	 */
	public static String[] SplitData(String input, String pattern) {

		String lPattern = "";
		// An empty pattern selects the default class of dash, slash, percent, dollar and space, so
		// "a-b c" splits into a, b and c. The pattern is a regular expression, and a null pattern
		// throws NullPointerException.
		if (pattern.equals("")) {
			lPattern = "[-/%$ ]";
		} else {
			lPattern = pattern;
		}

		String[] piece = input.split(lPattern);

		return piece;
	}

		/**
		 * read Entire File
		 *
		 * Reads an entire file and returns a list of its lines.
		 *
		 * @param fileName
		 *
		 * @return java.util.List;
		 */
		public static List<String> readFileLines(String fileName) {
			String line = null;
			// The result is never null: a missing or unreadable file yields the lines read so far,
			// often none, and the error is only logged.
			List<String> lines = new ArrayList<>();
			long lineCount = 0;

			try (	FileInputStream fis =  new java.io.FileInputStream(fileName);
					InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
					BufferedReader reader = new BufferedReader(isr); ) {
				while ((line = reader.readLine()) != null) {
					lineCount++;
					lines.add(line);
				}
			} catch (FileNotFoundException fnf) {
				logger.severe("FileNotFoundException: file not found: " + fileName);
			} catch (IOException io) {
				logger.severe("IOException:  file: " + fileName);
			}
			
			return lines;
		}

		/**
		 * read Entire File
		 *
		 * Reads an entire file and returns it as a String.
		 *
		 * @param fileName
		 *
		 * @return String
		 */
		public static String readFileAsString(String fileName) throws java.io.IOException,
				java.io.UnsupportedEncodingException {
			StringBuilder buf = new StringBuilder("");
			String line = null;

				// the streams are closed by try-with-resources
			try (	FileInputStream fis = new java.io.FileInputStream(fileName);
			        InputStreamReader isr = new java.io.InputStreamReader(
					fis, "UTF-8");
			        BufferedReader reader = new java.io.BufferedReader(isr); ) {

				while ((line = reader.readLine()) != null) {
					// Every line, including the last, gets "\n" appended, so CRLF files come back
					// with LF only and a trailing newline is added even if the file had none.
					buf.append(line + "\n");
				}
			}

			return buf.toString();
		}


		/**
		 * Get properties from file
		 * 
		 * @param prop_file
		 * @return
		 */
		public static Properties getPropertiesFile(String prop_file) {
			Properties properties = new Properties();

			try {
				// Any IOException leaves an empty or partly loaded Properties object rather than
				// null.
				properties.load(new FileInputStream(prop_file));
			} catch (IOException e) {
				logger.log(Level.SEVERE, "getPropertiesFile() failed.", e);
			}

			return properties;
		}

		/**
		 * Convert multi lines to array
		 * 
		 * @param input
		 * @return
		 */
		public static String[] linesToArray(String input) {
			String[] line = new String[0];
			boolean split_worked = false;
	
			// Only one separator is used: "\n" if present, otherwise "\r". For "a\r\nb" the split
			// is on "\n", giving "a\r" and "b". Input with neither separator gives an empty array,
			// not a one-element array.
			if (input.indexOf("\n") >= 0) {
				split_worked = true;
				line = input.split("[\n]");
			}
	
			if ((split_worked == false) && (input.indexOf("\r") >= 0)) {
				split_worked = true;
				line = input.split("[\r]");
			}

			return line;
		}
 
}
