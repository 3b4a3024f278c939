/*
 * Shared work of the dynamic data operations.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.operation;

import java.util.regex.Matcher;

public abstract class BaseOperation
{
  /** Replaces every match of the pattern (a regular expression) by the value taken literally; a null value by "". */
  protected String replaceAll(String target, String pattern, String value)
  {
    if (target == null)
      return null;
    return target.replaceAll(pattern, Matcher.quoteReplacement(value == null ? "" : value));
  }
}
