/*
 * Whether a configuration parameter holds a value.
 */
package oracle.sysman.emCfg.types;

public enum ParameterStatus
{
  HAS_DATA, NO_DATA
}
