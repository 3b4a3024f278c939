/*
 * Reads the text of one file, either from the local file system or over SSH with a cat command.
 * The constructor stores the host, user, pass, path and a caller-owned message list, and read
 * chooses the route by host name. Any read failure becomes an EXM-4013 message whose problem and
 * solution text come from ErrorMessageHandler. The stack trace is attached, the message is
 * appended to the shared list, and the empty string is returned instead of throwing.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.ExamanException;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageSysTypeValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;

/**
 * The Class ReadStaticDataFile.
 */
public class ReadStaticDataFile {
	
	/** The LOGGER. */
	private static Logger logger = Logger.getLogger(ReadStaticDataFile.class.getName());

	/** The messages. */
	private List<MessageType> messages = null;



	/** The host. */
	private String host  ="";

	/** The user. */
	private String user  ="";

	/** The pass. */
	private String pass  ="";

	/** The filepath. */
	private String filepath ="";

	/**
	 * Instantiates a new read static data file.
	 *
	 * @param host the host
	 * @param user the user
	 * @param pass the pass
	 * @param filepath the filepath
	 * @param messages the messages
	 */
	public ReadStaticDataFile(String host, String user, String pass, String filepath,	List<MessageType> messages){
		super();
		// The list is kept by reference, so failure messages added later are visible to the
		// caller; it must not be null when a read fails.
		this.messages = messages;

		this.host = host;
		this.user = user;
		this.pass = pass;
		this.filepath = filepath;
	}

	/**
	 * Read.
	 *
	 * @return the string
	 */
	public String read() {

		// Only the name localhost, in any letter case, is read directly; every other host name
		// goes through runSshCommand.
		if ("localhost".equalsIgnoreCase(this.host)) {
			return readLocally();
		}

		String content = "";
		// Quoting keeps the path as one shell word, and the -- stops cat from treating a path that
		// starts with a dash as an option.
		String cmd = "cat -- " + shellQuote(this.filepath);

		try {

			logger.info("Reading " + this.user + "@" + this.host + ":" + this.filepath);
			content = HostCommands.runSshCommand(this.host, this.user, this.pass, cmd);
		} catch (ExamanException ex) {
			// The message is built at INFO level with status NA and no component.
			String code = "EXM-4013";
			String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] {this.user + "@" + this.host + ":" + this.filepath});
			String sol  = ErrorMessageHandler.getErrorMessage(code + ".solution", null);

			MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.NA, 
										null, prob, sol, null, null);
			exmnMsg.setRawMessageFromException(ex);
			messages.add(exmnMsg);
			logger.info(prob);		
		}

		return content;
	}

	/**
	 * Quotes a value as a single word for a POSIX shell.
	 *
	 * @param value the value
	 * @return the quoted value
	 */
	private static String shellQuote(String value) {
		// Each embedded single quote is closed, escaped and reopened, so a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Read locally.
	 *
	 * @return the string
	 */
	private String readLocally() {

		String content = "";

		try {
			logger.info("Reading " + this.host + ":" + this.filepath);
			// The file is read without a shell, so no quoting is applied; only IOException is
			// turned into a message here.
			content = FileUtil.readFileAsString(filepath);
		} catch (IOException ex) {
			String code = "EXM-4013";
			String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] {this.host + ":" + this.filepath});
			String sol  = ErrorMessageHandler.getErrorMessage(code + ".solution", null);

			MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, null, MessageStatusValues.NA, 
										null, prob, sol, null, null);
			exmnMsg.setRawMessageFromException(ex);
			messages.add(exmnMsg);
			logger.info(prob);		
		}

		return content;
	}


}
