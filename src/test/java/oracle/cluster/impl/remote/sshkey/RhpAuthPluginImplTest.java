/*
 * Tests the key-based plug-in against an embedded SSH server on this host: init's argument checks
 * and its default key, commands with arguments, environment, stdin and other users, copies,
 * timeouts, termination and a password login in development mode. Every test shares one server and
 * one generated key pair made once before all tests.
 */
package oracle.cluster.impl.remote.sshkey;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.cluster.common.InvalidArgsException;
import oracle.cluster.gridhome.GridHomeFactory;
import oracle.cluster.remote.CommandExecutionResult;
import oracle.cluster.remote.RhpAuthPlugin;
import oracle.cluster.remote.RhpAuthPluginException;

/** Its SSH server takes the key from all but "dev", and only the password "secret" from "dev". */
class RhpAuthPluginImplTest
{
  /**
   * Static, so the key, payload and target directories live in one directory shared by all tests.
   */
  @TempDir
  static Path s_dir;
  static String s_key;

  @BeforeAll
  static void startServer() throws Exception
  {
    // A fresh 2048-bit RSA private key file is the identity_file the tests pass to init.
    s_key = s_dir.resolve("id_rsa").toString();
    KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
    pair.writePrivateKey(s_key);
    // The raw public key is what the authenticator below compares each offered key against.
    PublicKey allowed = new ByteArrayBuffer(pair.getPublicKeyBlob()).getRawPublicKey();
    SshServer server = SshServer.setUpDefaultServer();
    // Port 22, because JSChChannel always logs in to port 22.
    server.setPort(22);
    // A generated host key is enough, since JSChChannel turns off strict host key checking.
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    server.setPublickeyAuthenticator((user, key, session) ->
      !user.equals("dev") && KeyUtils.compareKeys(allowed, key));
    server.setPasswordAuthenticator((user, password, session) ->
      user.equals("dev") && password.equals("secret"));
    // Commands run as local processes of the test JVM, so whoami prints the user running the
    // tests, which these tests expect to be root.
    server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
    // SFTP is needed for copy, which JSCHCopyCommand does over an sftp channel.
    server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    server.start();
  }

  /**
   * Takes arguments as consecutive key, value pairs.
   */
  static RhpAuthPlugin init(String... keysAndValues) throws Exception
  {
    HashMap<String, String> args = new HashMap<>();
    for ( int i = 0; i < keysAndValues.length; i += 2 )
      args.put(keysAndValues[i], keysAndValues[i + 1]);
    RhpAuthPlugin plugin = new RhpAuthPluginImpl();
    plugin.init(args);
    return plugin;
  }

  static RhpAuthPlugin root() throws Exception
  {
    return init("user", "root", "identity_file", s_key);
  }

  static String initError(String... keysAndValues)
  {
    return assertThrows(RhpAuthPluginException.class, () -> init(keysAndValues)).getMessage();
  }

  /**
   * The expected text of AUTH_PLUGIN_INVALID_ARG, with public-key as the plug-in's name.
   */
  static String invalid(String arg)
  {
    return "argument " + arg + " missing or invalid for plug-in public-key";
  }

  /**
   * Asserts the result failed and returns the message of the exception it carries.
   */
  static String error(CommandExecutionResult result)
  {
    assertFalse(result.getBooleanStatus());
    return result.getException().getMessage();
  }

  @Test
  void initRefusesBadArgsAndPrefersIdRsaUnderHome() throws Exception
  {
    assertEquals(invalid("user"), initError("user", " ", "identity_file", s_key));
    // The expected text is AUTH_PLUGIN_IS_NOT_FILE filled with the path.
    assertEquals(s_dir + "/none is not a file", initError("user", "root", "identity_file",
                                                          s_dir + "/none"));
    // The same arguments with user root pass in root(), so this refusal is tied to user dev
    // lacking a sudo_location.
    assertEquals(invalid("sudo_location"), initError("user", "dev", "identity_file", s_key));
    String home = System.getProperty("user.home");
    try
    {
      System.setProperty("user.home", s_dir.toString());
      // With user.home pointing at the empty temp directory there is no default key to fall back
      // on.
      assertEquals(invalid("identity_file"), initError("user", "root"));
      Path ssh = Files.createDirectories(s_dir.resolve(".ssh"));
      Files.copy(Path.of(s_key), ssh.resolve("id_rsa"));
      // An unusable id_dsa beside id_rsa; the login below passing is what shows id_rsa was taken.
      Files.writeString(ssh.resolve("id_dsa"), "not a key");
      assertArrayEquals(new String[]{"root"}, init("user", "root").execute(
        "localhost", "whoami", null, null, 0, null).getOutputStringArr());
    }
    finally
    {
      // Restored so later tests see the real home directory.
      System.setProperty("user.home", home);
    }
  }

  @Test
  void executeOnNodePassesArgsEnvAndStdin() throws Exception
  {
    RhpAuthPlugin plugin = root();
    List<String> heard = new ArrayList<>();
    // Expecting the single line "a b" means the padding of " a " disappears and the null argument
    // adds nothing; the listener hears stdout lines as they arrive.
    assertTrue(plugin.execute("localhost", "echo", new String[]{" a ", null, "b"}, null, 0,
                              heard::add).getBooleanStatus());
    assertEquals(List.of("a b"), heard);
    // Each entry is written with a newline and then input is closed, so cat ends after printing
    // both lines.
    plugin.setStdins(new String[]{"in 1", "in 2"});
    // The entry splits at the first '=' into name A and value "it's a=b", which survives quoting
    // as 'it'\''s a=b'; exit 3 makes the status false, and "oops" has no newline, so closing the
    // error sink ends it as a line.
    CommandExecutionResult result = plugin.execute(
      "localhost", "echo \"$A\"; cat; printf oops >&2; exit 3", null,
      new String[]{"A=it's a=b"}, 0, null);
    assertFalse(result.getBooleanStatus());
    assertEquals(3, result.getOsCommandExitStatus());
    assertArrayEquals(new String[]{"it's a=b", "in 1", "in 2"}, result.getOutputStringArr());
    assertArrayEquals(new String[]{"oops"}, result.getErrorStringArr());
  }

  /** Surefire sets HOSTNAME to localhost.invalid, which resolves only when cut at the dot. */
  @Test
  void executeOnThisHost() throws Exception
  {
    assertArrayEquals(new String[]{"root"},
                      root().execute("whoami", null, null, 0, null).getOutputStringArr());
  }

  @Test
  void executeAsAnotherUserThroughSuAndSudo() throws Exception
  {
    // An empty sudo_location runs the command through su, "/usr/bin/sudo" through sudo -u; the
    // value x 'y' must survive being quoted twice, once in the export and once around the whole
    // command.
    for ( String sudo : new String[]{"", "/usr/bin/sudo"} )
    {
      RhpAuthPlugin plugin = init("user", "root", "identity_file", s_key, "sudo_location", sudo);
      assertArrayEquals(new String[]{"x 'y'", "nobody"}, plugin.execute(
        "localhost", "echo \"$A\"; whoami", null, new String[]{"A=x 'y'"}, 0, "nobody", null)
        .getOutputStringArr());
    }
  }

  @Test
  void copyPutsFileIntoDirectoryOrRefusesBadArgs() throws Exception
  {
    Path file = Files.writeString(s_dir.resolve("payload.txt"), "data");
    Path target = Files.createDirectories(s_dir.resolve("target"));
    RhpAuthPlugin plugin = root();
    assertTrue(plugin.copy(file.toString(), "localhost", target.toString(), null)
               .getBooleanStatus());
    assertEquals("data", Files.readString(target.resolve("payload.txt")));
    // Both the missing file and the blank directory are expected to come back as an
    // InvalidArgsException inside the result, not thrown.
    for ( CommandExecutionResult result : List.of(
            plugin.copy(s_dir + "/none", "localhost", target.toString(), null),
            plugin.copy(file.toString(), "localhost", " ", null)) )
    {
      assertFalse(result.getBooleanStatus());
      assertInstanceOf(InvalidArgsException.class, result.getException());
    }
  }

  @Test
  void terminateLeavesEveryOperationUninitialized() throws Exception
  {
    RhpAuthPlugin plugin = root();
    plugin.Terminate();
    for ( CommandExecutionResult result : List.of(
            plugin.execute("whoami", null, null, 0, null),
            plugin.execute("localhost", "whoami", null, null, 0, null),
            plugin.execute("localhost", "whoami", null, null, 0, "nobody", null),
            plugin.copy(s_key, "localhost", "/tmp", null)) )
      assertEquals("plug-in public-key not initialized", error(result));
    // A second Terminate on a terminated plug-in is expected to throw.
    assertThrows(RhpAuthPluginException.class, plugin::Terminate);
  }

  @Test
  void executeRefusesBlankNodeCmdAndAsUserAndCutsOffAtTimeout() throws Exception
  {
    RhpAuthPlugin plugin = root();
    assertEquals(invalid("node"), error(plugin.execute(" ", "whoami", null, null, 0, null)));
    assertEquals(invalid("cmd"), error(plugin.execute("localhost", " ", null, null, 0, null)));
    assertEquals(invalid("asUser"), error(plugin.execute("localhost", "whoami", null, null, 0,
                                                         " ", null)));
    // With 300 ms, JSChChannel's wait loop passes its deadline long before sleep 5 ends and
    // returns a TimeoutException with this text.
    assertEquals("command timed out after 300 ms on localhost",
                 error(plugin.execute("localhost", "sleep 5", null, null, 300, null)));
  }

  @Test
  void developmentModeLogsInWithDecryptedPasswordWhichTheKeyCannot() throws Exception
  {
    String[] dev = {"user", "dev", "identity_file", s_key, "sudo_location", "/usr/bin/sudo"};
    CommandExecutionResult refused = init(dev).execute("localhost", "whoami", null, null, 0, null);
    assertFalse(refused.getBooleanStatus());
    // User dev accepts no key, so the login itself fails with a JSchException.
    assertInstanceOf(JSchException.class, refused.getException());
    String key = GridHomeFactory.getInstance().getGridHomeServer().getEncryptKey();
    // Encrypts "secret" in the form CryptoUtil decrypts: AES under the Base64-decoded server key,
    // then Base64.
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"));
    String secret = Base64.getEncoder().encodeToString(
      cipher.doFinal("secret".getBytes(StandardCharsets.UTF_8)));
    // Makes Utils.isDevelopmentEnv true, the mode in which the encrypted password after "::" is
    // expected to be used.
    System.setProperty("plugin.devenv", "true");
    try
    {
      RhpAuthPlugin plugin = init("user", "dev", "identity_file", s_key, "sudo_location",
                                  "/usr/bin/sudo", "prompt1", "x::" + secret);
      assertTrue(plugin.execute("localhost", "whoami", null, null, 0, null).getBooleanStatus());
    }
    finally
    {
      // Cleared so no later test runs in development mode.
      System.clearProperty("plugin.devenv");
    }
  }
}
