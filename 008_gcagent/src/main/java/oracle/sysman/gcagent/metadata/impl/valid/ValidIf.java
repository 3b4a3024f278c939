/*
 * Evaluates the ValidIf conditions of target type metadata against a target's properties. A list
 * of ValidIf elements holds when it is empty or when one of them holds; a ValidIf holds when each
 * of its CategoryProp conditions does: the named property has one of the CHOICES
 * (";"-separated). A property the target does not have is looked up in the given cache of
 * computed values, if any.
 */
package oracle.sysman.gcagent.metadata.impl.valid;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.sysman.gcagent.jaxb.targetmd.JaxbCategoryProp;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbValidIf;
import oracle.sysman.gcagent.metadata.TargetProperties;

public class ValidIf
{
  public static boolean isValid(TargetProperties props, List<JaxbValidIf> validIfs)
  {
    return isValid(props, null, validIfs);
  }

  public static boolean isValid(TargetProperties props, Map<String, String> cache, List<JaxbValidIf> validIfs)
  {
    if (validIfs == null || validIfs.isEmpty())
      return true;
    for (JaxbValidIf validIf : validIfs)
    {
      if (holds(props, cache, validIf))
        return true;
    }
    return false;
  }

  private static boolean holds(TargetProperties props, Map<String, String> cache, JaxbValidIf validIf)
  {
    for (JaxbCategoryProp condition : validIf.getCategoryProp())
    {
      String value = (props == null) ? null : props.getPropertyValue(condition.getNAME());
      if (value == null && cache != null)
        value = cache.get(condition.getNAME());
      String choices = condition.getCHOICES();
      if (value == null || choices == null || !Arrays.asList(choices.split(";")).contains(value))
        return false;
    }
    return true;
  }
}
