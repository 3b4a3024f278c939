/*
 * A target type as the agent loaded it from its metadata: its names, the attributes of its
 * instance properties, the associations it keeps active, its data items, and how long its dynamic
 * properties may take to load.
 */
package oracle.sysman.gcagent.metadata;

import java.util.Map;

import oracle.sysman.gcagent.metadata.impl.AltSkipCondition;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetTypeDataItems;

public interface TargetType
{
  String getName();

  String getDisplayName();

  /** The plug-in the type came with. */
  String getPlugInId();

  Map<String, TargetPropertyAttributes> getPropertyAttributes();

  Map<String, ActiveAssociation> getActiveAssociations();

  TargetTypeDataItems getTypeDataItems();

  /** The association of this type to a member or parent of the named type, or null. */
  TargetAssociation getTargetAssociation(String typeName);

  /**
   * In seconds.
   */
  long getDynamicPropsLoadTimeout();

  /** The type's alternative skip condition, or null when the Response metric decides. */
  AltSkipCondition getAltSkipCondition();
}
