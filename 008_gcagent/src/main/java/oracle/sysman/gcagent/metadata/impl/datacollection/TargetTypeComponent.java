/*
 * Hands target events on to the data item listeners: it listens to the TargetManager and turns
 * each target event into a DataItemEvents, comparing the data items of the target before and after
 * (an added, changed or deleted data item each becomes a DataItemEvent). Blackout changes are
 * handed on by blackoutStatusChange.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.event.BlackoutStateChangeEvent;
import oracle.sysman.gcagent.metadata.event.TargetEvent;
import oracle.sysman.gcagent.metadata.event.TargetListener;
import oracle.sysman.gcagent.metadata.event.TargetModifyEvent;
import oracle.sysman.gcagent.metadata.event.TargetStatusEvent;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * Relays target events from the TargetManager to every registered TargetDataItemListener. For new,
 * deleted and modified targets it first builds a DataItemEvents by comparing the data items of the
 * old and new target; clean events carry an empty DataItemEvents, and status and blackout events
 * are passed on unchanged. The listener list is copy-on-write, so each dispatch loop iterates over
 * a snapshot while listeners are added or removed concurrently. Registration with the
 * TargetManager happens lazily, once, on the first addDataItemListener, and removing listeners
 * never undoes it.
 */
public class TargetTypeComponent implements TargetListener
{
  private static final Logger logger = LoggingManager.getLogger(TargetTypeComponent.class);

  private static final TargetTypeComponent s_instance = new TargetTypeComponent();

  private final List<TargetDataItemListener> listeners = new CopyOnWriteArrayList<TargetDataItemListener>();
  /**
   * Set only inside the synchronized block of addDataItemListener, so addTargetListener is called
   * at most once; it is never reset, so this component stays registered even after the last
   * listener is removed.
   */
  private volatile boolean registered;

  public static TargetTypeComponent getInstance()
  {
    return s_instance;
  }

  /** Adds a listener; the first one makes this component listen to the TargetManager. */
  public void addDataItemListener(TargetDataItemListener listener)
  {
    // The listener is added before registering, so it is already in the list when the first target
    // event can arrive.
    listeners.add(listener);
    synchronized (this)
    {
      if (!registered)
      {
        registered = true;
        TargetManager.getInstance().addTargetListener(this);
      }
    }
  }

  public void removeDataItemListener(TargetDataItemListener listener)
  {
    listeners.remove(listener);
  }

  @Override
  public void newTarget(TargetEvent event)
  {
    // With no old target every data item of the new target becomes an ADDITION event.
    DataItemEvents events = dataItemEvents(event, null, event.getTarget());
    for (TargetDataItemListener listener : listeners)
    {
      listener.newTarget(events);
    }
  }

  @Override
  public void deletedTarget(TargetEvent event)
  {
    // With no new target every data item of the deleted target becomes a DELETION event.
    DataItemEvents events = dataItemEvents(event, event.getTarget(), null);
    for (TargetDataItemListener listener : listeners)
    {
      listener.deletedTarget(events);
    }
  }

  @Override
  public void cleandTarget(TargetEvent event)
  {
    // No comparison is made here: the listeners get the event with no data item changes.
    DataItemEvents events = new DataItemEvents(event);
    for (TargetDataItemListener listener : listeners)
    {
      listener.cleanTarget(events);
    }
  }

  @Override
  public void modifiedTarget(TargetModifyEvent event)
  {
    DataItemEvents events = dataItemEvents(event, event.getOld(), event.getTarget());
    for (TargetDataItemListener listener : listeners)
    {
      listener.modifiedTarget(events);
    }
  }

  @Override
  public void targetStatusChange(TargetStatusEvent event)
  {
    // Status events need no item comparison and go to the listeners as they came.
    for (TargetDataItemListener listener : listeners)
    {
      listener.targetStatusChange(event);
    }
  }

  /** Hands a blackout start or end of a target on to the listeners. */
  public void blackoutStatusChange(BlackoutStateChangeEvent event)
  {
    for (TargetDataItemListener listener : listeners)
    {
      listener.blackoutStatusChange(event);
    }
  }

  @Override
  public String getName()
  {
    return "TargetTypeComponent";
  }

  @Override
  public int getPriority()
  {
    return 10;
  }

  /** The data item changes between the old and the new target (either may be null). */
  private static DataItemEvents dataItemEvents(TargetEvent event, TargetInstance oldTarget, TargetInstance newTarget)
  {
    // Additions and changes are found first, in name order, then deletions, in name order.
    // Example: old {A, B}, new {B', C} where B' is a different object from B: C is an ADDITION, B
    // to B' a CHANGE, A a DELETION. The change test is reference identity, so the same item object
    // yields no event, while an equal but distinct object still yields a CHANGE.
    DataItemEvents events = new DataItemEvents(event);
    Map<DataItemId, TargetInstanceItem> oldItems = items(oldTarget);
    Map<DataItemId, TargetInstanceItem> newItems = items(newTarget);
    for (Map.Entry<DataItemId, TargetInstanceItem> e : newItems.entrySet())
    {
      TargetInstanceItem old = oldItems.get(e.getKey());
      if (old == null)
      {
        events.addDataItemEvent(new DataItemEvents.DataItemEvent(DataItemEvents.EventMode.ADDITION, null, e.getValue()));
      }
      else if (old != e.getValue())
      {
        events.addDataItemEvent(new DataItemEvents.DataItemEvent(DataItemEvents.EventMode.CHANGE, old, e.getValue()));
      }
    }
    for (Map.Entry<DataItemId, TargetInstanceItem> e : oldItems.entrySet())
    {
      if (!newItems.containsKey(e.getKey()))
      {
        events.addDataItemEvent(new DataItemEvents.DataItemEvent(DataItemEvents.EventMode.DELETION, e.getValue(), null));
      }
    }
    if (logger.isTraceEnabled())
    {
      // The guard avoids building the message string when tracing is off.
      logger.trace(event + ": " + events.getDataItems().size() + " data item changes");
    }
    return events;
  }

  private static Map<DataItemId, TargetInstanceItem> items(TargetInstance target)
  {
    // Keys are compared by name only, so the maps of old and new target match up by data item
    // name, and two ids with the same name collapse into one entry, the later one from putAll
    // winning.
    Map<DataItemId, TargetInstanceItem> items = new TreeMap<DataItemId, TargetInstanceItem>(
        (a, b) -> a.getName().compareTo(b.getName()));
    // A null target or one without data items yields an empty map, which is what turns every item
    // into an addition or a deletion above.
    if (target != null && target.getDataItems() != null)
    {
      items.putAll(target.getDataItems().getItems());
    }
    return items;
  }
}
