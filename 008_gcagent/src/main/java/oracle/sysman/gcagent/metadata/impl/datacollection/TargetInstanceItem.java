/*
 * A data item (metric) of one target: its collection id, query, execution and table descriptors.
 * Its members come with the code that reads them (the collection engine, still out of the build).
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

public class TargetInstanceItem
{
}
