/*
 * Checks the command catalogue of UnixNmrCommands: its main, run in a child JVM, prints one "NAME:
 * command" line per entry in a fixed order; the ipmitool lookup builds a command and macro name;
 * an unknown macro throws NmrException.
 */
package oracle.sysman.si.core.utils.agent.pojo.osutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.sysman.clis.ChildJvm;
import oracle.sysman.si.core.utils.agent.pojo.sessionmgmt.pojo.NmrException;

import org.junit.jupiter.api.Test;

class UnixNmrCommandsTest
{
    @Test
    void mainPrintsCatalogueInOrder() throws Exception
    {
        ChildJvm run = ChildJvm.run(UnixNmrCommands.class);
        assertEquals(0, run.exitCode);
        String[] lines = run.output.split("\n");
        assertEquals("POWERTOP_SOLARIS11: /usr/bin/powertop -d 1 -t 1", lines[0]);
        assertEquals("DBMCLI_SNMP_SUBSCRIBER: /usr/sbin/dbmcli -e list dbserver attributes snmpSubscriber", lines[lines.length - 1]);
    }

    @Test
    void ipmitoolLookupFillsShowArguments()
    {
        // For "hmp" the result is the command, with the ipmitool path and the quoted show
        // argument, followed by the macro name HMP_CLI_SHOW_SOLARIS.
        assertArrayEquals(new String[] { "/opt/ipmitool/bin/ipmitool sunoem cli \"show /SYS\"", "HMP_CLI_SHOW_SOLARIS" },
            UnixNmrCommands.getIpmitoolNmrCommand("hmp", "/opt/ipmitool/bin/ipmitool", "show /SYS"));
    }

    @Test
    void unknownMacroIsRefused()
    {
        NmrException e = assertThrows(NmrException.class, () -> UnixNmrCommands.getNmrCommand("NO_SUCH"));
        // The message names the unknown macro.
        assertTrue(e.getMessage().contains("NO_SUCH"));
    }
}
