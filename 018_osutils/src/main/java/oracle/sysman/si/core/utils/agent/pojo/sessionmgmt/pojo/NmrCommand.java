/*
 * One catalogued command line with the macro name it is known by. The command text may hold %s
 * slots that makeCommands fills, in order, from its arguments.
 */
package oracle.sysman.si.core.utils.agent.pojo.sessionmgmt.pojo;

public class NmrCommand
{
	private final String cmd;
	private final String name;

	public NmrCommand(String cmd, String name)
	{
		this.cmd = cmd;
		this.name = name;
	}

	public String getCmd()
	{
		return cmd;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Element 0 is the command line with the arguments put into its %s slots (the text as it stands
	 * when args is null), element 1 the macro name.
	 */
	public String[] makeCommands(String[] args)
	{
		String line = (args == null) ? cmd : String.format(cmd, (Object[]) args);
		return new String[] { line, name };
	}

	public String toString()
	{
		return name + ": " + cmd;
	}
}
