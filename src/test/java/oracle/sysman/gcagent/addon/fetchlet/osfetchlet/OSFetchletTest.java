/*
 * Runs OS command metrics through the OS fetchlet as the agent's fetchlet manager loads it by the
 * name "OSFetchlet": a script the test writes, with its location, arguments, delimiter, an ENV
 * variable and a STDIN value as the metric's query properties give them, on this host; a command
 * for a target monitored over SSH (the local sshd, 127.0.0.1:2222, .ci/services.d/sshd.sh) as the
 * user of the host SSH credential (key or password) the agent hands on for such a target; a metric
 * without its command is refused.
 */
package oracle.sysman.gcagent.addon.fetchlet.osfetchlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.MissingParameterException;
import oracle.sysman.gcagent.addon.fetchlet.AgentFetchletRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OSFetchletTest
{
    /**
     * Holds the test script and the fetchlet's "state" directory.
     */
    @TempDir
    File tmp;

    /**
     * Same as the three-argument form with no credentials.
     */
    private CollectionResult collect(Properties request, Properties environment) throws FetchletException
    {
        return collect(request, environment, Map.of());
    }

    /**
     * Collects the "Disks" metric for host target "h" with two columns: "name" as a string and
     * "size" as a number. The environment carries the remote-execution settings.
     */
    private CollectionResult collect(Properties request, Properties environment, Map<String, Credential> credentials)
        throws FetchletException
    {
        ArrayList<Fetchlet.ColumnDesc> cols = new ArrayList<Fetchlet.ColumnDesc>();
        cols.add(new Fetchlet.ColumnDesc("name", Fetchlet.ColumnType.STRING, true));
        cols.add(new Fetchlet.ColumnDesc("size", Fetchlet.ColumnType.NUMERIC, false));
        return AgentFetchletRun.collect("OSFetchlet", new File(tmp, "state"), "Disks", request, cols,
            TargetID.generateID("host", "h"), credentials, environment);
    }

    /**
     * The script prints "$DISK_PREFIX$1|$2", then a warning line, then "b|1,234.5". It then reads
     * one stdin line and splits it at "=" into two cells. With STDINlimit=5 the line is "limit=5",
     * giving "limit" and "5".
     */
    private Properties scriptRequest() throws Exception
    {
        File script = new File(tmp, "disks.sh");
        Files.writeString(script.toPath(), "echo \"$DISK_PREFIX$1|$2\"\necho 'em_warning = slow disk'\n"
            + "echo 'b|1,234.5'\nread pair\necho \"${pair%%=*}|${pair#*=}\"\n");
        Properties request = new Properties();
        request.setProperty("command", "/bin/sh");
        request.setProperty("script", "disks.sh");
        request.setProperty("scriptLoc", tmp.getPath());
        // Split into $1 "a" and $2 "42".
        request.setProperty("args", "a 42");
        request.setProperty("delimiter", "|");
        // The "ENV" prefix is dropped, so the script sees DISK_PREFIX.
        request.setProperty("ENVDISK_PREFIX", "disk_ ");
        request.setProperty("STDINlimit", "5");
        return request;
    }

    @Test
    public void scriptOutputBecomesTypedRows() throws Exception
    {
        CollectionResult result = collect(scriptRequest(), new Properties());
        // "1,234.5" in the numeric column becomes 1234.5. The prefix value ends in a space, yet
        // the first cell is "disk_a".
        assertEquals(List.of(List.of("disk_a", "42"), List.of("b", "1234.5"), List.of("limit", "5")),
            AgentFetchletRun.rows(result));
        // The "em_warning =" line becomes the result's warning message, not a row.
        assertEquals("slow disk", result.getWarningMsg());
    }

    @Test
    public void remoteTargetRunsOverSshAsTheCredentialUser() throws Exception
    {
        Properties request = new Properties();
        request.setProperty("command", "/bin/sh");
        // The escaped bar keeps sh -c from reading it as a pipe, so the output is "user|port".
        request.setProperty("args", "-c 'echo $(id -un)\\|$EMD_REMOTE_SSHDPORT'");
        request.setProperty("delimiter", "|");
        Properties sshKey = new Properties();
        sshKey.setProperty("USERNAME", "gcsshkey");
        // The private key comes from the file the local sshd setup writes.
        sshKey.setProperty("SSH_PVT_KEY", Files.readString(Paths.get("/var/lib/agent-test-sshd/id_rsa")));
        Properties sshPassword = new Properties();
        sshPassword.setProperty("USERNAME", "gcsshpw");
        sshPassword.setProperty("PASSWORD", "gcsshpw-Secret1");
        Properties environment = new Properties();
        environment.setProperty("EMD_REMOTE_EXECUTION", "true");
        environment.setProperty("EMD_REMOTE_HOSTNAME", "127.0.0.1");
        environment.setProperty("EMD_REMOTE_SSHDPORT", "2222");
        // Runs the same request once with the key login and once with the password login. Each run
        // must report that login's USERNAME and the SSH port from the environment.
        for (Properties login : List.of(sshKey, sshPassword))
            assertEquals(List.of(List.of(login.getProperty("USERNAME"), "2222")), AgentFetchletRun.rows(collect(
                request, environment, Map.of("SSHKeysCreds", new Credential("HostSSHCreds", login)))));
    }

    @Test
    public void metricWithoutCommandIsRefused() throws Exception
    {
        Properties request = scriptRequest();
        // Every other property stays set, so the missing command alone causes the refusal.
        request.remove("command");
        FetchletException e = assertThrows(MissingParameterException.class,
            () -> collect(request, new Properties()));
        assertEquals("Command for fetchlet is NULL", e.getMessage());
    }
}
