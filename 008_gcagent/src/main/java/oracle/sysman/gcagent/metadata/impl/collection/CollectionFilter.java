/*
 * A filter of a metric collection's rows.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

public class CollectionFilter
{
}
