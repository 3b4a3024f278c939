/*
 * A REST metric being defined: besides the columns, the request that fetches it (RequestMetadata)
 * and the credential set it authenticates with.
 */
package oracle.sysman.gcagent.addon.cli.muws.rs;

import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MetricData;

public class RSMetricData extends MetricData
{
  private String requestMetadata;
  private String userCredentialSet;

  public RSMetricData(String name)
  {
    super(name);
  }

  public String getRequestMetadata()
  {
    return requestMetadata;
  }

  public void setRequestMetadata(String requestMetadata)
  {
    this.requestMetadata = requestMetadata;
  }

  /** Null when the resource needs no authentication. */
  public String getUserCredentialSet()
  {
    return userCredentialSet;
  }

  public void setUserCredentialSet(String userCredentialSet)
  {
    this.userCredentialSet = userCredentialSet;
  }
}
