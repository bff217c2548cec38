package oracle.cluster.remote;

import java.text.MessageFormat;

import oracle.cluster.resources.PrCzMsgID;

/**
 * A refusal of an authentication plug-in; its message is the id's text filled with the arguments.
 */
public class RhpAuthPluginException extends Exception
{
  public RhpAuthPluginException(PrCzMsgID id, Object[] args)
  {
    super(MessageFormat.format(id.getText(), args));
  }
}
