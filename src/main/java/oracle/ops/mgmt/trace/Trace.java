package oracle.ops.mgmt.trace;

/**
 * Trace lines go to standard error when the system property plugin.trace is "true", and nowhere
 * otherwise.
 */
public class Trace
{
  private static final boolean s_enabled = Boolean.getBoolean("plugin.trace");

  public static void out(String msg)
  {
    if ( s_enabled )
      System.err.println(msg);
  }

  public static void out(Throwable t)
  {
    if ( s_enabled )
      t.printStackTrace();
  }
}
