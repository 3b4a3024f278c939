/*
 * Evaluates the properties of a data item's query against a target (its instance properties, the
 * iteration's environment and user properties).
 */
package oracle.sysman.gcagent.metadata;

import java.util.Properties;

public interface PropertiesEvaluator
{
  /** The query's properties with the target's property references resolved. */
  Properties getPropertiesForQuery();

  /** The names of the referenced properties the target lacks, or null when none is missing. */
  String getLoaderFile();

  /** The query property that is to carry the time of the last evaluation, or null. */
  String getLastEvalTimestamp();

  /** Class path entries the query's fetchlet needs beyond the agent's, or null. */
  String getAdditionalClassPath();
}
