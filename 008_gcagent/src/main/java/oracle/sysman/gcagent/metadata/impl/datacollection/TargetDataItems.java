/*
 * The data items (metrics) of one target, made from the data items of its type. Its members come
 * with the code that reads them (TargetInstanceImpl and the collection engine, still out of the
 * build).
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

public class TargetDataItems
{
}
