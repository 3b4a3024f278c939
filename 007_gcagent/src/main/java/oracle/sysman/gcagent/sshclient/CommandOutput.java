/*
 * Exit code, stdout and stderr of a finished command.
 */
package oracle.sysman.gcagent.sshclient;

/**
 * All three fields are final, so an output is fixed once it is built.
 */
public class CommandOutput
{
    private final int exitCode;
    private final String out;
    private final String err;

    public CommandOutput(int exitCode, String out, String err)
    {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    public int getExitCode()
    {
        return exitCode;
    }

    public String getOut()
    {
        return out;
    }

    public String getErr()
    {
        return err;
    }

    @Override
    public String toString()
    {
        // Prints the full stdout and stderr text, e.g. exitCode=1, out=, err=denied.
        return String.format("exitCode=%d, out=%s, err=%s", exitCode, out, err);
    }
}
