/*
 * The data items (metrics) that a target type's metadata defines. Its members come with the code
 * that reads them (TargetManager and the collection engine, still out of the build).
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

public class TargetTypeDataItems
{
}
