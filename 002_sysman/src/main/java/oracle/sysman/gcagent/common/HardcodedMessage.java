/*
 * A message given as English text in the code, in MessageFormat style ({0}, {1} take the
 * parameters); it is not translated.
 */
package oracle.sysman.gcagent.common;

import java.text.MessageFormat;

import oracle.sysman.emSDK.agent.Message;

public class HardcodedMessage implements Message
{
  private final String format;
  private final Object[] params;

  public HardcodedMessage(String format, Object... params)
  {
    this.format = format;
    this.params = params;
  }

  /** The text with its parameters; a text without parameters is returned as it is. */
  public String getMessage()
  {
    if (params == null || params.length == 0)
      return format;
    return MessageFormat.format(format, params);
  }

  @Override
  public String toString()
  {
    return getMessage();
  }
}
