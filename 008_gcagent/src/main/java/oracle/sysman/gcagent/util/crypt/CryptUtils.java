/*
 * Encrypts values the agent keeps in its state (sensitive target properties, the targets.xml
 * token) with AES-GCM under a key of this agent: the first 16 bytes of SHA-256 over the agent's
 * GUID. The text form is Base64 of the 12-byte IV followed by the cipher text. encrypt derives the
 * IV from the value (the same value gives the same text), encryptSalted takes a random one;
 * decrypt reads both.
 */
package oracle.sysman.gcagent.util.crypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.sysman.gcagent.util.config.SystemProperties;

public class CryptUtils
{
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();

  private static SecretKeySpec key()
      throws GeneralSecurityException
  {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(
        SystemProperties.getGUID().getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
  }

  /** The same value always gives the same text. */
  public static String encrypt(String value)
      throws GeneralSecurityException
  {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(key());
    byte[] iv = Arrays.copyOf(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)), IV_LENGTH);
    return encrypt(value, iv);
  }

  /** Each call gives another text for the same value. */
  public static String encryptSalted(String value)
      throws GeneralSecurityException
  {
    byte[] iv = new byte[IV_LENGTH];
    RANDOM.nextBytes(iv);
    return encrypt(value, iv);
  }

  private static String encrypt(String value, byte[] iv)
      throws GeneralSecurityException
  {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
    byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
        .put(iv).put(encrypted).array());
  }

  /** The value of a text made by encrypt or encryptSalted of this agent. */
  public static String decrypt(String text)
      throws GeneralSecurityException
  {
    byte[] bytes;
    try
    {
      bytes = Base64.getDecoder().decode(text.trim());
    }
    catch (IllegalArgumentException e)
    {
      throw new GeneralSecurityException("not an encrypted value", e);
    }
    if (bytes.length <= IV_LENGTH)
      throw new GeneralSecurityException("not an encrypted value");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
    return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
  }
}
