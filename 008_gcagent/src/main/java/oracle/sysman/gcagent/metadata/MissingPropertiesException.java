/*
 * Raised when the dynamic properties of a target leave required properties without a value.
 */
package oracle.sysman.gcagent.metadata;

public class MissingPropertiesException extends MetadataExecutionException
{
  private static final long serialVersionUID = 1L;

  public MissingPropertiesException(String message)
  {
    super(message);
  }}
