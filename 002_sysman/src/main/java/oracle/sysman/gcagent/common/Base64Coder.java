/*
 * Base64 text of bytes (RFC 4648, with padding, no line breaks), as protocols put credentials on
 * the wire (e.g. SASL PLAIN).
 */
package oracle.sysman.gcagent.common;

import java.util.Base64;

public class Base64Coder
{
  public static String encode(byte[] data)
  {
    return Base64.getEncoder().encodeToString(data);
  }
}
