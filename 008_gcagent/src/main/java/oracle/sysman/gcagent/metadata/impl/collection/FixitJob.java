/*
 * The fix-it job of a condition: a job type and its properties, run when the condition's severity
 * fires (see FixitJobTask).
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.gcagent.jaxb.targetcol.JaxbFixitJob;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbFixitJobProperty;
import oracle.sysman.gcagent.metadata.impl.datacollection.DescriptorProp;
import oracle.sysman.gcagent.metadata.impl.datacollection.MetadataCache;

public class FixitJob
{
  private final String jobType;
  private final List<DescriptorProp> jobProperties = new ArrayList<DescriptorProp>();

  public FixitJob(JaxbFixitJob jaxbFixitJob)
  {
    jobType = MetadataCache.store(jaxbFixitJob.getTYPE());
    for (JaxbFixitJobProperty property : jaxbFixitJob.getProperty())
    {
      jobProperties.add(new DescriptorProp(MetadataCache.store(property.getNAME()), property.getContent()));
    }
  }

  public String getJobType()
  {
    return jobType;
  }

  public List<DescriptorProp> getJobProperties()
  {
    return jobProperties;
  }
}
