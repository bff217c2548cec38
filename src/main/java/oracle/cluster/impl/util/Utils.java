/*
 * Gives the name of the superuser account, fixed as root.
 */
package oracle.cluster.impl.util;

public class Utils
{
  public static String getRootUserName()
  {
    return "root";
  }
}
