/*
 * Evaluates single property expressions against a target's properties.
 */
package oracle.sysman.gcagent.metadata;

import java.util.Properties;

public interface SinglePropertyEvaluator
{
  /** The value of the named property in the mode (e.g. INSTANCE), overrides taking precedence; null if unset. */
  String evaluateProperty(String name, String mode, Properties overrides);
}
