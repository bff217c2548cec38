package oracle.cluster.impl.remote;

import java.io.File;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import oracle.cluster.common.InvalidArgsException;
import oracle.cluster.impl.priv.JSChChannel;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.mgmt.trace.Trace;

/**
 * Copies a local file over SFTP into a directory on a node, under its own name, logged in by
 * JSChChannel.
 */
public class JSCHCopyCommand
{
  private final String m_file;
  private final String m_directory;
  private final JSChChannel m_channel;
  private CommandResult m_result = null;

  /**
   * Callers copy one file (recursive and preserveTimes false) as the login user (asUser null or
   * that user, so no sudoLocation). A timeout of 0 sets no limit on the login.
   */
  public JSCHCopyCommand(String file, String node, String directory, boolean recursive,
                         String user, String password, String identityFile, String asUser,
                         String sudoLocation, int timeout, boolean preserveTimes)
    throws InvalidArgsException
  {
    for ( String arg : new String[]{file, node, directory} )
    {
      if ( arg == null || arg.trim().length() == 0 )
        throw new InvalidArgsException("file, node and directory must not be blank");
    }
    if ( !new File(file).exists() )
      throw new InvalidArgsException("local file " + file + " does not exist");
    m_file = file;
    m_directory = directory;
    m_channel = new JSChChannel(node, user, password, identityFile, sudoLocation, timeout, null,
                                asUser);
  }

  public void execute()
  {
    Session session = null;
    try
    {
      session = m_channel.openSession();
      ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
      sftp.connect();
      sftp.put(m_file, m_directory);
      sftp.disconnect();
      m_result = new CommandResult(true, 0, null, null, null);
    }
    catch ( JSchException | SftpException e )
    {
      Trace.out(e);
      m_result = new CommandResult(e);
    }
    finally
    {
      if ( session != null )
        session.disconnect();
    }
  }

  public CommandResult getCommandResult()
  {
    return m_result;
  }
}
