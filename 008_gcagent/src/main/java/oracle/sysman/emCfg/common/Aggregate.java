/*
 * The parameters of one configuration session, by name. A name the session does not define fails
 * with CfwException; a defined name with an empty value has no data.
 */
package oracle.sysman.emCfg.common;

import java.util.Properties;

import oracle.sysman.emCfg.types.ParameterStatus;

public class Aggregate
{
  private final String selfID;
  private final Properties values;

  public Aggregate(String selfID, Properties values)
  {
    this.selfID = selfID;
    this.values = values;
  }

  public String getSelfID()
  {
    return selfID;
  }

  public String getParameterReference(String name) throws CfwException
  {
    if (values.getProperty(name) == null)
      throw new CfwException("Parameter " + name + " is not defined in " + selfID);
    return name;
  }

  public IParameter getParameter(String reference) throws CfwException
  {
    final String value = values.getProperty(getParameterReference(reference));
    return new IParameter()
    {
      public ParameterStatus getParameterStatus()
      {
        return value.trim().length() == 0 ? ParameterStatus.NO_DATA : ParameterStatus.HAS_DATA;
      }

      public String getValueAsSimplestString()
      {
        return value;
      }

      public boolean getValueAsSimplestBoolean()
      {
        return Boolean.parseBoolean(value.trim());
      }
    };
  }
}
