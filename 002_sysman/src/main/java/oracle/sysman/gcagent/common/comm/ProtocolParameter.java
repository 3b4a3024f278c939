/*
 * A request parameter of a protocol exchange, by name.
 */
package oracle.sysman.gcagent.common.comm;

public class ProtocolParameter
{
  private final String parameterName;

  public ProtocolParameter(String parameterName)
  {
    this.parameterName = parameterName;
  }

  public String getParameterName()
  {
    return parameterName;
  }

  @Override
  public String toString()
  {
    return parameterName;
  }
}
