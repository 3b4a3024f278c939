/*
 * Raised when a target definition cannot be loaded into the target manager (empty name or type, unknown type, wrong identifier).
 */
package oracle.sysman.gcagent.metadata;

public class MetadataLoadingException extends MetaDataProcessingException
{
  private static final long serialVersionUID = 1L;

  public MetadataLoadingException(String message)
  {
    super(message);
  }
  /**
   * A message of the given id, filled with the arguments.
   */
  public MetadataLoadingException(MetadataErrMsgID msgId, Object... args)
  {
    super(msgId.format(args));
  }
}
