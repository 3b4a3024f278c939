/*
 * Marks a target property that is not written back to the target's saved definition.
 */
package oracle.sysman.gcagent.metadata.impl;

public interface NonPersistence
{
}
