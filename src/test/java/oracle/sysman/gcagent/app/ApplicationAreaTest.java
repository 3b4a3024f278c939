/*
 * A put into the DISCOVERY application area that stops after its list file is locked and the
 * original moved aside is rolled back when the agent's application areas start again: the
 * original comes back, the staged upload and the list file go, and the file server lists the
 * area's one file. A lock of an operation name that is in progress is refused, and leaves that
 * operation's list file, so a retry is refused as well.
 */
package oracle.sysman.gcagent.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.sysman.emSDK.agent.file.ApplicationFile;
import oracle.sysman.emSDK.agent.file.ApplicationFileServer;
import oracle.sysman.emSDK.agent.file.FileService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ApplicationAreaTest
{
	@TempDir
	File tmp;

	@Test
	public void interruptedPutIsUndoneAtStart() throws Exception
	{
		final File parent = new File(tmp, "sysman/emd/state/applications");
		parent.mkdirs();
		final ApplicationArea area = new ApplicationArea(parent, ApplicationID.DISCOVERY);
		final File config = new File(parent, "discovery/disc_config_host.xml");
		Files.writeString(config.toPath(), "old");

		final ApplicationArea.FileList put =
			area.newFileList("push-host-config", ApplicationMetadataManager.OperationType.PUT);
		put.addFileName(config.getName());
		put.lock();
		Files.writeString(area.createStagingFile(config.getName()).toPath(), "new");
		Files.writeString(area.emptyFile(config.getName()).toPath(), "ne");
		// the agent stops here: no unlock

		ApplicationMetadataManager.getInstance().start(tmp.getPath());

		assertEquals("old", Files.readString(config.toPath()));
		final ApplicationFileServer server = FileService.getInstance().getApplicationFileServer(null);
		final List<String> names = new ArrayList<String>();
		for (ApplicationFile file : server.listApplicationFiles("DISCOVERY"))
		{
			names.add(file.getName());
		}
		assertEquals(List.of("disc_config_host.xml"), names);
		assertEquals(0, new File(parent, "discovery/__staging__").list().length);
	}

	@Test
	public void refusedLockLeavesTheOperationInProgressLocked() throws Exception
	{
		final File parent = new File(tmp, "sysman/emd/state/applications");
		parent.mkdirs();
		final ApplicationArea area = new ApplicationArea(parent, ApplicationID.DISCOVERY);
		area.newFileList("push-host-config", ApplicationMetadataManager.OperationType.PUT).lock();

		for (int i = 0; i < 2; i++)
		{
			assertThrows(Exception.class, () -> area
				.newFileList("push-host-config", ApplicationMetadataManager.OperationType.PUT).lock());
		}
	}
}
