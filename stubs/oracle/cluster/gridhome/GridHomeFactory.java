package oracle.cluster.gridhome;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Stand-in for the provisioning server that loads the plug-in: its one server makes a random AES
 * key once and hands that key out, as Base64, to decrypt the passwords it was given.
 */
public class GridHomeFactory
{
  private static final GridHomeFactory s_instance = new GridHomeFactory();
  private final GridHomeServer m_server = new GridHomeServer();

  public static GridHomeFactory getInstance()
  {
    return s_instance;
  }

  public GridHomeServer getGridHomeServer()
  {
    return m_server;
  }

  public static class GridHomeServer
  {
    private final String m_encryptKey;

    private GridHomeServer()
    {
      byte[] key = new byte[16];
      new SecureRandom().nextBytes(key);
      m_encryptKey = Base64.getEncoder().encodeToString(key);
    }

    public String getEncryptKey()
    {
      return m_encryptKey;
    }
  }
}
