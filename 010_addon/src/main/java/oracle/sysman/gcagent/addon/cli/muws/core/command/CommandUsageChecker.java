/*
 * Defines a base class that checks command-line arguments against fixed parallel arrays supplied
 * by a subclass and builds the usage text. The constructor pulls every table from the abstract
 * getters once. The tables are indexed by command i, option row j and option k: command names,
 * option names, value placeholders, flags and descriptions. getCommandUsage lays these out through
 * getFunctionUsage and getOptionUsage, and check() matches the parsed arguments from
 * getCommandData against one option row at a time.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command;

import java.util.Arrays;
import java.util.HashMap;

public abstract class CommandUsageChecker implements CommandOptionConstant {

	private final String EMCTL_CMD = "emctl";
	private final String[] cmdMap;
	private final String[][][] cmdOptionMap;
	private String[][][] cmdOptionValueMap;
	private final boolean[][][] optionOptionalMap;
	private final String[] cmdDesc;
	private final String[][] cmdOptionDesc;
	private final String toolDesc;
	private final String formatStr;
	private String[] argList;

	/**
	 * The abstract getters run during this superclass constructor, so implementations must not
	 * depend on their own instance fields, which are not yet assigned at that point.
	 */
	public CommandUsageChecker(String[] args) {
		this.argList = args;
		this.cmdMap = getCommandMap();
		this.cmdOptionMap = getCommandOptionMap();
		this.cmdOptionValueMap = getOptionValueMap();
		this.optionOptionalMap = getOptionOptionalMap();
		this.cmdDesc = getCommandDescription();
		this.cmdOptionDesc = getCommandOptionDescription();
		this.toolDesc = getToolDescription();
		this.formatStr = getCommandFormatString();
	}
	
	public boolean isHelpCmd(String arg){
		return arg.equalsIgnoreCase("-help")? true:false;
	}

	/**
	 * Returns a run of spaces two longer than the longest item, used as a column width. For
	 * example, {"get","status"} gives 8 spaces, and a null array gives 2.
	 */
	private String getPadString(String[] items) {
		int maxlen = 0;
		StringBuilder padStr = new StringBuilder();
		if(items!=null){
			for (String item : items) {
				if (maxlen < item.length()) {
					maxlen = item.length();
				}
			}
		}
		
		maxlen += 2;
		while (maxlen-- > 0) {
			padStr.append(" ");
		}
		return padStr.toString();
	}

	public String getCommandUsage() {
		String padStr = getPadString(this.cmdMap);
		String[] usageParts = { "", "", "" };

		usageParts[0] = EMCTL_CMD + " " + getCLIName();
		for (int i = 0; i < this.cmdMap.length; i++) {
			StringBuilder cmdOptionStr = new StringBuilder();
			// Appending the pad and cutting to its length pads the name to a fixed column, so the
			// text after it lines up for every command.
			cmdOptionStr.append((this.cmdMap[i] + padStr).substring(0,padStr.length()));
			cmdOptionStr.append("  ");
			String functionUsage = getFunctionUsage(i);
			// Commands whose first option row is empty get a one-line entry with the description
			// only.
			if (functionUsage!=null && !functionUsage.equalsIgnoreCase("")){
				cmdOptionStr.append(getFunctionUsage(i) + "\n");
				cmdOptionStr.append(padStr + "  " + this.cmdDesc[i] + "\n");
				cmdOptionStr.append(padStr + "  Options include:\n");
				cmdOptionStr.append(getOptionUsage(i, padStr + "  " + "  ")
						+ "\n");
			}
			else{
				cmdOptionStr.append(this.cmdDesc[i]+"\n");
			}

			usageParts[1] += this.cmdMap[i] + " | ";
			usageParts[2] += cmdOptionStr.toString();
		}
		// Drops the trailing " | " left by the loop. The format string then receives three
		// arguments: the command prefix and CLI name, the choices, and the body.
		usageParts[1] = usageParts[1].substring(0, usageParts[1].length() - 3);
		return "\n" + String.format(getToolDescription() + "\n" + this.formatStr, (Object[]) usageParts);
	}

	private String getFunctionUsage(int idx) {
		String functionUsage = "";
		// Only row 0 of the command's option table forms the shown syntax, as "name=<placeholder>
		// " per option.
		for (int i = 0; i < this.cmdOptionMap[idx][0].length; i++) {
			functionUsage += (this.cmdOptionMap[idx][0][i] + "=<"
					 + this.cmdOptionValueMap[idx][0][i] + "> ");
		}
		return functionUsage;
	}

	private String getOptionUsage(int idx, String indent) {
		StringBuilder optionUsage = new StringBuilder();
		for (int i = 0; i < this.cmdOptionMap[idx].length; i++) {
			for (int n = 0; n < this.cmdOptionMap[idx][i].length; n++) {
				String padStr = getPadString(this.cmdOptionMap[idx][i]);
				optionUsage.append(indent);
				optionUsage.append((this.cmdOptionMap[idx][i][n] + padStr).substring(0, padStr.length()));
				// Every option in row i shares the single description cmdOptionDesc[idx][i]. A
				// true flag prints "mandatory".
				optionUsage.append(this.cmdOptionDesc[idx][i] + " ["
						+ (this.optionOptionalMap[idx][i][n] ? "mandatory" : "optional") + "]" + "\n");
			}
		}
		return optionUsage.toString();
	}

	public boolean check() {
		if (this.argList == null || this.argList.length == 0){
			return false;
		}

		// Each option row j of the matched command is tried as an alternative against a fresh
		// argument map. Options present in the row are consumed, and a present option with no
		// value fails at once. The first missing option whose flag is true stops scanning that
		// row. The row matches when no argument is left over. Example: {"get","-a=1"} against row
		// {"-a","-b"} removes -a, leaving the map empty, so the result is true.
		for (int i = 0; i < this.cmdMap.length; i++) {
			if (this.cmdMap[i].equalsIgnoreCase(this.argList[0])) {
				for (int j = 0; j < this.cmdOptionMap[i].length; j++) {
					HashMap<String, String> map = getCommandData();
					
					for (int k = 0; k < this.cmdOptionMap[i][j].length; k++) {

						String value = map.get(this.cmdOptionMap[i][j][k]);
						if (map.containsKey(this.cmdOptionMap[i][j][k])) {
							if (value == null) {
								return false;
							}
							map.remove(this.cmdOptionMap[i][j][k]);
						}
						else if (this.optionOptionalMap[i][j][k]) {
							break;
						}
					}
					
					if (map.size() == 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public HashMap<String, String> getCommandData() {
		// argList[0] is the command and is skipped. Callers must run check() first, because
		// check() is what rejects a null or empty argList.
		String[] args = Arrays.copyOfRange(this.argList, 1, this.argList.length);
		HashMap<String, String> map = new HashMap<String, String>();
		for (String arg : args) {
			// "-x" maps to null, and "-x=a=b" keeps only "a". A repeated key keeps its last value.
			String[] option = arg.split("\\=");
			String value = (option.length == 1) ? null : option[1];
			map.put(option[0], value);
		}//end for
		
		return map;
	}

	public abstract String getCLIName();
	public abstract String[] getCommandMap();
	public abstract String[][][] getCommandOptionMap();
	public abstract String[][][] getOptionValueMap();
	public abstract boolean[][][] getOptionOptionalMap();
	public abstract String[] getCommandDescription();
	public abstract String[][] getCommandOptionDescription();
	public abstract String getToolDescription();
	public abstract String getCommandFormatString();
	public abstract String getInvalidCommandMsgID();
}//end class
