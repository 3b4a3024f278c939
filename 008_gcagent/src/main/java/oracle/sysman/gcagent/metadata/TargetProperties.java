/*
 * The properties of a target, in the order they were added: static instance properties, type
 * properties and computed (dynamic) ones.
 */
package oracle.sysman.gcagent.metadata;

import java.util.List;
import java.util.Properties;

public interface TargetProperties
{
  /**
   * A property that differs between two property sets: added, removed or with another value.
   */
  public interface ChangedTargetProperty extends TargetProperty
  {
    boolean isNew();

    boolean isRemoved();
  }

  Properties getProperties();

  List<TargetProperty> getPropertiesList();

  TargetProperty getProperty(String prop);

  String getPropertyValue(String prop);

  List<TargetProperty> getDynamicProperties();

  /**
   * The properties of otherProps that are new or changed against this set, and the ones of this
   * set that otherProps lacks (as removed); with ignoreDP, dynamic properties are left out.
   */
  List<ChangedTargetProperty> getChangedProps(TargetProperties otherProps, boolean ignoreDP);
}
