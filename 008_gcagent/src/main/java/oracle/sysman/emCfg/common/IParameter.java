/*
 * One configuration parameter as a plug-in reads it: whether it holds data, and its value.
 */
package oracle.sysman.emCfg.common;

import oracle.sysman.emCfg.types.ParameterStatus;

public interface IParameter
{
  ParameterStatus getParameterStatus();

  String getValueAsSimplestString();

  boolean getValueAsSimplestBoolean();
}
