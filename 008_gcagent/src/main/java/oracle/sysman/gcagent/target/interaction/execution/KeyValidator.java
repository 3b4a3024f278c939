/*
 * Checks the threshold keys of one metric for keys that cannot be right: within one target and
 * collection, the same column both with and without a key value, or key values with different
 * numbers of (comma separated) key columns. Such keys come from a key column set that changed
 * while alerts were open, and the alerts on them are never cleared. The first target and
 * collection with such keys is reported, with the reasons and the keys.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.sysman.emSDK.agent.TargetID;

public class KeyValidator
{
  private TargetID targetID;
  private String collectionName;
  private final List<String> reasons = new ArrayList<String>();
  private final Set<String> values = new TreeSet<String>();

  public KeyValidator(Set<Threshold.Key> keys)
  {
    // Groups the keys by target and collection; each group is checked on its own.
    Map<String, List<Threshold.Key>> groups = new HashMap<String, List<Threshold.Key>>();
    for (Threshold.Key key : keys)
    {
      String group = key.getTargetID() + "/" + key.getCollectionName();
      List<Threshold.Key> list = groups.get(group);
      if (list == null)
      {
        list = new ArrayList<Threshold.Key>();
        groups.put(group, list);
      }
      list.add(key);
    }
    for (List<Threshold.Key> group : groups.values())
    {
      if (validate(group))
      {
        targetID = group.get(0).getTargetID();
        collectionName = group.get(0).getCollectionName();
        break;
      }
    }
  }

  /**
   * Returns true and records the reasons and keys when the keys of the group do not agree.
   */
  private boolean validate(List<Threshold.Key> group)
  {
    Map<String, Boolean> keyedColumns = new HashMap<String, Boolean>();
    Integer keyParts = null;
    boolean mixedKeys = false;
    boolean differentParts = false;
    for (Threshold.Key key : group)
    {
      boolean keyed = key.getKeyValue() != null && key.getKeyValue().length() > 0;
      Boolean seen = keyedColumns.put(key.getColumnName(), keyed);
      if (seen != null && seen != keyed)
        mixedKeys = true;
      if (keyed)
      {
        int parts = key.getKeyValue().split(",", -1).length;
        if (keyParts == null)
          keyParts = parts;
        else if (keyParts != parts)
          differentParts = true;
      }
    }
    if (mixedKeys)
      reasons.add("Column with and without key values");
    if (differentParts)
      reasons.add("Key values with different numbers of key columns");
    if (reasons.isEmpty())
      return false;
    for (Threshold.Key key : group)
      values.add(key.getColumnName() + "[" + key.getKeyValue() + "]");
    return true;
  }

  public boolean isSuspicious()
  {
    return !reasons.isEmpty();
  }

  public TargetID getTargetID()
  {
    return targetID;
  }

  public String getCollectionName()
  {
    return collectionName;
  }

  public String getReasons()
  {
    return String.join(", ", reasons);
  }

  public String getValues()
  {
    return String.join(", ", values);
  }
}
