/*
 * The fetchlet query of a data item on a target: which fetchlet runs it, the query properties
 * handed to it, the credentials it uses, the application ids it runs for, whether its results need
 * a character set conversion, and an optional exception table.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.gcagent.metadata.TargetInstance;

public class QueryDescriptor
{
  /**
   * A credential the query uses: the credential set name of the target (or of the associated
   * target reached through assocTarget) under which it is looked up.
   */
  public static class CredentialRef
  {
    private final String name;
    private final String targetRef;
    private final String assocTarget;

    public CredentialRef(String name, String targetRef, String assocTarget)
    {
      this.name = name;
      this.targetRef = targetRef;
      this.assocTarget = assocTarget;
    }

    public String getName()
    {
      return name;
    }

    public String getTargetRef()
    {
      return targetRef;
    }

    public String getAssocTarget()
    {
      return assocTarget;
    }
  }

  private final String fetchletId;
  private final TargetInstance targetInstance;
  private final List<DescriptorProp> queryProps;
  private final ArrayList<CredentialRef> credentialRefs = new ArrayList<CredentialRef>();
  private String applicationIds;
  private boolean charsetConvertNeeded;
  private ExecutionDescriptor.ExecutionTable exceptionTable;

  public QueryDescriptor(String fetchletId, TargetInstance targetInstance, List<DescriptorProp> queryProps)
  {
    this.fetchletId = fetchletId;
    this.targetInstance = targetInstance;
    this.queryProps = queryProps;
  }

  public String getFetchletId()
  {
    return fetchletId;
  }

  public TargetInstance getTargetInstance()
  {
    return targetInstance;
  }

  public List<DescriptorProp> getQueryProps()
  {
    return queryProps;
  }

  public ArrayList<CredentialRef> getCredentialRefs()
  {
    return credentialRefs;
  }

  public String getApplicationIds()
  {
    return applicationIds;
  }

  public void setApplicationIds(String applicationIds)
  {
    this.applicationIds = applicationIds;
  }

  public boolean isCharsetConvertNeeded()
  {
    return charsetConvertNeeded;
  }

  /** True if the query's results are aggregated into one cached result (never, for a fetchlet query). */
  public boolean isCacheAggregation()
  {
    return false;
  }

  public ExecutionDescriptor.ExecutionTable getExceptionTable()
  {
    return exceptionTable;
  }
}
