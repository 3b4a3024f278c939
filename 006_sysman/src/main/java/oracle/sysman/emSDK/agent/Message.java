/*
 * A message that an agent exception carries: either hard-coded English text or a text looked up
 * in a resource bundle, in both cases with its parameters filled in.
 */
package oracle.sysman.emSDK.agent;

public interface Message
{
  /** The message text with its parameters filled in. */
  String getMessage();
}
