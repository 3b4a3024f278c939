/*
 * Evaluates the properties of a data item's query against a target (its instance properties, the
 * iteration's environment and user properties).
 */
package oracle.sysman.gcagent.metadata;

public interface PropertiesEvaluator
{
}
