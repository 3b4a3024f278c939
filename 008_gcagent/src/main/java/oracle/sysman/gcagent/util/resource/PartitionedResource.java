/*
 * A resource of a fixed number of units (such as the threads that serve requests) shared by
 * partitions. Each partition reserves a minimum number of units that only it may use; the units
 * left over are shared by all. allocateFrom takes a unit from the partition's reserve, or else
 * from the shared units, and fails when neither has one left; takeAllocation takes one even when
 * none is left (for privileged requests); deallocateTo gives one back.
 */
package oracle.sysman.gcagent.util.resource;

import java.util.ArrayList;
import java.util.List;

public class PartitionedResource
{
  /** A named share of the resource with its reserved minimum and its units in use. */
  public static class Partition
  {
    public Partition(String name, int minimum)
    {
      m_name = name;
      m_minimum = minimum;
    }

    public String getName()
    {
      return m_name;
    }

    private final String m_name;
    private final int m_minimum;
    private int m_allocation;
  }

  /** No unit is left for the partition; tells how many units are in use. */
  public static class NoMoreException extends Exception
  {
    NoMoreException(Partition partition, int inUse)
    {
      super("no more resources for " + partition.getName() + " (" + inUse + " in use)");
      m_inUse = inUse;
    }

    public int getInUse()
    {
      return m_inUse;
    }

    private final int m_inUse;
  }

  public PartitionedResource(int size)
  {
    m_size = size;
  }

  public synchronized void addPartition(Partition partition)
  {
    m_partitions.add(partition);
  }

  public synchronized void allocateFrom(Partition partition) throws NoMoreException
  {
    if (partition.m_allocation >= partition.m_minimum && sharedInUse() >= sharedSize())
      throw new NoMoreException(partition, inUse());
    partition.m_allocation++;
  }

  public synchronized void takeAllocation(Partition partition)
  {
    partition.m_allocation++;
  }

  public synchronized void deallocateTo(Partition partition)
  {
    if (partition.m_allocation > 0)
      partition.m_allocation--;
  }

  public synchronized int getAllocation(Partition partition)
  {
    return partition.m_allocation;
  }

  /** The units that no partition reserves. */
  private int sharedSize()
  {
    int reserved = 0;
    for (Partition p : m_partitions)
      reserved += p.m_minimum;
    return m_size - reserved;
  }

  /** The units that partitions use beyond their reserves. */
  private int sharedInUse()
  {
    int used = 0;
    for (Partition p : m_partitions)
      used += Math.max(0, p.m_allocation - p.m_minimum);
    return used;
  }

  private int inUse()
  {
    int used = 0;
    for (Partition p : m_partitions)
      used += p.m_allocation;
    return used;
  }

  private final int m_size;
  private final List<Partition> m_partitions = new ArrayList<Partition>();
}
