/*
 * Selects targets in target lookups: filter returns true for the targets to keep.
 */
package oracle.sysman.gcagent.metadata;

import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;

public interface TargetInstanceFilter
{
  boolean filter(TargetInstanceImpl target);
}
