/*
 * The data items of one target instance, made from its type's data items (TargetTypeDataItems).
 * reevalAll makes them all again (after the target's properties changed); reevalUnknown makes the
 * ones that could not be made before. targetInstanceMetric writes one row per data item for the
 * agent's own target metrics.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class TargetDataItems
{
  private static final Logger logger = LoggingManager.getLogger(TargetDataItems.class);

  private final TargetTypeDataItems typeDataItems;
  private final Map<DataItemId, TargetInstanceItem> items = new LinkedHashMap<DataItemId, TargetInstanceItem>();
  /** Why a data item could not be made, by data item. */
  private final Map<DataItemId, String> failures = new LinkedHashMap<DataItemId, String>();

  public TargetDataItems(TargetTypeDataItems typeDataItems, TargetInstance target)
  {
    this.typeDataItems = typeDataItems;
    reevalAll(target);
  }

  public synchronized TargetInstanceItem getMetric(DataItemId id)
  {
    return items.get(id);
  }

  public synchronized Map<DataItemId, TargetInstanceItem> getItems()
  {
    return new LinkedHashMap<DataItemId, TargetInstanceItem>(items);
  }

  /** Makes every data item of the target again. */
  public synchronized void reevalAll(TargetInstance target)
  {
    items.clear();
    failures.clear();
    if (typeDataItems == null)
    {
      return;
    }
    for (TargetTypeDataItems.TypeDataItem typeItem : typeDataItems.getTypeDataItems())
    {
      eval(typeItem, target);
    }
  }

  /** Makes the data items that failed before. */
  public synchronized void reevalUnknown(TargetInstance target)
  {
    if (typeDataItems == null)
    {
      return;
    }
    for (TargetTypeDataItems.TypeDataItem typeItem : typeDataItems.getTypeDataItems())
    {
      if (failures.containsKey(typeItem.getId()))
      {
        eval(typeItem, target);
      }
    }
  }

  private void eval(TargetTypeDataItems.TypeDataItem typeItem, TargetInstance target)
  {
    try
    {
      items.put(typeItem.getId(), typeItem.createItem(target));
      failures.remove(typeItem.getId());
    }
    catch (RuntimeException e)
    {
      logger.warn("Data item " + typeItem.getId() + " of " + target + " could not be made: " + e);
      failures.put(typeItem.getId(), String.valueOf(e.getMessage()));
    }
  }

  /**
   * Writes a row per data item: the given leading values, then the data item's name, whether it
   * is valid, its force cache and cache override flags, whether it is an extension, the extension
   * version and why it failed.
   */
  public synchronized void targetInstanceMetric(FetchWriter fetch, Object[] values, int offset)
  {
    for (TargetTypeDataItems.TypeDataItem typeItem : typeDataItems.getTypeDataItems())
    {
      TargetInstanceItem item = items.get(typeItem.getId());
      Object[] row = new Object[offset + 7];
      System.arraycopy(values, 0, row, 0, offset);
      row[offset] = typeItem.getId().getName();
      row[offset + 1] = Boolean.valueOf(item != null);
      row[offset + 2] = Boolean.valueOf(item != null && item.is_Force_Cache());
      row[offset + 3] = Boolean.valueOf(item != null && item.getCacheOverride());
      row[offset + 4] = Boolean.FALSE;
      row[offset + 5] = null;
      row[offset + 6] = failures.get(typeItem.getId());
      fetch.row(row);
    }
  }
}
