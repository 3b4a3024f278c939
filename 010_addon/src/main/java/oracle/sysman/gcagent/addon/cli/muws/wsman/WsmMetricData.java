/*
 * A WS-Management metric being defined: besides the columns, the selectors that pick the
 * resource instance and the credential set it authenticates with.
 */
package oracle.sysman.gcagent.addon.cli.muws.wsman;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MetricData;

public class WsmMetricData extends MetricData
{
  private final List<String> selectorList = new ArrayList<String>();
  private String userCredentialSet;

  public WsmMetricData(String name)
  {
    super(name);
  }

  public List<String> getSelectorList()
  {
    return selectorList;
  }

  /** Null when the service needs no authentication. */
  public String getUserCredentialSet()
  {
    return userCredentialSet;
  }

  public void setUserCredentialSet(String userCredentialSet)
  {
    this.userCredentialSet = userCredentialSet;
  }
}
