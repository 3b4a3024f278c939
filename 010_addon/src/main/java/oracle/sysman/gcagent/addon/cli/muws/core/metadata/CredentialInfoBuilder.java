/*
 * Collects the credential sets the defined metrics refer to, once per set name.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sysman.emSDK.emd.dtd.DtdNode;

/**
 * Builds a CredentialSet node whenever a set is added and keeps the nodes by set name in insertion
 * order. toNode wraps them under one CredentialInfo node, which MetadataBuilder.generateMetadata
 * adds only when isEmpty is false.
 */
public class CredentialInfoBuilder
{
  /** Which columns a credential set holds. */
  public enum CredentialSetType
  {
    UserPassword
  }

  private final Map<String, DtdNode> credentialSets = new LinkedHashMap<String, DtdNode>();

  public void addCredentialSet(String credentialType, CredentialSetType setType, String setName)
  {
    DtdNode set = new DtdNode("CredentialSet");
    set.setAttribute("NAME", setName);
    set.setAttribute("CREDENTIAL_TYPE", credentialType);
    set.setAttribute("USAGE", "MONITORING");
    // Only UserPassword adds columns, Alias first and then Password.
    if (setType == CredentialSetType.UserPassword)
    {
      for (String column : new String[] { "Alias", "Password" })
      {
        DtdNode setColumn = new DtdNode("CredentialSetColumn");
        setColumn.setAttribute("NAME", column);
        set.addChild(setColumn);
      }
    }
    // A second call with the same set name replaces the earlier node, but the LinkedHashMap keeps
    // the name at its first position.
    credentialSets.put(setName, set);
  }

  public boolean isEmpty()
  {
    return credentialSets.isEmpty();
  }

  DtdNode toNode()
  {
    DtdNode node = new DtdNode("CredentialInfo");
    // Sets come out in the order their names were first added.
    for (DtdNode set : credentialSets.values())
      node.addChild(set);
    return node;
  }
}
