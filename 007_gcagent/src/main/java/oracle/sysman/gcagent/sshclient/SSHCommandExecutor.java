/*
 * Launches a command (its arguments) on a remote host and hands back the running process.
 */
package oracle.sysman.gcagent.sshclient;

import java.io.IOException;
import java.util.List;

public interface SSHCommandExecutor
{
    public Process execute(List<String> cmdArgs) throws SSHException, IOException;
}
