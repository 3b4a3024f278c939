/*
 * Which files of a plug-in root go to a remote host's cache: whether the root's own files do, and
 * the exclusion patterns and inclusion names (null: none) that filter what is below it.
 */
package oracle.sysman.gcagent.util.remote;

import java.util.List;

public interface RemotePluginManifest
{
    /** Files or directories whose path matches the regular expression are left out. */
    public interface ExclusionSpec
    {
        String getRegex();

        boolean isDirectory();
    }

    /** The named file or directory is taken. */
    public interface InclusionSpec
    {
        String getName();

        boolean isDirectory();
    }

    boolean isRootIncluded();

    List<ExclusionSpec> getExclusionSpecs();

    List<InclusionSpec> getInclusionSpecs();
}
