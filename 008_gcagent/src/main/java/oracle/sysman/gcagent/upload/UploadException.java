/*
 * Thrown when data cannot be handed to the upload channel.
 */
package oracle.sysman.gcagent.upload;

public class UploadException extends Exception
{
  private static final long serialVersionUID = 1L;

  public UploadException(String message)
  {
    super(message);
  }

  public UploadException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
