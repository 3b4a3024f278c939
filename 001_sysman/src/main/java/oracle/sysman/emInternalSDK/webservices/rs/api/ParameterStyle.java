/*
 * Where a request parameter goes: an HTTP header, the query string or a path template.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api;

public enum ParameterStyle
{
  HEADER, QUERY, TEMPLATE;

  /** Looks a style up by name in any case; null when there is none of that name. */
  public static ParameterStyle get(String name)
  {
    for (ParameterStyle style : values())
      if (style.name().equalsIgnoreCase(name))
        return style;
    return null;
  }
}
