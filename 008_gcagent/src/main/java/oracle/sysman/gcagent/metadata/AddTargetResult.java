/*
 * The outcome of adding a target: besides the id and error, the resulting instance and, when the
 * target was added broken, its broken code and reason.
 */
package oracle.sysman.gcagent.metadata;

public interface AddTargetResult extends TargetResult
{
  int getBrokenCode();

  String getBrokenReason();

  TargetInstance getInstance();
}
