/*
 * Names one header of a protocol exchange and says whether a request may leave it out (optional)
 * and whether it is only required over a secure connection (secure-only). Protocols declare their
 * headers as constants of this type, and both sides look the constants up by identity.
 */
package oracle.sysman.gcagent.common.comm;

public class ProtocolHeader
{
  private final String headerName;
  private final boolean optional;
  private final boolean secureOnly;

  public ProtocolHeader(String headerName)
  {
    this(headerName, false, false);
  }

  public ProtocolHeader(String headerName, boolean optional)
  {
    this(headerName, optional, false);
  }

  public ProtocolHeader(String headerName, boolean optional, boolean secureOnly)
  {
    this.headerName = headerName;
    this.optional = optional;
    this.secureOnly = secureOnly;
  }

  public String getHeaderName()
  {
    return headerName;
  }

  public boolean isOptional()
  {
    return optional;
  }

  public boolean isSecureOnly()
  {
    return secureOnly;
  }

  /**
   * True if the array holds this very header.
   */
  public static boolean contains(ProtocolHeader[] headers, ProtocolHeader header)
  {
    for (ProtocolHeader h : headers)
      if (h == header)
        return true;
    return false;
  }

  @Override
  public String toString()
  {
    return headerName;
  }
}
