package oracle.cluster.common;

/**
 * Thrown for an argument that is missing or names nothing usable.
 */
public class InvalidArgsException extends Exception
{
  public InvalidArgsException(String message)
  {
    super(message);
  }
}
