/*
 * A listener of the uploads of one channel; upload is told each finished upload.
 */
package oracle.sysman.gcagent.upload.event;

public abstract class UploadAdapter
{
  public abstract void upload(UploadEvent event);
}
