package oracle.cluster.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil
{
  /**
   * The key is the Base64 of the AES key bytes; encrypted is the Base64 of the password's UTF-8
   * bytes enciphered with the "AES" transformation under that key.
   */
  public String getDecryptedPassword(String key, String encrypted) throws GeneralSecurityException
  {
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"));
    byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted));
    return new String(plain, StandardCharsets.UTF_8);
  }
}
