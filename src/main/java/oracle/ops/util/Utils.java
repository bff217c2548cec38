package oracle.ops.util;

public class Utils
{
  /**
   * True when the system property plugin.devenv is "true"; off by default.
   */
  public static boolean isDevelopmentEnv()
  {
    return Boolean.getBoolean("plugin.devenv");
  }
}
