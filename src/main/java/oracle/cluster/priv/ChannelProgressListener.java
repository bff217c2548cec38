package oracle.cluster.priv;

/**
 * Told of each line of a command's standard output as it arrives.
 */
public interface ChannelProgressListener
{
  public void onOutputLine(String line);
}
