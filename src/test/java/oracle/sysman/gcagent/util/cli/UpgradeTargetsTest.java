/*
 * Runs the UpgradeTargets tool in a child JVM on a state directory under a temporary folder and
 * inspects the targets file it rewrites. The domain gains monitoring attributes and a managedBy
 * association to its admin server. The farm gains one to its member domain, and the application
 * cluster gains one to the cluster it is a member of. The untouched input is kept beside the file
 * with a .pre-upgrade suffix.
 */
package oracle.sysman.gcagent.util.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.sysman.clis.ChildJvm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeTargetsTest
{
    @TempDir
    Path dir;

    @Test
    void addsWebLogicAssociationsAndProperties() throws Exception
    {
        Path emd = Files.createDirectories(dir.resolve("sysman/emd"));
        // Of the two servers in the domain, only admin has isAdminServer YES, which is why the
        // association names admin and not ms1.
        String before = "<Targets>\n"
            + "<Target TYPE=\"weblogic_domain\" NAME=\"dom\"><CompositeMembership>"
            + "<Member TYPE=\"weblogic_j2eeserver\" NAME=\"ms1\"/><Member TYPE=\"weblogic_j2eeserver\" NAME=\"admin\"/>"
            + "</CompositeMembership></Target>\n"
            + "<Target TYPE=\"weblogic_j2eeserver\" NAME=\"ms1\"><Property NAME=\"isAdminServer\" VALUE=\"NO\"/></Target>\n"
            + "<Target TYPE=\"weblogic_j2eeserver\" NAME=\"admin\"><Property NAME=\"isAdminServer\" VALUE=\"YES\"/></Target>\n"
            + "<Target TYPE=\"oracle_ias_farm\" NAME=\"farm\"><CompositeMembership><Member TYPE=\"weblogic_domain\" NAME=\"dom\"/></CompositeMembership></Target>\n"
            + "<Target TYPE=\"j2ee_application_cluster\" NAME=\"capp\"><CompositeMembership><MemberOf TYPE=\"weblogic_cluster\" NAME=\"cl\"/></CompositeMembership></Target>\n"
            + "</Targets>\n";
        Files.writeString(emd.resolve("targets.xml"), before);
        ChildJvm run = ChildJvm.run(UpgradeTargets.class, "-emStateDir", dir.toString(), "-debug");
        assertEquals(0, run.exitCode, run.output);
        // Runs of whitespace become single spaces so the regular expressions match whatever line
        // breaks and indentation the tool writes.
        String after = Files.readString(emd.resolve("targets.xml")).replaceAll("\\s+", " ");
        // Within the domain target, monMode, repo and the association must appear in that order.
        assertTrue(after.matches(".*NAME=\"dom\".*monMode.*repo.*ASSOCIATION_NAME=\"managedBy\" ASSOC_TARGET_NAME=\"admin\".*"), after);
        assertTrue(after.matches(".*NAME=\"farm\".*ASSOCIATION_NAME=\"farm\" ASSOC_TARGET_NAME=\"dom\" ASSOC_TARGET_TYPE=\"weblogic_domain\".*"), after);
        assertTrue(after.matches(".*NAME=\"capp\".*ASSOCIATION_NAME=\"managedCluster\" ASSOC_TARGET_NAME=\"cl\".*"), after);
        // The backup must equal the input exactly.
        assertEquals(before, Files.readString(emd.resolve("targets.xml.pre-upgrade")));
    }

    @Test
    void stateDirectoryWithoutTargetsFileIsRefused() throws Exception
    {
        // The folder has no sysman/emd/targets.xml, so the tool refuses with exit code 1.
        ChildJvm run = ChildJvm.run(UpgradeTargets.class, "-emStateDir", dir.toString());
        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("No targets file"), run.output);
    }
}
