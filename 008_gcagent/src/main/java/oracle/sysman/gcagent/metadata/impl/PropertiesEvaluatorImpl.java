/*
 * Resolves the properties of a query (or one property) against a target: a value may name
 * properties as %NAME%, which are replaced by the user's properties, then the target's
 * properties, then the environment. A target property that the type marks OPTIONAL and the target
 * leaves out is empty; other names that none of them has are reported as missing.
 */
package oracle.sysman.gcagent.metadata.impl;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.gcagent.metadata.PropertiesEvaluator;
import oracle.sysman.gcagent.metadata.SinglePropertyEvaluator;
import oracle.sysman.gcagent.metadata.impl.datacollection.DescriptorProp;
import oracle.sysman.emSDK.agent.metricadapter.ExecutionItemDesc;

/**
 * Names that fail to resolve accumulate in the field missing across every call on the same
 * instance, and getLoaderFile reports them.
 */
public class PropertiesEvaluatorImpl implements PropertiesEvaluator, SinglePropertyEvaluator
{
  /**
   * Matches %NAME% where NAME has no '%' or whitespace: "%ORACLE_HOME%/bin" refers to ORACLE_HOME,
   * while "% X%" refers to nothing.
   */
  private static final Pattern REFERENCE = Pattern.compile("%([^%\\s]+)%");

  private final TargetInstanceImpl target;
  private final List<DescriptorProp> queryProps;
  private final Properties environment;
  private final Properties userProperties;
  private final Set<String> missing = new TreeSet<String>();

  public PropertiesEvaluatorImpl(TargetInstanceImpl target, List<DescriptorProp> queryProps, Properties environment,
      Properties userProperties, ExecutionItemDesc desc)
  {
    this.target = target;
    // A null list becomes empty, so getPropertiesForQuery then returns an empty Properties.
    this.queryProps = (queryProps == null) ? Collections.<DescriptorProp>emptyList() : queryProps;
    this.environment = environment;
    this.userProperties = userProperties;
  }

  public PropertiesEvaluatorImpl(TargetInstanceImpl target, List<DescriptorProp> queryProps, String itemName,
      Properties userProperties)
  {
    // Passes no environment, so lookup never falls back to it for evaluators made this way.
    this(target, queryProps, null, userProperties, null);
  }

  public PropertiesEvaluatorImpl(TargetInstanceImpl target)
  {
    this(target, null, null, null, null);
  }

  @Override
  public Properties getPropertiesForQuery()
  {
    Properties result = new Properties();
    // Props with a null value are left out, and every value is expanded with no overrides.
    for (DescriptorProp prop : queryProps)
      if (prop.getValue() != null)
        result.setProperty(prop.getName(), resolve(prop.getValue(), null));
    return result;
  }

  @Override
  public String getLoaderFile()
  {
    // E.g. unresolved B and A give "A,B", sorted because missing is a TreeSet; null when every
    // reference resolved.
    return missing.isEmpty() ? null : String.join(",", missing);
  }

  @Override
  public String getLastEvalTimestamp()
  {
    return null;
  }

  @Override
  public String getAdditionalClassPath()
  {
    return null;
  }

  @Override
  public String evaluateProperty(String name, String mode, Properties overrides)
  {
    // The name is looked up as it is, with no %NAME% expansion of the value found.
    return lookup(name, overrides);
  }

  private String resolve(String value, Properties overrides)
  {
    Matcher matcher = REFERENCE.matcher(value);
    // StringBuffer because Matcher.appendReplacement here takes one.
    StringBuffer result = new StringBuffer();
    while (matcher.find())
    {
      String resolved = lookup(matcher.group(1), overrides);
      if (resolved == null)
      {
        missing.add(matcher.group(1));
        // An unresolved reference stays in the output as written, e.g. "%X%", besides being
        // recorded as missing.
        resolved = matcher.group();
      }
      // quoteReplacement keeps a '$' or '\' in a resolved value from being read as a group
      // reference.
      matcher.appendReplacement(result, Matcher.quoteReplacement(resolved));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  private String lookup(String name, Properties overrides)
  {
    // Priority runs overrides, user properties, target properties, environment, and only then the
    // type's OPTIONAL mark.
    if (overrides != null && overrides.getProperty(name) != null)
      return overrides.getProperty(name);
    if (userProperties != null && userProperties.getProperty(name) != null)
      return userProperties.getProperty(name);
    String value = target.getProperties().getPropertyValue(name);
    if (value == null && environment != null)
      value = environment.getProperty(name);
    // An OPTIONAL property that none of the sources has resolves to "", so %NAME% expands to
    // nothing and is not recorded as missing.
    if (value == null && target.getType() != null && target.getType().getPropertyAttributes().get(name) != null
        && target.getType().getPropertyAttributes().get(name).isOptional())
      value = "";
    return value;
  }
}
