/*
 * Brings the files that a new agent home ships for its state directories into an upgraded state
 * directory. The state directory's emdRoot must already name the new home. Every file below
 * <newAgentHome>/stage/statedir_patches is copied to the same relative path in the state
 * directory; a file it replaces is first kept as a ".pre-upgrade" sibling.
 */
package oracle.sysman.gcagent.util.cli.updatestate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.sysman.gcagent.common.FileUtils;

public class UpdateStateDirectoryPatches
{
	/** A patch that could not be applied, or a state directory not yet pointed at the new home. */
	public static class StateDirectoryPatchException extends Exception
	{
		public StateDirectoryPatchException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	public void applyPatches(String newAgentHome, String emdRoot, String emStateDir) throws StateDirectoryPatchException
	{
		try
		{
			if (emdRoot == null || !new File(emdRoot).getCanonicalFile().equals(new File(newAgentHome).getCanonicalFile())) {
				throw new StateDirectoryPatchException("emdRoot " + emdRoot + " of " + emStateDir + " is not the new agent home " + newAgentHome, null);
			}
			Path patches = new File(newAgentHome, "stage/statedir_patches").toPath();
			if (!Files.isDirectory(patches)) {
				return;
			}
			List<Path> files;
			try (Stream<Path> walk = Files.walk(patches))
			{
				files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			}
			for (Path patch : files)
			{
				File target = new File(emStateDir, patches.relativize(patch).toString());
				if (target.exists()) {
					FileUtils.copy(target, new File(target.getPath() + ".pre-upgrade"));
				}
				target.getParentFile().mkdirs();
				FileUtils.copy(patch.toFile(), target);
			}
		}
		catch (IOException e) {
			throw new StateDirectoryPatchException("Failed to patch state directory " + emStateDir + ": " + e.getMessage(), e);
		}
	}
}
