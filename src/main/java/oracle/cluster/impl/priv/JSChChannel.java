package oracle.cluster.impl.priv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import oracle.cluster.priv.ChannelProgressListener;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.mgmt.trace.Trace;

/**
 * Runs one command on a node over SSH, as the login user or, through sudo or su, as another user.
 */
public class JSChChannel
{
  private final String m_node;
  private final String m_user;
  private final String m_password;
  private final String m_identityFile;
  private final String m_sudoLocation;
  private final int m_timeout;
  private final ChannelProgressListener m_listener;
  private final String m_asUser;

  /**
   * The timeout is in milliseconds, 0 or less for none. An empty sudoLocation runs asUser's
   * commands through su.
   */
  public JSChChannel(String node, String user, String password, String identityFile,
                     String sudoLocation, int timeout, ChannelProgressListener listener,
                     String asUser)
  {
    m_node = node;
    m_user = user;
    m_password = password;
    m_identityFile = identityFile;
    m_sudoLocation = sudoLocation;
    m_timeout = timeout;
    m_listener = listener;
    m_asUser = asUser;
  }

  /**
   * Logs in to port 22 of the node with the identity file and, when not empty, the password.
   * Host keys of new nodes are accepted, since they are not known yet.
   */
  public Session openSession() throws JSchException
  {
    JSch jsch = new JSch();
    jsch.addIdentity(m_identityFile);
    Session session = jsch.getSession(m_user, m_node, 22);
    if ( m_password != null && m_password.length() != 0 )
      session.setPassword(m_password.getBytes(StandardCharsets.UTF_8));
    session.setConfig("StrictHostKeyChecking", "no");
    session.connect(Math.max(m_timeout, 0));
    return session;
  }

  /**
   * The environment is exported in the command line itself, since an OpenSSH node drops SSH
   * environment requests by default. Each stdin entry is written with a newline, then input is
   * closed. The status is true exactly when the exit status is 0.
   */
  public CommandResult execCommand(String cmd, String[] envNames, String[] envValues,
                                   String[] stdins)
  {
    StringBuilder line = new StringBuilder();
    for ( int i = 0; envNames != null && i < envNames.length; i++ )
      line.append("export ").append(envNames[i]).append('=').append(quote(envValues[i])).append("; ");
    String command = line.append(cmd).toString();
    if ( m_asUser != null && !m_asUser.equals(m_user) )
    {
      command = (m_sudoLocation.length() != 0 ? m_sudoLocation + " -u " + m_asUser + " /bin/sh -c "
                 : "su -s /bin/sh " + m_asUser + " -c ") + quote(command);
    }
    Trace.out("running " + command + " on " + m_node);
    Session session = null;
    try
    {
      session = openSession();
      ChannelExec channel = (ChannelExec) session.openChannel("exec");
      channel.setCommand(command);
      LineSink out = new LineSink(m_listener);
      LineSink err = new LineSink(null);
      channel.setOutputStream(out);
      channel.setErrStream(err);
      OutputStream in = channel.getOutputStream();
      channel.connect();
      for ( int i = 0; stdins != null && i < stdins.length; i++ )
        in.write((stdins[i] + "\n").getBytes(StandardCharsets.UTF_8));
      in.close();
      long deadline = System.currentTimeMillis() + m_timeout;
      while ( !channel.isClosed() )
      {
        if ( m_timeout > 0 && System.currentTimeMillis() > deadline )
          return new CommandResult(new TimeoutException("command timed out after " + m_timeout
                                                        + " ms on " + m_node));
        Thread.sleep(10);
      }
      out.close();
      err.close();
      int exitStatus = channel.getExitStatus();
      return new CommandResult(exitStatus == 0, exitStatus, out.m_lines.toArray(new String[0]),
                               err.m_lines.toArray(new String[0]), null);
    }
    catch ( JSchException | IOException | InterruptedException e )
    {
      Trace.out(e);
      return new CommandResult(e);
    }
    finally
    {
      if ( session != null )
        session.disconnect();
    }
  }

  /**
   * Quotes a word for the remote shell so that it arrives whole.
   */
  private static String quote(String word)
  {
    return "'" + word.replace("'", "'\\''") + "'";
  }

  /**
   * Splits what a stream receives into lines, and tells the listener, if any, of each.
   */
  private static class LineSink extends OutputStream
  {
    private final List<String> m_lines = new ArrayList<>();
    private final ByteArrayOutputStream m_line = new ByteArrayOutputStream();
    private final ChannelProgressListener m_listener;

    LineSink(ChannelProgressListener listener)
    {
      m_listener = listener;
    }

    @Override
    public void write(int b)
    {
      if ( b != '\n' )
      {
        m_line.write(b);
        return;
      }
      String line = m_line.toString(StandardCharsets.UTF_8);
      m_line.reset();
      m_lines.add(line);
      if ( m_listener != null )
        m_listener.onOutputLine(line);
    }

    /**
     * Ends a last line that has no newline.
     */
    @Override
    public void close()
    {
      if ( m_line.size() != 0 )
        write('\n');
    }
  }
}
