/*
 * One property of a target: its name and value, and flags telling whether it is computed
 * (dynamic), whether it came from the cache of computed values, whether it is kept encrypted and
 * whether its value keeps its line breaks.
 */
package oracle.sysman.gcagent.metadata;

public interface TargetProperty
{
  String getName();

  String getValue();

  boolean isDynamic();

  boolean isEncrypted();

  void setEncrypted(boolean encrypted);

  boolean isFromCache();

  boolean isPreserveCR();

  void setPreserveCR(boolean preserveCR);

  /**
   * The set flags as short text, for logs and dumps.
   */
  String getFlagsDesc();
}
