package oracle.cluster.resources;

/**
 * The messages of the authentication plug-ins, in java.text.MessageFormat form.
 */
public enum PrCzMsgID
{
  AUTH_PLUGIN_NOT_INIT("plug-in {0} not initialized"),
  AUTH_PLUGIN_INVALID_ARG("argument {0} missing or invalid for plug-in {1}"),
  AUTH_PLUGIN_IS_NOT_FILE("{0} is not a file");

  private final String m_text;

  PrCzMsgID(String text)
  {
    m_text = text;
  }

  public String getText()
  {
    return m_text;
  }
}
