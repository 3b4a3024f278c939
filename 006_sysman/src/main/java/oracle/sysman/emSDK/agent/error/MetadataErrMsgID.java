/*
 * Ids of the messages of metadata errors, each with its message pattern
 * (java.text.MessageFormat, filled by format).
 */
package oracle.sysman.emSDK.agent.error;

import java.text.MessageFormat;

public enum MetadataErrMsgID
{
  EMA3_WRONG_IDENTIFIER("The identifier of target {0} differs from the identifier it was saved with");

  private final String pattern;

  private MetadataErrMsgID(String pattern)
  {
    this.pattern = pattern;
  }

  public String format(Object... args)
  {
    return name() + ": " + MessageFormat.format(pattern, args);
  }
}
