/*
 * Reads leading name=value words into the map handed to the plug-in's init, loads the key-based
 * plug-in by class name and initializes it, then takes the next word as the operation and the rest
 * as its words. On a refused init it prints the message and stops; on an unknown operation or
 * wrong word count it prints the usage and stops without calling Terminate. Otherwise it
 * terminates the plug-in and prints the held result's status, exit code, output and error lines,
 * and any exception message.
 */
import java.util.Arrays;
import java.util.HashMap;

import oracle.cluster.remote.CommandExecutionResult;
import oracle.cluster.remote.RhpAuthPlugin;
import oracle.cluster.remote.RhpAuthPluginException;

/**
 * Does the host's part: name=value words fill init's map, then one operation runs (see usage).
 */
public class PluginExample
{
  public static void main(String[] args) throws Exception
  {
    HashMap<String, String> initArgs = new HashMap<>();
    int i = 0;
    // Stops at the first word without '=', so i ends as the operation's index; for "user=root
    // identity_file=/k run n1 ls" i is 2.
    for ( ; i < args.length && args[i].contains("="); i++ )
    {
      // Splits at the first '=' only, so a value may itself contain '='.
      int index = args[i].indexOf('=');
      initArgs.put(args[i].substring(0, index), args[i].substring(index + 1));
    }
    RhpAuthPlugin plugin = (RhpAuthPlugin) Class.forName(
      "oracle.cluster.impl.remote.sshkey.RhpAuthPluginImpl").getDeclaredConstructor().newInstance();
    try
    {
      plugin.init(initArgs);
    }
    catch ( RhpAuthPluginException e )
    {
      System.out.println(e.getMessage());
      return;
    }
    // No word left after the pairs gives an empty operation, which falls through to the usage
    // text.
    String op = i < args.length ? args[i] : "";
    // Math.min keeps the start within bounds when there is no operation word, giving an empty
    // array.
    String[] w = Arrays.copyOfRange(args, Math.min(i + 1, args.length), args.length);
    CommandExecutionResult result;
    if ( op.equals("run") && w.length > 1 )
      result = plugin.execute(w[0], w[1], Arrays.copyOfRange(w, 2, w.length), null, 0, null);
    else if ( op.equals("local") && w.length > 0 )
      result = plugin.execute(w[0], Arrays.copyOfRange(w, 1, w.length), null, 0, null);
    else if ( op.equals("as") && w.length > 2 )
      result = plugin.execute(w[1], w[2], Arrays.copyOfRange(w, 3, w.length), null, 0, w[0], null);
    else if ( op.equals("copy") && w.length == 3 )
      result = plugin.copy(w[0], w[1], w[2], null);
    else
    {
      System.out.println("usage: name=value... run NODE CMD [ARG...] | local CMD [ARG...]"
                         + " | as USER NODE CMD [ARG...] | copy FILE NODE DIR");
      return;
    }
    // Terminate runs before printing; the result was already obtained and stays readable.
    plugin.Terminate();
    System.out.println("status: " + result.getBooleanStatus());
    System.out.println("exit code: " + result.getOsCommandExitStatus());
    for ( String line : result.getOutputStringArr() )
      System.out.println("out: " + line);
    for ( String line : result.getErrorStringArr() )
      System.out.println("err: " + line);
    if ( result.getException() != null )
      System.out.println("exception: " + result.getException().getMessage());
  }
}
