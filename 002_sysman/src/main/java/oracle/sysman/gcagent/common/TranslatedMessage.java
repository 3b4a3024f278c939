/*
 * A message looked up by its exchange error code in the ExchangeErrorMsg resource bundle of the
 * default locale, with its parameters filled in.
 */
package oracle.sysman.gcagent.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.sysman.emSDK.agent.Message;
import oracle.sysman.emSDK.agent.client.exception.ExchangeErrorMsg;
import oracle.sysman.emSDK.agent.client.exception.ExchangeErrorMsgID;

public class TranslatedMessage implements Message
{
  private final ExchangeErrorMsgID.Code code;
  private final Object[] params;

  public TranslatedMessage(ExchangeErrorMsgID.Code code, Object... params)
  {
    this.code = code;
    this.params = params;
  }

  /**
   * The bundle's text for the code, formatted with the parameters; a code without a text gives
   * the code and the parameters.
   */
  public String getMessage()
  {
    String key = Integer.toString(code.getErrorCode());
    try
    {
      String template = ResourceBundle.getBundle(ExchangeErrorMsg.class.getName()).getString(key);
      return MessageFormat.format(template, params);
    }
    catch (MissingResourceException e)
    {
      StringBuilder sb = new StringBuilder(code.name()).append(" (").append(key).append(')');
      for (Object param : params)
        sb.append(' ').append(param);
      return sb.toString();
    }
  }

  @Override
  public String toString()
  {
    return getMessage();
  }
}
