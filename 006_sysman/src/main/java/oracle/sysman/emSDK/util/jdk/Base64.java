/*
 * Base64 encoding of the SDK, handed on to the JDK's encoder.
 */
package oracle.sysman.emSDK.util.jdk;

public class Base64
{
  public String encode(byte[] data)
  {
    return java.util.Base64.getEncoder().encodeToString(data);
  }
}
