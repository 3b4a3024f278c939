/*
 * An upload trigger of a condition: which severities cause an upload.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

public class UploadTrigger
{
}
