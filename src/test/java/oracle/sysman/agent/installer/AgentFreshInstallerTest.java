/*
 * Runs AgentFreshInstaller in a child JVM against a home laid out for each test, with a management
 * server started before and stopped after each test. The home's bin/emctl is a shell script that
 * appends every call's arguments to emctl.log and imitates deploy, setproperty and secure, so the
 * tests read what the installer did from that log and from the files the script wrote. The
 * installer's arguments name the upload port; the first test passes the server's HTTPS port, the
 * second its HTTP port, and the third a port whose server has been stopped.
 */
package oracle.sysman.agent.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import oms.ManagementServer;
import oracle.sysman.clis.ChildJvm;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentFreshInstallerTest
{
    @TempDir
    Path dir;

    ManagementServer oms;
    Path home;

    @BeforeEach
    void layOutHome() throws Exception
    {
        // Each test gets a new server; stopOms stops it, and the third test replaces it.
        oms = ManagementServer.start(0, 0);
        home = dir.resolve("agent13c");
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("sysman/install"));
        Files.createDirectories(home.resolve("install"));
        // emctl stand-in: records each call; deploy agent lays out the instance home
        Path emctl = home.resolve("bin/emctl");
        // Deploy copies this script into the instance home's bin and starts emd.properties there;
        // setproperty appends "$4=$6", which is how agentBaseDir reaches the file checked below;
        // secure reads one line from stdin into sysman/config/secured. EMSTATE keeps the literal
        // #DEFAULT_EMSTATE# unless the installer fills it in, and the instance-home asserts pass
        // only when it names base/agent_inst.
        Files.writeString(emctl, "#!/bin/sh\nEMSTATE=#DEFAULT_EMSTATE#\necho \"$*\" >> " + dir.resolve("emctl.log") + "\n"
            + "case \"$1 $2\" in\n"
            + "\"deploy agent\") mkdir -p $EMSTATE/bin $EMSTATE/sysman/config; cp \"$0\" $EMSTATE/bin/emctl;"
            + " echo \"EMD_URL=$*\" > $EMSTATE/sysman/config/emd.properties;;\n"
            + "\"setproperty agent\") echo \"$4=$6\" >> $EMSTATE/sysman/config/emd.properties;;\n"
            + "\"secure agent\") read PW; echo \"$PW\" > $EMSTATE/sysman/config/secured;;\nesac\n");
        emctl.toFile().setExecutable(true);
        Path post = home.resolve("sysman/install/agentPostInstall.sh");
        // The script prints %ORACLE_HOME% literally unless the installer replaces it; the last
        // assert of the first test expects the home path instead.
        Files.writeString(post, "#!/bin/sh\necho %ORACLE_HOME% > " + dir.resolve("post.log") + "\n");
        post.toFile().setExecutable(true);
    }

    @AfterEach
    void stopOms()
    {
        oms.stop();
    }

    private ChildJvm install(int uploadPort) throws Exception
    {
        // The arguments are the home, the instance home, the agent base, and then KEY=value
        // settings, with uploadPort the only one that varies.
        return ChildJvm.run(AgentFreshInstaller.class, home.toString(), dir.resolve("base/agent_inst").toString(),
            dir.resolve("base").toString(), "OMS_HOST=127.0.0.1", "EM_UPLOAD_PORT=" + uploadPort,
            "AGENT_REGISTRATION_PASSWORD=welcome1", "b_secureAgent=true", "START_AGENT=true", "b_doDiscovery=true",
            "ORACLE_HOSTNAME=localhost");
    }

    @Test
    void configuresAgentHomeAgainstSecureUploadPort() throws Exception
    {
        ChildJvm run = install(oms.getHttpsPort());
        assertEquals(0, run.exitCode, run.output);
        // The expected strings use the real path, so the test does not depend on whether the
        // temporary directory is reached through a symlink.
        Path inst = dir.resolve("base/agent_inst").toRealPath();
        List<String> calls = Files.readAllLines(dir.resolve("emctl.log"));
        // The -L switch appears with the HTTPS port; the plain HTTP test expects "deploy agent -o"
        // with no -L.
        assertTrue(calls.get(0).startsWith("deploy agent -L -o 127.0.0.1:" + oms.getHttpsPort() + " -N " + inst + " localhost:"), calls.get(0));
        // Takes the number from the trailing "localhost:<port> localhost"; for example "...
        // localhost:1830 localhost" gives 1830.
        int port = Integer.parseInt(calls.get(0).replaceAll(".* localhost:(\\d+) localhost$", "$1"));
        assertTrue(port == 3872 || (port >= 1830 && port <= 1849), "agent port " + port);
        // containsAll checks only that these calls happen, not the order they happen in.
        assertTrue(calls.containsAll(List.of("secure agent", "update_inventory plugin", "start agent", "config agent addinternaltargets")), calls.toString());
        Properties emd = new Properties();
        try (FileReader r = new FileReader(inst.resolve("sysman/config/emd.properties").toFile()))
        {
            emd.load(r);
        }
        assertEquals(dir.resolve("base").toRealPath().toString(), emd.getProperty("agentBaseDir"));
        assertEquals("welcome1", Files.readString(inst.resolve("sysman/config/secured")).trim());
        // oragchomelist holds a single line of the form "<real home>:<instance home>".
        assertEquals(home.toRealPath() + ":" + inst, Files.readString(home.resolve("install/oragchomelist")).trim());
        assertTrue(Files.readString(home.resolve("root.sh")).contains("gcroot.sh"));
        assertEquals(home.toString(), Files.readString(dir.resolve("post.log")).trim());
    }

    @Test
    void plainHttpUploadPortDeploysWithoutSecureSwitch() throws Exception
    {
        ChildJvm run = install(oms.getHttpPort());
        assertEquals(0, run.exitCode, run.output);
        assertTrue(Files.readAllLines(dir.resolve("emctl.log")).get(0).startsWith("deploy agent -o 127.0.0.1:" + oms.getHttpPort()));
    }

    @Test
    void unreachableUploadPortFailsWithoutDeploying() throws Exception
    {
        // The port of a server that has been stopped is passed in, while a new server runs so that
        // the teardown still has one to stop.
        int port = oms.getHttpPort();
        oms.stop();
        oms = ManagementServer.start(0, 0);
        ChildJvm run = install(port);
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("OMS_HOST and EM_UPLOAD_PORT are not active"), run.output);
        // A failed reachability check must stop the installer before any emctl call, so the log
        // file is never created.
        assertFalse(Files.exists(dir.resolve("emctl.log")));
    }
}
