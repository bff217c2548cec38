/*
 * Declares what a host calls on an authentication plug-in: init with a map of named arguments
 * first, then commands on this host or a node, optionally as another user, and file copies, each
 * answered by a CommandExecutionResult, and Terminate at the end.
 */
package oracle.cluster.remote;

import java.util.HashMap;

import oracle.cluster.priv.ChannelProgressListener;

/**
 * What the provisioning server calls on an authentication plug-in that it has loaded.
 */
public interface RhpAuthPlugin
{
  public CommandExecutionResult execute(String cmd, String[] args, String[] env, int timeout,
                                        ChannelProgressListener cpListener);

  public CommandExecutionResult execute(String node, String cmd, String[] args, String[] env,
                                        int timeout, ChannelProgressListener cpListener);

  public CommandExecutionResult execute(String node, String cmd, String[] args, String[] env,
                                        int timeout, String asUser,
                                        ChannelProgressListener cpListener);

  public CommandExecutionResult copy(String filePath, String destinationNode,
                                     String destinationLocation,
                                     ChannelProgressListener cpListener);

  public void init(HashMap<String, String> argsMap) throws RhpAuthPluginException;

  public void Terminate() throws RhpAuthPluginException;

  /**
   * The tests set these lines just before an execute whose command reads them from standard input.
   */
  public void setStdins(String[] stdins);
}
