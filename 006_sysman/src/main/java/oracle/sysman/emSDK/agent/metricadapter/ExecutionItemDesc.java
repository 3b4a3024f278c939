/*
 * Describes a data item that is executed (a fetchlet, a job) to the code that evaluates its
 * properties: its name and display texts, its parameters and their combinations, the credential
 * and connection it takes, extra libraries, help, and whether it may read the agent's environment.
 */
package oracle.sysman.emSDK.agent.metricadapter;

import java.util.List;

public interface ExecutionItemDesc
{
  boolean isAllowEnv();

  List<ParamCombination> getParamCombination();

  String getName();

  String getDisplayName();

  String getDisplayNameNLSID();

  String getDescriptionNLSID();

  String getDescription();

  List<DefinitionParam> getDefinitionParam();

  CredentialParam getCredentialParam();

  ConnectionParam getConnectionParam();

  AdditionalLibraries getAdditionalLibraries();

  HelpInfo getHelpInfo();

  String getNLSBundle();
}
