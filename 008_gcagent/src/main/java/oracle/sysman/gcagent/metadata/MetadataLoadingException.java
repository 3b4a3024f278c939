/*
 * Raised when a target definition cannot be loaded into the target manager (empty name or type, unknown type, wrong identifier).
 */
package oracle.sysman.gcagent.metadata;

import oracle.sysman.emSDK.agent.error.MetadataErrMsgID;

public class MetadataLoadingException extends MetaDataProcessingException
{
  private static final long serialVersionUID = 1L;

  public MetadataLoadingException(String message)
  {
    super(message);
  }
  public MetadataLoadingException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /** A file that could not be read or parsed. */
  public MetadataLoadingException(Throwable cause, java.io.File file)
  {
    super("Failed to load " + file.getAbsolutePath() + ": " + cause, cause);
  }

  /**
   * A message of the given id, filled with the arguments.
   */
  public MetadataLoadingException(MetadataErrMsgID msgId, Object... args)
  {
    super(msgId.format(args));
  }
}
