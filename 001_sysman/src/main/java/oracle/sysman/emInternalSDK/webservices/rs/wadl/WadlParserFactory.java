/*
 * Makes the parser of a WADL document at a location, reading it as the given user.
 */
package oracle.sysman.emInternalSDK.webservices.rs.wadl;

import oracle.sysman.emInternalSDK.webservices.rs.api.wadl.WadlParser;

public class WadlParserFactory
{
  public static WadlParser newInstance(String location, String username, String password)
  {
    return new WadlParser(location, username, password);
  }
}
