/*
 * Stand-in for the vendor security library's checksum helper: SHA hands on to the JDK's SHA-1
 * MessageDigest.
 */
package oracle.security.misc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Checksum
{
  /** The SHA-1 digest of data, after the optional key bytes when given. */
  public static byte[] SHA(byte[] data, byte[] key)
      throws NoSuchAlgorithmException
  {
    MessageDigest digest = MessageDigest.getInstance("SHA-1");
    if (key != null)
      digest.update(key);
    return digest.digest(data);
  }
}
