package oracle.ops.mgmt.command;

/**
 * A command's or copy's outcome; result strings are standard output lines, OS strings standard
 * error lines.
 */
public class CommandResult
{
  private final boolean m_status;
  private final int m_osErrCode;
  private final String[] m_resultString;
  private final String[] m_osStrings;
  private final Exception m_exception;

  public CommandResult(boolean status, int osErrCode, String[] resultString, String[] osStrings,
                       Exception exception)
  {
    m_status = status;
    m_osErrCode = osErrCode;
    m_resultString = resultString;
    m_osStrings = osStrings;
    m_exception = exception;
  }

  /**
   * A failure before or while the command ran, with no exit code.
   */
  public CommandResult(Exception exception)
  {
    this(false, -1, null, null, exception);
  }

  public boolean getStatus()
  {
    return m_status;
  }

  public int getOSErrCode()
  {
    return m_osErrCode;
  }

  public String[] getResultString()
  {
    return m_resultString;
  }

  public String[] getOSStrings()
  {
    return m_osStrings;
  }

  public Exception getException()
  {
    return m_exception;
  }
}
