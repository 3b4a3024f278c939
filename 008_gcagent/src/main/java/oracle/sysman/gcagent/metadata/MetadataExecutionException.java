/*
 * Raised when evaluating metadata fails at run time (no metadata for a type, a dynamic property that cannot be computed).
 */
package oracle.sysman.gcagent.metadata;

public class MetadataExecutionException extends MetaDataProcessingException
{
  private static final long serialVersionUID = 1L;

  public MetadataExecutionException(String message)
  {
    super(message);
  }
  public MetadataExecutionException(String message, Throwable cause)
  {
    super(message, cause);
  }}
