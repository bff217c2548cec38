package oracle.cluster.remote;

/**
 * What a plug-in hands back to the host for a command or a copy. The status stays false until it
 * is set, and an exit status of -1 means no command ran.
 */
public class CommandExecutionResult
{
  private boolean m_status = false;
  private int m_osExitStatus = -1;
  private String[] m_outputs = new String[0];
  private String[] m_errors = new String[0];
  private Exception m_exception = null;

  public CommandExecutionResult()
  {
  }

  public CommandExecutionResult(Exception exception)
  {
    m_exception = exception;
  }

  public void setBooleanStatus(boolean status)
  {
    m_status = status;
  }

  public boolean getBooleanStatus()
  {
    return m_status;
  }

  public void setOsCommandExitStatus(int osExitStatus)
  {
    m_osExitStatus = osExitStatus;
  }

  public int getOsCommandExitStatus()
  {
    return m_osExitStatus;
  }

  public void setOutputStringArr(String[] outputs)
  {
    m_outputs = outputs;
  }

  public String[] getOutputStringArr()
  {
    return m_outputs;
  }

  public void setErrorStringArr(String[] errors)
  {
    m_errors = errors;
  }

  public String[] getErrorStringArr()
  {
    return m_errors;
  }

  public void setException(Exception exception)
  {
    m_exception = exception;
  }

  public Exception getException()
  {
    return m_exception;
  }
}
