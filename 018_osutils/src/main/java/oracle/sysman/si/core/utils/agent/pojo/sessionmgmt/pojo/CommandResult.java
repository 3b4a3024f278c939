/*
 * What one command run gave: its exit code and the text it wrote to stdout and stderr.
 */
package oracle.sysman.si.core.utils.agent.pojo.sessionmgmt.pojo;

public class CommandResult
{
	private final int exitCode;
	private final String stdout;
	private final String stderr;

	public CommandResult(int exitCode, String stdout, String stderr)
	{
		this.exitCode = exitCode;
		this.stdout = stdout;
		this.stderr = stderr;
	}

	public int getExitCode()
	{
		return exitCode;
	}

	public String getStdout()
	{
		return stdout;
	}

	public String getStderr()
	{
		return stderr;
	}
}
