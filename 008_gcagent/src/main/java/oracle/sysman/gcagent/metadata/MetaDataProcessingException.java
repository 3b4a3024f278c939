/*
 * The base of the failures met while the agent processes its target metadata and instances.
 */
package oracle.sysman.gcagent.metadata;

public class MetaDataProcessingException extends Exception
{
  private static final long serialVersionUID = 1L;

  public MetaDataProcessingException()
  {
    super();
  }

  public MetaDataProcessingException(String message)
  {
    super(message);
  }
  public MetaDataProcessingException(String message, Throwable cause)
  {
    super(message, cause);
  }}
