/*
 * The fix-it job of a condition: a job type and its properties, run when a severity fires.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

public class FixitJob
{
}
