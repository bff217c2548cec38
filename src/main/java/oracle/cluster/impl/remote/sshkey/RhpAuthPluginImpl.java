/*
 * Runs shell commands and copies files on cluster nodes over SSH, using public-key authentication
 * for a configured login user. A caller first calls init with an argument map giving the user, an
 * optional identity file and a sudo location. init stores these in fields and sets the initialized
 * flag, which every execute overload and copy check before doing any work. The execute overloads
 * validate their own arguments and pass everything to executeInternal, which builds one command
 * line and runs it through a new JSChChannel. convertResultObj turns each command or copy result
 * into a CommandExecutionResult, and Terminate clears the flag, so init must run again before
 * reuse.
 */
package oracle.cluster.impl.remote.sshkey;

import java.io.File;
import java.util.HashMap;

import oracle.cluster.common.InvalidArgsException;
import oracle.cluster.gridhome.GridHomeFactory;
import oracle.cluster.impl.priv.JSChChannel;
import oracle.cluster.impl.remote.JSCHCopyCommand;
import oracle.cluster.impl.util.Utils;
import oracle.cluster.priv.ChannelProgressListener;
import oracle.cluster.remote.CommandExecutionResult;
import oracle.cluster.remote.RhpAuthPlugin;
import oracle.cluster.remote.RhpAuthPluginException;
import oracle.cluster.resources.PrCzMsgID;
import oracle.cluster.util.CryptoUtil;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.mgmt.trace.Trace;

public class  RhpAuthPluginImpl implements RhpAuthPlugin
{
  private final String PLUGIN_NAME = "public-key";
  private final String AUTH_USER_ARG = "user";
  private final String IDENTITY_FILE = "identity_file";
  private final String SUDO_LOCATION = "sudo_location";

  /**
   * Default identity files under the user's home directory, tried in this order when init gets no
   * identity_file argument; the first one that exists as a regular file is used.
   */
  private final String[] SSH_DIR_IDFILES = {"/.ssh/id_rsa", "/.ssh/id_dsa"};
  private String m_authUser = null;

  /**
   * Stays empty unless init decrypts a password in a development environment; it is handed to
   * every channel and copy command together with the identity file.
   */
  private String m_authUserPwd = "";
  private String m_identityFilePath = null;
  /**
   * A successful init always replaces this value: with the sudo_location argument, or with an
   * empty string when the login user is root and no location was given.
   */
  private String m_sudoLocation = "/usr/bin/sudo";
  private boolean m_isInitialized = false;
  /**
   * Stdin lines fed to every command run through the execute overloads; null until setStdins is
   * called, and kept across calls until it is replaced.
   */
  private String[] m_stdins = null;
  public RhpAuthPluginImpl() throws RhpAuthPluginException
  {

  }

  @Override
  public CommandExecutionResult execute(String cmd, String[] args, String[]
        env,
                                        int timeout,
                                        ChannelProgressListener cpListener)
  {
    Trace.out("timeout=" + timeout);

    // Failures are reported inside the returned result instead of being thrown, so callers must
    // inspect the result's exception.
    if ( !m_isInitialized )
    {
      RhpAuthPluginException xcpt = new RhpAuthPluginException(
        PrCzMsgID.AUTH_PLUGIN_NOT_INIT , new Object[]{PLUGIN_NAME});
      CommandExecutionResult result  = new CommandExecutionResult(xcpt);
      return result;
    }

    // HOSTNAME is read from the process environment and cut at the first dot, so "host1.dom"
    // becomes "host1". Where the variable is not exported, the command runs on localhost.
    String hostName = System.getenv("HOSTNAME");

    if (hostName != null) {
      int dotIndex = hostName.indexOf(".");
      if (dotIndex != -1) {
        hostName = hostName.substring(0, dotIndex);
      }
    } else {
      hostName = "localhost";
    }

    // This overload passes null as asUser, so the command runs as the login user rather than
    // through another account.
    return executeInternal(hostName, cmd, args, env, m_stdins, timeout, null, cpListener);
  }

  @Override
  public CommandExecutionResult execute(String node,
                                        String cmd,
                                        String[] args,
                                        String[] env,
                                        int timeout,
                                        ChannelProgressListener cpListener)
  {
    Trace.out("node = " + node);
    if ( !m_isInitialized )
    {
      RhpAuthPluginException xcpt = new RhpAuthPluginException(
        PrCzMsgID.AUTH_PLUGIN_NOT_INIT , new Object[]{PLUGIN_NAME});
      CommandExecutionResult result  = new CommandExecutionResult(xcpt);
      return result;
    }
    // A node made only of whitespace counts as missing, because " " trims to length zero.
    if ( node == null || node.trim().length() == 0 )
    {
      RhpAuthPluginException xcpt = new RhpAuthPluginException(
        PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, new Object[]{"node", PLUGIN_NAME});
      CommandExecutionResult result  = new CommandExecutionResult(xcpt);
      return result;

    }
    return executeInternal(node, cmd, args, env, m_stdins, timeout, null,cpListener);
  }

  @Override
  public CommandExecutionResult execute(String node,
                                        String cmd,
                                        String[] args,
                                        String[] env,
                                        int timeout,
                                        String asUser,
                                        ChannelProgressListener cpListener)
  {

    Trace.out("node = " + node  + "asuser = " + asUser);
    if ( !m_isInitialized )
    {
      RhpAuthPluginException xcpt = new RhpAuthPluginException(
        PrCzMsgID.AUTH_PLUGIN_NOT_INIT , new Object[]{PLUGIN_NAME});
      CommandExecutionResult result  = new CommandExecutionResult(xcpt);
      return result;
    }
    if ( node == null || node.trim().length() == 0 )
    {
      RhpAuthPluginException xcpt = new RhpAuthPluginException(
        PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, new Object[]{"node", PLUGIN_NAME});
      CommandExecutionResult result  = new CommandExecutionResult(xcpt);
      return result;

    }
    // asUser must not be blank here; the other overloads pass null instead, meaning the login
    // user.
    if ( asUser == null || asUser.trim().length() == 0 )
    {
      RhpAuthPluginException xcpt = new RhpAuthPluginException(
        PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, new Object[]{"asUser", PLUGIN_NAME});
      CommandExecutionResult result  = new CommandExecutionResult(xcpt);
      return result;

    }
    return executeInternal(node, cmd, args, env, m_stdins, timeout, asUser, cpListener);
  }


  private CommandExecutionResult executeInternal(String node,
                                                 String cmd,
                                                 String[] args,
                                                 String[] envs,
                                                 String[] stdins,
                                                 int timeout,
                                                 String asUser,
                                                 ChannelProgressListener cpListener)
  {
    // This result is returned only for a blank command; a successful run returns the object built
    // by convertResultObj.
    CommandExecutionResult result = new CommandExecutionResult();

    if ( cmd == null|| cmd.trim().length() == 0 )
    {
        RhpAuthPluginException xcpt = new RhpAuthPluginException(
             PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, new Object[]{"cmd", PLUGIN_NAME});
        result.setException(xcpt);
        return result;
    }
    Trace.out("Executing command " + cmd + " for user " + asUser + " with timeout= " + timeout + " with authUser " + m_authUser);

    int length = -1;
    if ( args != null)
      length = args.length;
    Trace.out(" arg length " + length);
    length = -1;
    if ( stdins != null)
      length = stdins.length;
    Trace.out("stdin length " + length);
    length = -1;
    if ( envs != null)
      length = envs.length;
    Trace.out("env length " + length);


    String[] nameEnv = null;
    String[] valueEnv = null;

    // Each non-null argument is trimmed and appended after a single space, with no quoting added.
    // For example, cmd "ls" with args {" -l", null, "/tmp"} becomes "ls -l /tmp".
    if ( args != null && args.length != 0)
    {
      for ( int i = 0; i < args.length; i++ )
      {
        if ( args[i] != null )
          cmd = cmd + " " + args[i].trim();
      }
    }

    // Each entry is split at its first '=', so "PATH=/a=b" gives the name PATH and the value /a=b.
    // An entry with no '=' makes substring throw StringIndexOutOfBoundsException, which is not
    // caught here.
    if ( envs != null && envs.length != 0)
    {
      nameEnv = new String[envs.length];
      valueEnv = new String[envs.length];
      for ( int i = 0; i < envs.length; i++)
      {
        Trace.out("setting env variable " + envs[i]);
        int index =  envs[i].indexOf("=");
        nameEnv[i] = envs[i].substring(0, index);
        valueEnv[i] = envs[i].substring(index + 1);
      }
    }

    // A fresh channel is built on every call from the fields set by init; the timeout, progress
    // listener and asUser are passed straight through.
    JSChChannel channel = new JSChChannel(node, m_authUser, m_authUserPwd
      , m_identityFilePath, m_sudoLocation, timeout, cpListener, asUser);
    CommandResult commandResult = channel.execCommand(cmd, nameEnv, valueEnv, stdins);
    return convertResultObj(commandResult);
  }


  /**
   * Copies the status, OS exit code, output and error lines, and any exception from the
   * lower-level result. Empty output or error arrays are left unset rather than stored, and only
   * the first line of each is traced.
   */
  private CommandExecutionResult convertResultObj(CommandResult commandResult)
  {
     CommandExecutionResult result = new CommandExecutionResult();

     result.setBooleanStatus(commandResult.getStatus());
     result.setOsCommandExitStatus(commandResult.getOSErrCode());

     String[] outArr = commandResult.getResultString();
     if ( outArr != null && outArr.length > 0)
     {
       Trace.out("setting result string" + outArr[0]);
       result.setOutputStringArr(outArr);
     }
     String[] errArr = commandResult.getOSStrings();
     if ( errArr != null && errArr.length > 0)
     {
       Trace.out("setting err string" + errArr[0]);
       result.setErrorStringArr(errArr);
     }
     Exception e = commandResult.getException();
     if ( e != null)
     {
       Trace.out("setting exception" + e.getMessage());
       result.setException(e);
     }
     return result;
  }


  public CommandExecutionResult copy(String filePath,
                                     String destinationNode,
                                     String destinationLocation,
                                     ChannelProgressListener cpListener)
  {
    // Unlike the execute overloads, this not-initialized result also sets the boolean status to
    // false explicitly.
    if ( !m_isInitialized )
    {
      RhpAuthPluginException xcpt = new RhpAuthPluginException(
        PrCzMsgID.AUTH_PLUGIN_NOT_INIT , new Object[]{PLUGIN_NAME});
      CommandExecutionResult result  = new CommandExecutionResult();
      result.setBooleanStatus(false);
      result.setException(xcpt);
      return result;
    }
    // asUser stays null for a non-root login, so the file is copied as the login user.
    String asUser = null;

    //if logged in as root, copy to the location as root
    if ( Utils.getRootUserName().equals(m_authUser))
    {
      asUser = m_authUser;
    }

    Trace.out("copying file " + filePath + " to directory " + destinationLocation
        + " on node " + destinationNode + " as user " + asUser);
    try
    {
      // Credentials, identity file and sudo location are the values fixed by init, the same ones
      // the execute paths use.
      JSCHCopyCommand cmd = new JSCHCopyCommand(filePath, destinationNode,
      destinationLocation, false,
      m_authUser, m_authUserPwd,
      m_identityFilePath, asUser, m_sudoLocation,
      0, false);
      cmd.execute();
      CommandResult commandResult = cmd.getCommandResult();
      return convertResultObj(commandResult);
    }
    catch(InvalidArgsException e )
    {
      Trace.out("InvalidArgsException caught: "+ e.getMessage());
      CommandExecutionResult result = new CommandExecutionResult();
      result.setBooleanStatus(false);
      result.setException(e);
      return result;
    }
  }


  /**
   * Only an initialized plugin can be terminated, so a second call throws AUTH_PLUGIN_NOT_INIT.
   * The stored user, key and password fields stay set until init overwrites them.
   */
  public void Terminate() throws RhpAuthPluginException
  {
    if ( !m_isInitialized )
    {
        RhpAuthPluginException xcpt = new RhpAuthPluginException(
          PrCzMsgID.AUTH_PLUGIN_NOT_INIT , new Object[]{PLUGIN_NAME});
        throw xcpt;
    }
    m_isInitialized = false;
    return;
  }

  /**
   * Fields are assigned as each check passes. An init that throws partway can therefore leave
   * earlier fields changed, while the initialized flag keeps its previous value.
   */
  public void init(HashMap<String, String> argsMap) throws RhpAuthPluginException
  {
    Trace.out("performing initalization of the public key setup");

    m_authUser = argsMap.get(AUTH_USER_ARG);
    if ( m_authUser == null || m_authUser.trim().length() == 0)
    {
      RhpAuthPluginException xcpt = new RhpAuthPluginException(
        PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, new Object[]{AUTH_USER_ARG, PLUGIN_NAME});
      throw xcpt;
    }

    // A blank identity_file falls back to SSH_DIR_IDFILES. With home /home/u, for example,
    // /home/u/.ssh/id_rsa is tried before /home/u/.ssh/id_dsa.
    m_identityFilePath = argsMap.get(IDENTITY_FILE);
    if ( m_identityFilePath == null || m_identityFilePath.trim().length() == 0)
    {
        String homeDir = System.getProperty("user.home");
        m_identityFilePath = null;
        for (String defaultIdFile : SSH_DIR_IDFILES)
        {
          String defaultFile = homeDir + defaultIdFile;
          File idFile = new File(defaultFile);
          if (idFile.exists() && idFile.isFile()) {
            m_identityFilePath = defaultFile;
            break;
          }
        }
        if (m_identityFilePath == null)
        {
          RhpAuthPluginException xcpt = new RhpAuthPluginException(
            PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, new Object[]{IDENTITY_FILE, PLUGIN_NAME});
          throw xcpt;
        }

    }
    // make sure that identity file path exists
    File identityFile = new File(m_identityFilePath);
    // A path supplied in the argument map is checked only here, so a directory or a missing path
    // fails with AUTH_PLUGIN_IS_NOT_FILE.
    if ( identityFile.exists() == false || identityFile.isFile() == false )
    {
      RhpAuthPluginException xcpt = new RhpAuthPluginException(
        PrCzMsgID.AUTH_PLUGIN_IS_NOT_FILE, new Object[]{m_identityFilePath});
      throw xcpt;
    }

    String sudoLocation = argsMap.get(SUDO_LOCATION);
    if ( Utils.getRootUserName().equals(m_authUser))
      // if we are root, then sudo is not needed
    {
      if ( sudoLocation != null && sudoLocation.trim().length() != 0)
        m_sudoLocation = sudoLocation;
      else
        m_sudoLocation = "";
    } else {
      // A non-root login must name a sudo location; a missing one is an invalid argument instead
      // of falling back to the field's default.
      if ( sudoLocation == null || sudoLocation.trim().length() == 0)
      {
        RhpAuthPluginException xcpt = new RhpAuthPluginException(
        PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, new Object[]{SUDO_LOCATION, PLUGIN_NAME});
        throw xcpt;
      } else
      {
        m_sudoLocation = sudoLocation;
      }
    }

    // in development env an encrypted password may be passed as an argument;
    // if the password is passed use it otherwise rely on ssh keys
    if (oracle.ops.util.Utils.isDevelopmentEnv() )
    {
      // The prompt1 value is split on "::" and the second field is taken as the ciphertext, so
      // "x::abc" yields "abc".
      String passwdArg = argsMap.get("prompt1");
      String passwdStr = null;
      if (passwdArg != null && !passwdArg.equals("") && (passwdArg.indexOf("::") != -1))
      { 
         passwdStr = passwdArg.split("::")[1];
      }
      if ( passwdStr != null && !passwdStr.equals("") ) {
        // Decryption errors are traced and swallowed, which leaves the password at its prior
        // value, empty on a fresh instance, so login relies on the key.
        try {
         String encryptKey = GridHomeFactory.getInstance().getGridHomeServer().getEncryptKey();
         CryptoUtil cu = new CryptoUtil();
         m_authUserPwd = cu.getDecryptedPassword(encryptKey, passwdStr);
       } catch (Exception e) {
         Trace.out("ignoring all exception in dev env");
         Trace.out(e);
       }
      }
      Trace.out("got password in dev env");
   }

    // The flag is set only after every check above has passed.
    m_isInitialized = true;
  }

  /**
   * The array is stored as given and used by every later execute call.
   */
  public void setStdins(String[] stdins)
  {
    m_stdins = stdins;
  }

}
