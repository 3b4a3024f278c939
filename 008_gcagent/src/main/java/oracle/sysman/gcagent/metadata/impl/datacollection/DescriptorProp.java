/*
 * A property of a data item's query or job descriptor, as the target type metadata gives it; the
 * target's properties evaluator fills it in for an execution. Its members come with the code that
 * reads them (the collection engine, still out of the build).
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

public class DescriptorProp
{
}
