/*
 * Runs the UpdateStateDirectory tool in a child JVM on a state directory that points at an old
 * agent home and base, then checks what it rewrote or backed up. Before each test,
 * layOutStateDirectory writes fresh configuration files, an emctl script, a registry, state
 * folders and staged files in the new home. The tool refuses when -oldAgentHome is not the home
 * the state points at. Base arguments are accepted only together with -migrateBase.
 */
package oracle.sysman.gcagent.util.cli.updatestate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import oracle.sysman.clis.ChildJvm;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateStateDirectoryTest
{
    @TempDir
    Path dir;

    /**
     * The state directory sits inside the old base, and each home is a folder inside its base, so
     * moving the base also moves paths under the state directory.
     */
    Path state;
    String oldHome;
    String newHome;
    String oldBase;
    String newBase;

    @BeforeEach
    void layOutStateDirectory() throws Exception
    {
        oldBase = dir.resolve("base1").toString();
        newBase = dir.resolve("base2").toString();
        oldHome = oldBase + "/agent_13.4";
        newHome = newBase + "/agent_13.5";
        state = dir.resolve("base1/agent_inst");
        Files.createDirectories(state.resolve("sysman/config"));
        Files.createDirectories(state.resolve("bin"));
        Files.createDirectories(state.resolve("sysman/emd/state/statemgmt/oracle_emd/a1/DYNAMIC"));
        Files.createDirectories(state.resolve("sysman/emd/state/statemgmt/oracle_emd/a1/UPLOADED"));
        // Every path property starts with the old home or old base. Of the two Logger keys, one is
        // expected to be removed and one kept.
        Files.writeString(state.resolve("sysman/config/emd.properties"), "emdRoot=" + oldHome + "\nperlBin=" + oldHome
            + "/perl/bin\nagentBaseDir=" + oldBase + "\nemdWalletDest=" + oldBase + "/agent_inst/sysman/config/server\n"
            + "Logger.log4j.rootCategory=WARN\nLogger.log.level=DEBUG\n");
        Files.writeString(state.resolve("sysman/config/clientlogging.properties"), "log4j.rootCategory=WARN\n");
        Files.writeString(state.resolve("sysman/config/nmxc.properties"), "nmxcf.auditd_enable=true\n");
        // The state's own JVM options, to be merged with the template staged in the new home.
        Files.writeString(state.resolve("sysman/config/s_jvm_options.opt"), "-Xss1m\n-Dfoo=1\n");
        Files.writeString(state.resolve("bin/emctl"), "ORACLE_HOME=" + oldHome + "\nEMSTATE=" + oldBase + "/agent_inst\n");
        Files.writeString(state.resolve("bin/nmosudo"), "x");
        Files.writeString(state.resolve("sysman/registry.xml"), "<Registry base=\"" + oldBase + "\"/>\n");
        // The new home's stage/sysman/config supplies the options template and a certificate file
        // expected to be copied into the state.
        Files.createDirectories(Path.of(newHome, "stage/sysman/config"));
        Files.writeString(Path.of(newHome, "stage/sysman/config/s_jvm_options.opt.template"), "-Xmx512m\n-Xss1m\n");
        Files.writeString(Path.of(newHome, "stage/sysman/config/b64WLS12xDemoTrustCACert.txt"), "CERT");
    }

    private Properties emd() throws Exception
    {
        Properties p = new Properties();
        try (FileReader r = new FileReader(state.resolve("sysman/config/emd.properties").toFile()))
        {
            p.load(r);
        }
        return p;
    }

    @Test
    void migratesHomeAndBaseKeepingBackups() throws Exception
    {
        ChildJvm run = ChildJvm.run(UpdateStateDirectory.class, "-migrateBase", "-emStateDir", state.toString(),
            "-oldAgentHome", oldHome, "-newAgentHome", newHome, "-oldAgentBase", oldBase, "-newAgentBase", newBase);
        assertEquals(0, run.exitCode, run.output);
        Properties emd = emd();
        // emdRoot and perlBin move to the new home with their tails kept, while agentBaseDir and
        // emdWalletDest move to the new base.
        assertEquals(newHome, emd.getProperty("emdRoot"));
        assertEquals(newHome + "/perl/bin", emd.getProperty("perlBin"));
        assertEquals(newBase, emd.getProperty("agentBaseDir"));
        assertEquals(newBase + "/agent_inst/sysman/config/server", emd.getProperty("emdWalletDest"));
        // Logger.log4j.rootCategory is removed, Logger.log.level keeps DEBUG, and an error log
        // file name is added.
        assertNull(emd.getProperty("Logger.log4j.rootCategory"));
        assertEquals("DEBUG", emd.getProperty("Logger.log.level"));
        assertEquals("gcagent_errors.log", emd.getProperty("Logger.err.filename"));
        assertTrue(Files.readString(state.resolve("sysman/config/emd.properties.pre-upgrade")).contains("emdRoot=" + oldHome));
        // emctl is rewritten line by line with both the home and the state path moved, and its old
        // content is backed up.
        assertEquals(List.of("ORACLE_HOME=" + newHome, "EMSTATE=" + newBase + "/agent_inst"), Files.readAllLines(state.resolve("bin/emctl")));
        assertTrue(Files.exists(state.resolve("bin/emctl.pre-upgrade")));
        assertTrue(Files.readString(state.resolve("sysman/registry.xml")).contains(newBase));
        assertTrue(Files.readString(state.resolve("sysman/config/nmxc.properties")).contains("nmxcf.auditd_enable=false"));
        assertTrue(Files.readString(state.resolve("sysman/config/clientlogging.properties")).contains("emagent_client.log"));
        // Worked merge: the template's -Xmx512m and -Xss1m come first in order, -Xss1m appears
        // once although both files have it, and the state's extra -Dfoo=1 is kept at the end.
        assertEquals(List.of("-Xmx512m", "-Xss1m", "-Dfoo=1"), Files.readAllLines(state.resolve("sysman/config/s_jvm_options.opt")));
        // The DYNAMIC state folder is removed; the UPLOADED one is not checked.
        assertFalse(Files.exists(state.resolve("sysman/emd/state/statemgmt/oracle_emd/a1/DYNAMIC")));
        assertFalse(Files.exists(state.resolve("bin/nmosudo")));
        assertTrue(Files.exists(state.resolve("bin/nmosudo.pre-upgrade")));
        assertEquals("CERT", Files.readString(state.resolve("sysman/config/b64WLS12xDemoTrustCACert.txt")));
    }

    @Test
    void stateDirectoryOfAnotherHomeIsLeftAlone() throws Exception
    {
        ChildJvm run = ChildJvm.run(UpdateStateDirectory.class, "-emStateDir", state.toString(),
            "-oldAgentHome", dir.resolve("other").toString(), "-newAgentHome", newHome);
        assertEquals(1, run.exitCode);
        // emdRoot names the real old home, not the folder given, so the tool exits with 1, leaves
        // emd.properties unchanged and writes no backup.
        assertTrue(run.output.contains("is not currently pointed at " + dir.resolve("other")), run.output);
        assertEquals(oldHome, emd().getProperty("emdRoot"));
        assertFalse(Files.exists(state.resolve("sysman/config/emd.properties.pre-upgrade")));
    }

    @Test
    void baseArgumentsWithoutMigrateBasePrintUsage() throws Exception
    {
        // The base arguments without -migrateBase are a usage error with exit code 1.
        ChildJvm run = ChildJvm.run(UpdateStateDirectory.class, "-emStateDir", state.toString(), "-oldAgentHome", oldHome,
            "-newAgentHome", newHome, "-oldAgentBase", oldBase, "-newAgentBase", newBase);
        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("Usage:"), run.output);
    }
}
