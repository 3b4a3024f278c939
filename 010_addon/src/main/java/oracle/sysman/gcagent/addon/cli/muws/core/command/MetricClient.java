/*
 * Runs one command-line invocation. run() asks the CommandUsageChecker to validate the arguments
 * and prints its usage text on failure. Otherwise it loads the java.util.logging configuration and
 * dispatches to the CommandExecutor keyed by args[0]. The executor builds a CommandData from the
 * parsed options, validates it, then executes it and reports failure.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.cli.muws.core.command.data.CommandData;
import oracle.sysman.gcagent.addon.cli.muws.util.MessageBundle;
import oracle.sysman.gcagent.addon.cli.muws.util.console.InputConsole;

public class MetricClient {
    private final Map<String, CommandExecutor> commandExecutorMap;
    private String[] args;
    private CommandUsageChecker cmdChecker;
    private InputConsole console;

	public MetricClient(MessageBundle msgBundle, String[] args, CommandUsageChecker cmdChecker, Map<String, CommandExecutor> commandExecutorMap)
            throws IOException {
        // The property is set JVM-wide before the InputConsole is built, and stays set for the
        // rest of the process.
        System.getProperties().setProperty("muws.console.CLI", "true");
        this.args = args;
        this.cmdChecker = cmdChecker;
        this.console = new InputConsole(msgBundle);
        this.commandExecutorMap = commandExecutorMap;
    }

    public void run() {
        // check() must run before getCommandData(), because it is what rejects a null or empty
        // argument list.
        if (!this.cmdChecker.check()) {
        	InputConsole.print(cmdChecker.getCommandUsage());
            return;
        }

        loadJavaUtilLoggingConfig();
    	run(this.args[0], this.cmdChecker.getCommandData());
    }
    
    private void loadJavaUtilLoggingConfig(){
        // Load java.util.logging configuration
        String loggerConfig = System.getProperty("java.util.logging.config.file");
        try {
        	// An unset or blank property leaves the current logging setup as it is. An unreadable
        	// file only logs a warning.
        	if (loggerConfig == null || loggerConfig.trim().length() == 0) {
        		return;
        	}

            try (FileInputStream configFile = new FileInputStream(loggerConfig)) {
                LogManager.getLogManager().readConfiguration(configFile);
            }
        }
        catch (IOException ex) {
            Logger.getAnonymousLogger().warning(
                "Could not open configuration file ["
                + loggerConfig
                + "]. "
                + "Logging (java.util.logging) not configured");
        }
    }

    private void run(String functionKey, HashMap<String, String> options) {
        // Looks up the executor by the exact first argument.
        CommandExecutor cmd = commandExecutorMap.get(functionKey);
        
        CommandData data = cmd.createDataObject();
        data.setData(options);

        if(!data.validate()) {
        	// On invalid data, the message id and the full usage are printed before
        	// exitWithError() is called.
        	console.println(cmdChecker.getInvalidCommandMsgID(), null);
        	InputConsole.println(cmdChecker.getCommandUsage());
        	exitWithError();
        }
        else {
        	cmd.execute(data);
           	// After execute, a reported failure prints the stack trace of the executor's stored
           	// exception.
           	if (!cmd.success()) {
           		cmd.getException().printStackTrace();
                exitWithError();
            }
        }
    }

    public void exitWithError() {

    }

    public void exitWithSuccess() {

    }



}
