/*
 * A header of a protocol exchange: its name, whether it may be left out, and whether it is only
 * required over a secure (HTTPS) connection.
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
   * True when the header is one of the given ones.
   */
  public static boolean contains(ProtocolHeader[] headers, ProtocolHeader header)
  {
    for (ProtocolHeader h : headers)
    {
      if (h.equals(header))
        return true;
    }
    return false;
  }

  @Override
  public String toString()
  {
    return headerName;
  }
}
