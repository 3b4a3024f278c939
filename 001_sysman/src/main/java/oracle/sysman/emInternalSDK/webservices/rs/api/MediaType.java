/*
 * A media type of a REST representation, such as application/json, as text, with the tests the
 * REST client and tools make on it.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api;

public class MediaType
{
  private final String type;

  public MediaType(String type)
  {
    this.type = type;
  }

  public static boolean isJSON(String mediaType)
  {
    return mediaType != null && mediaType.toLowerCase().contains("json");
  }

  public static boolean isXML(String mediaType)
  {
    return mediaType != null && mediaType.toLowerCase().contains("xml");
  }

  @Override
  public String toString()
  {
    return type;
  }
}
