/*
 * Holds a target's properties in a name-keyed LinkedHashMap and serves them as
 * java.util.Properties, as lists, as single lookups and as dumps. Properties come in through
 * addProperty, which replaces the whole object, or through upsertProperty, which rewrites the
 * value of an existing object in place. The dynamic-property methods pick entries by their
 * DynamicProperty type and compare them against another container, a Properties or a plain map.
 * getChangedProps diffs this set against another one, treating the other as the newer state, and
 * wraps each difference in a ChangedTargetPropertyImpl.
 */
package oracle.sysman.gcagent.metadata.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;

import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetProperties;
import oracle.sysman.gcagent.metadata.TargetProperty;
import oracle.sysman.gcagent.tmmain.dump.AgentDumpManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.xml.XMLDump;

/**
 * An implementation of TargetProperties, containing all properties for a Target 
 *
 */
public class TargetPropertiesImpl implements TargetProperties
{

  private static Logger logger = LoggingManager.getLogger(TargetPropertiesImpl.class);

  /**
   * Keyed by property name. A put on an existing key replaces the value but keeps the key's first
   * position, so iteration follows the order in which names first arrived.
   */
  private Map<String, BaseTargetProperty> props = new LinkedHashMap<String, BaseTargetProperty>();
  /**
   * Used only as the owner named in log messages, and handed unchanged to copies.
   */
  private TargetInstance target;

  public TargetPropertiesImpl(TargetInstance target)
  {
    this.target = target;
  }

  public void addProperty(BaseTargetProperty prop)
  {
    BaseTargetProperty oldProp = props.get(prop.getName());

    // An override is logged unless both the old and the new property are dynamic, so replacing one
    // dynamic value with another happens silently.
    if(oldProp != null && (!prop.isDynamic() || !oldProp.isDynamic()))
    {
      logger.info(oldProp + " value was overridden by " + prop + " for " + target);
    }

    props.put(prop.getName(), prop);
  }

  public void upsertProperty(TargetProperty prop)
  {
    if (prop == null)
    {
      throw new IllegalArgumentException("Property cannot be null");
    }
    if (!(prop instanceof BaseTargetProperty))
    {
      throw new IllegalArgumentException("Property is not an instance of BaseTargetProperty");
    }
    BaseTargetProperty oldProp = props.get(prop.getName());
    if (oldProp != null)
    {
      // An existing entry keeps its own object and flags and only takes the new value, so a copy
      // made by copy() that shares this object sees the change too.
      oldProp.setValue(prop.getValue());
      logger.info(oldProp + " value was updated by " + prop + " for " + target);
    }
    else
    {
      props.put(prop.getName(), (BaseTargetProperty)prop);
      logger.info("Inserting new property:" + prop + " for " + target);
    }
  }
  
  @Override
  public Properties getProperties()
  {
    // Properties rejects null values, so every property value must be non-null here or setProperty
    // throws NullPointerException.
    Properties ret = new Properties();

    for(Map.Entry<String, BaseTargetProperty> entry: props.entrySet())
      ret.setProperty(entry.getKey(), entry.getValue().getValue());

    return ret;
  }

  @Override
  public List<TargetProperty> getPropertiesList()
  {
    // A fresh list, so callers may change it without touching the map, though the property objects
    // are the same ones held here.
    return new ArrayList<TargetProperty>(props.values());
  }

  @Override
  public TargetProperty getProperty(String prop)
  {
    return props.get(prop);
  }

  @Override
  public String getPropertyValue(String prop)
  {
    BaseTargetProperty property = props.get(prop);
    if (property != null)
    {
      return property.getValue();
    }
    return null;
  }

  public TargetPropertiesImpl copy()
  {
    TargetPropertiesImpl copy = new TargetPropertiesImpl(target);
    // shallow copy: the property objects themselves are shared
    copy.props = new LinkedHashMap<String, BaseTargetProperty>(props);
    return copy;
  }

  /**
   * Counts how many props there are, that have Dynamic property flag set
   * @return The number of dynamic props among the props
   */
  public int countDynamicProperties()
  {
    int result = 0;
    for(BaseTargetProperty prop : props.values())
    {
      // Selects by the DynamicProperty type, not by isDynamic(), which getChangedProps uses
      // instead.
      if(prop instanceof DynamicProperty)
        ++result;
    }

    return result;
  }

  /**
   * Compares DynamicPropertiesImpl properties in two target properties. 
   * @param otherProps The subset of dynamic properties are compared
   *  with the current instance of TargetPropertiesImpl
   * @return Returns true when both containers hold same number of dynamic properties
   *  with the same values
   */
  public boolean compareDynamicProperties(TargetPropertiesImpl otherProps)
  {
    if(otherProps == null)
      return false;

    if(this == otherProps)
      return true;

    // Every dynamic property here must match by name and value, and the other side must hold
    // exactly as many. For example, dynamic {a=1} here against dynamic {a=1, b=2} gives 1 against
    // 2, so the result is false.
    int otherCount = otherProps.countDynamicProperties();
    int count = 0;

    for(BaseTargetProperty prop : props.values())
    {
      if(prop instanceof DynamicProperty)
      {
        ++count;
        // A name absent on the other side yields null, which never equals a value, so the method
        // returns false at once.
        if(!prop.getValue().equals(otherProps.getPropertyValue(prop.getName())))
          return false;
      }
    }

    return otherCount == count;
  }

  /**
   * Compares DynamicPropertiesImpl properties in two target properties. 
   * @param otherProps The subset of dynamic properties are compared
   *  with the current instance of TargetPropertiesImpl
   * @return Returns true when both containers hold same number of dynamic properties
   *  with the same values
   */
  public boolean compareDynamicProperties(Properties otherProps)
  {
    if(otherProps == null)
      return false;

    // Every entry of the Properties counts, so the other side is expected to hold only dynamic
    // values: dynamic {a=1} against {a=1, host=x} gives 1 against 2 and returns false.
    int otherCount = otherProps.size();
    int count = 0;

    for(BaseTargetProperty prop : props.values())
    {
      if(prop instanceof DynamicProperty)
      {
        ++count;
        if(!prop.getValue().equals(otherProps.getProperty(prop.getName())))
          return false;
      }
    }

    return otherCount == count;
  }

  /**
   * Compares DynamicPropertiesImpl properties in two target properties. 
   * @param otherProps The subset of dynamic properties are compared
   *  with the current instance of TargetPropertiesImpl
   * @return Returns true when both containers hold same number of dynamic properties
   *  with the same values
   */
  public boolean compareDynamicProperties(Map<String,String> otherProps)
  {
    if(otherProps == null)
      return false;

    // Same rule as the Properties variant: every map entry counts toward otherCount, and a missing
    // name makes get return null, which fails the match.
    int otherCount = otherProps.size();
    int count = 0;

    for(BaseTargetProperty prop : props.values())
    {
      if(prop instanceof DynamicProperty)
      {
        ++count;
        if(!prop.getValue().equals(otherProps.get(prop.getName())))
          return false;
      }
    }

    return otherCount == count;
  }

  /**
   * Get all properties that have Dynamic flag set
   * @return Non-null list of properties
   */
  @Override
  public List<TargetProperty> getDynamicProperties()
  {
    ArrayList<TargetProperty> dynProps = new ArrayList<TargetProperty>();
    for(BaseTargetProperty prop : props.values())
    {
      if(prop instanceof DynamicProperty)
        dynProps.add(prop);
    }

    return dynProps;
    
  }

  /**
   * Use to printout current object state into passed XMLDump. This is only for
   * diagnostic purposes
   * @param dumper
   * @param lvl
   * @throws XMLStreamException
   */
  public void dumpState(XMLDump dumper, AgentDumpManager.DUMP_LEVEL lvl, boolean lockingAllowed) throws XMLStreamException
  {
    XMLDump.dumpNode propsNode = dumper.createElement("Properties");
    for(BaseTargetProperty prop : props.values())
    {
      XMLDump.dumpNode propNode = dumper.createElement("Property");
      // Each property becomes one Property element holding its toString text, in map order.
      dumper.addCharacters(prop.toString());
      dumper.finishElement(propNode);      
    }
    dumper.finishElement(propsNode);
  }

  public String toString() 
  {
    StringBuilder buf = new StringBuilder();
    // The separator follows every entry, so two props print as "Properties [ a, b,  ]" and an
    // empty set prints as "Properties [  ]".
    buf.append("Properties [ ");
    for(BaseTargetProperty prop : props.values())
    {
      buf.append(prop);
      buf.append(", ");
    }
    buf.append(" ]");
    return buf.toString();
  }

  @Override
  public List<ChangedTargetProperty> getChangedProps(TargetProperties otherProps,
          boolean ignoreDP)
  {
    // A null argument returns null rather than an empty list, while the same object returns an
    // empty list.
    if(otherProps == null)
      return null;

    List<ChangedTargetProperty> result = new ArrayList<ChangedTargetProperty>();

    if(this == otherProps)
      return result;
    // A working copy: each name matched in otherProps is removed from it, so whatever is left
    // afterwards exists only in this container.
    Map<String, TargetProperty> curProps = new HashMap<String, TargetProperty>(props);
    // For example, this {a=1, b=2} against other {a=3, c=4} reports a as changed with value 3, c
    // as new and b as removed.
    for (TargetProperty prop : otherProps.getPropertiesList())
    {
      // optional filter out of Dynamic props
      if(ignoreDP && prop.isDynamic())
      
        continue;
      TargetProperty old = curProps.remove(prop.getName());
      if(old != null)
      {
        // property exists
        if(! GeneralUtils.equalOrNull(old.getValue(), prop.getValue()))
          result.add(new ChangedTargetPropertyImpl(prop, false, false));
      }
      else
      {
        // a new property found
        result.add(new ChangedTargetPropertyImpl(prop, true, false));
      }
    }

    // those that remain were not found in otherProps, and they describe
    // props that have been deleted
    for(TargetProperty prop : curProps.values())
    {
      // Filters by isDynamic() on this container's own entry, the same test applied to otherProps
      // above.
      if(ignoreDP && prop.isDynamic())
        continue;

      // Removed entries wrap this container's own object, while changed and new entries wrap the
      // object from otherProps.
      result.add(new ChangedTargetPropertyImpl(prop, false, true));
    }

    return result;
  }

  /**
   * A view of a property plus two flags: isNew for names only in the other set, isRemoved for
   * names only in this one, and both false for a changed value.
   */
  private static class ChangedTargetPropertyImpl
          implements ChangedTargetProperty
  {
    private boolean isNew;
    private boolean isRemoved;
    private TargetProperty prop;

    public ChangedTargetPropertyImpl(TargetProperty prop, 
            boolean isNew, boolean isRemoved)
    {
      this.prop = prop;
      this.isNew = isNew;
      this.isRemoved = isRemoved;
    }
    
    @Override
    public String getName()
    {
      return prop.getName();
    }

    @Override
    public String getValue()
    {
      return prop.getValue();
    }

    @Override
    public boolean isDynamic()
    {
      return prop.isDynamic();
    }

    @Override
    public boolean isEncrypted()
    {
      return prop.isEncrypted();
    }

    @Override
    public void setEncrypted(boolean encrypted)
    {
      // The setters write through to the wrapped property, which is an object still held by one of
      // the two compared containers.
      prop.setEncrypted(encrypted);
    }

    @Override
    public boolean isFromCache()
    {
      return prop.isFromCache();
    }

    @Override
    public String getFlagsDesc()
    {
      return prop.getFlagsDesc();
    }

    @Override
    public boolean isNew()
    {
      return isNew;
    }

    @Override
    public boolean isRemoved()
    {
      return isRemoved;
    }

    @Override
    public boolean isPreserveCR() {
      return prop.isPreserveCR();
    }

    @Override
    public void setPreserveCR(boolean preserveCR) {
      prop.setPreserveCR(preserveCR);
    }
  }
}
