/*
 * The name and metadata version of a target type.
 */
package oracle.sysman.gcagent.metadata;

public interface TargetTypeInfo
{
  String getName();

  String getVersion();
}
