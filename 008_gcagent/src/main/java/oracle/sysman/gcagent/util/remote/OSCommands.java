/*
 * Commands of the remote host's operating system that the remote cache runs.
 */
package oracle.sysman.gcagent.util.remote;

public class OSCommands
{
    private static final OSCommands instance = new OSCommands();

    public static OSCommands getInstance()
    {
        return instance;
    }

    /** the shell that reads a script on its standard input */
    public String getShellCommand()
    {
        return "/bin/sh";
    }
}
