/*
 * Locks on the data items of targets, so that two threads do not work on the stored state of one
 * item at once. A lock is named by the target, the item and the class that takes it (each part of
 * the agent has its own locks); the lock of a name is made on first use and dropped when no
 * thread holds or waits for it.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import oracle.sysman.emSDK.agent.TargetID;

public class DataItemLocks
{
  private static final DataItemLocks s_instance = new DataItemLocks();

  private final Map<LockName, Entry> locks = new HashMap<LockName, Entry>();

  public static DataItemLocks getInstance()
  {
    return s_instance;
  }

  /**
   * Blocks until the calling thread holds the lock of the name.
   */
  public void lockItem(LockName name)
  {
    Entry entry;
    synchronized (locks)
    {
      entry = locks.get(name);
      if (entry == null)
      {
        entry = new Entry();
        locks.put(name, entry);
      }
      entry.users++;
    }
    entry.lock.lock();
  }

  public void unlockItem(LockName name)
  {
    synchronized (locks)
    {
      Entry entry = locks.get(name);
      if (entry == null)
        throw new IllegalMonitorStateException("Lock " + name + " is not held");
      entry.lock.unlock();
      if (--entry.users == 0)
        locks.remove(name);
    }
  }

  private static class Entry
  {
    private final ReentrantLock lock = new ReentrantLock();
    private int users;
  }

  /**
   * The name of one item's lock.
   */
  public static class LockName
  {
    private final TargetID targetId;
    private final String itemName;
    private final Class<?> owner;

    public LockName(TargetID targetId, String itemName, Class<?> owner)
    {
      this.targetId = targetId;
      this.itemName = itemName;
      this.owner = owner;
    }

    @Override
    public boolean equals(Object o)
    {
      if (!(o instanceof LockName))
        return false;
      LockName other = (LockName) o;
      return equal(targetId, other.targetId) && equal(itemName, other.itemName)
          && owner == other.owner;
    }

    private static boolean equal(Object a, Object b)
    {
      return (a == null) ? b == null : a.equals(b);
    }

    @Override
    public int hashCode()
    {
      return ((targetId == null) ? 0 : targetId.hashCode()) * 31
          + ((itemName == null) ? 0 : itemName.hashCode());
    }

    @Override
    public String toString()
    {
      return owner.getSimpleName() + ":" + targetId + "/" + itemName;
    }
  }
}
