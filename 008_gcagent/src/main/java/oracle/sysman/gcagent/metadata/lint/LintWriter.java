/*
 * Takes the faults that a check of metadata (lint) finds: the element, its kind, the value at
 * fault and the message.
 */
package oracle.sysman.gcagent.metadata.lint;

public interface LintWriter
{
  void recordErrorMessage(String element, String kind, String value, String message);
}
