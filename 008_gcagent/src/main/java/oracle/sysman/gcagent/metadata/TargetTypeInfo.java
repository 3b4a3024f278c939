/*
 * The name and metadata version of a target type, the metadata file and plug-in it comes from,
 * its display name, and whether the agent has loaded it yet.
 */
package oracle.sysman.gcagent.metadata;

import java.io.File;

public interface TargetTypeInfo
{
  String getName();

  String getVersion();

  File getMdFile();

  String getDisplayName();

  String getPluginId();

  boolean isLoaded();
}
