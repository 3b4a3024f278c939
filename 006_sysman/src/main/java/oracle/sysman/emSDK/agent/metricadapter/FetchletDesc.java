/*
 * The description of a fetchlet that a metric adapter declares: its name and display name, its
 * parameters, and whether it may read the agent's environment. Members a fetchlet does not
 * declare are null.
 */
package oracle.sysman.emSDK.agent.metricadapter;

import java.util.ArrayList;
import java.util.List;

public class FetchletDesc implements ExecutionItemDesc
{
  private final String name;
  private final String displayName;
  private final boolean allowEnv;
  private final List<DefinitionParam> definitionParams = new ArrayList<DefinitionParam>();

  public FetchletDesc(String name, String displayName, boolean allowEnv)
  {
    this.name = name;
    this.displayName = displayName;
    this.allowEnv = allowEnv;
  }

  public boolean isAllowEnv()
  {
    return allowEnv;
  }

  public List<ParamCombination> getParamCombination()
  {
    return null;
  }

  public String getName()
  {
    return name;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public String getDisplayNameNLSID()
  {
    return null;
  }

  public String getDescriptionNLSID()
  {
    return null;
  }

  public String getDescription()
  {
    return displayName;
  }

  public List<DefinitionParam> getDefinitionParam()
  {
    return definitionParams;
  }

  public CredentialParam getCredentialParam()
  {
    return null;
  }

  public ConnectionParam getConnectionParam()
  {
    return null;
  }

  public AdditionalLibraries getAdditionalLibraries()
  {
    return null;
  }

  public HelpInfo getHelpInfo()
  {
    return null;
  }

  public String getNLSBundle()
  {
    return null;
  }
}
