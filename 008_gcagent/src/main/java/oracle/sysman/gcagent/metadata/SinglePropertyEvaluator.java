/*
 * Evaluates single property expressions against a target's properties.
 */
package oracle.sysman.gcagent.metadata;

public interface SinglePropertyEvaluator
{
}
