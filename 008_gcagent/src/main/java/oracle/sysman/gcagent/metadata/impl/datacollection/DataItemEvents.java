/*
 * A target event as the data item listeners see it: the target event itself with, for each data
 * item of the target that was added, changed or deleted by it, the item before and after.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.gcagent.metadata.event.TargetEvent;

public class DataItemEvents
{
  public static enum EventMode { ADDITION, CHANGE, DELETION }

  /** One data item's change: the item before (null on ADDITION) and after (null on DELETION). */
  public static class DataItemEvent
  {
    private final EventMode mode;
    private final TargetInstanceItem dataItemOld;
    private final TargetInstanceItem dataItemNew;

    public DataItemEvent(EventMode mode, TargetInstanceItem dataItemOld, TargetInstanceItem dataItemNew)
    {
      this.mode = mode;
      this.dataItemOld = dataItemOld;
      this.dataItemNew = dataItemNew;
    }

    public EventMode getMode()
    {
      return mode;
    }

    public TargetInstanceItem getDataItem_old()
    {
      return dataItemOld;
    }

    public TargetInstanceItem getDataItem_new()
    {
      return dataItemNew;
    }
  }

  private final TargetEvent event;
  private final List<DataItemEvent> dataItems = new ArrayList<DataItemEvent>();

  public DataItemEvents(TargetEvent event)
  {
    this.event = event;
  }

  public TargetEvent getEvent()
  {
    return event;
  }

  public List<DataItemEvent> getDataItems()
  {
    return dataItems;
  }

  public void addDataItemEvent(DataItemEvent dataItemEvent)
  {
    dataItems.add(dataItemEvent);
  }
}
