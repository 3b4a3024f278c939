/*
 * The collections of one target.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

public class TargetCollection
{
}
