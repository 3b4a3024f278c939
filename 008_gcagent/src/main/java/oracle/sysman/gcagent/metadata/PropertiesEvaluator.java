/*
 * Evaluates the properties of a data item's query against a target (its instance properties, the
 * iteration's environment and user properties).
 */
package oracle.sysman.gcagent.metadata;

import java.util.Properties;

public interface PropertiesEvaluator
{
  /** The evaluated properties to send with the query. */
  Properties getPropertiesForQuery();

  /**
   * The names of the properties that could not be evaluated (e.g. a target property that is not
   * set), or null when every property has its value.
   */
  String getLoaderFile();

  /**
   * The name of the query property that takes the time of the item's last evaluation, or null
   * when the query has none.
   */
  String getLastEvalTimestamp();

  /** The class path the item's plug-in adds for the query, or null. */
  String getAdditionalClassPath();
}
