/*
 * A resource of a fixed size (for example the threads of the agent's HTTP server) shared by
 * partitions. Each partition keeps a minimum of the resource for itself; the rest is taken by any
 * partition while it lasts. allocateFrom takes one unit for a partition or fails with
 * NoMoreException; takeAllocation takes one even when none is left (for privileged requests);
 * deallocateTo gives it back.
 */
package oracle.sysman.gcagent.util.resource;

import java.util.ArrayList;
import java.util.List;

public class PartitionedResource
{
  /**
   * A user of the resource, with the minimum it keeps for itself.
   */
  public static class Partition
  {
    private final String name;

    private final int minimum;

    private int allocation;

    public Partition(String name, int minimum)
    {
      this.name = name;
      this.minimum = minimum;
    }

    public String getName()
    {
      return name;
    }

    @Override
    public String toString()
    {
      return name + " [" + allocation + ", min " + minimum + "]";
    }
  }

  /**
   * No unit of the resource is left for the partition.
   */
  public static class NoMoreException extends Exception
  {
    private static final long serialVersionUID = 1L;

    private final int inUse;

    public NoMoreException(String message, int inUse)
    {
      super(message);
      this.inUse = inUse;
    }

    /** The units in use when the allocation failed. */
    public int getInUse()
    {
      return inUse;
    }
  }

  private final String name;

  private final int size;

  private final List<Partition> partitions = new ArrayList<Partition>();

  public PartitionedResource(String name, int size)
  {
    this.name = name;
    this.size = size;
  }

  public synchronized void addPartition(Partition partition)
  {
    if (!partitions.contains(partition))
      partitions.add(partition);
  }

  /**
   * Takes one unit for the partition: from its own minimum while that lasts, else from what no
   * partition keeps or uses.
   */
  public synchronized void allocateFrom(Partition partition) throws NoMoreException
  {
    if (!partitions.contains(partition))
      throw new IllegalArgumentException("unknown partition " + partition.getName() + " of " + name);
    if (partition.allocation >= partition.minimum && getFree() <= 0)
      throw new NoMoreException("no more " + name + " for " + partition.getName() + " (" + size + " in use)", getInUse());
    partition.allocation++;
  }

  /**
   * Takes one unit for the partition whether or not one is left.
   */
  public synchronized void takeAllocation(Partition partition)
  {
    partition.allocation++;
  }

  public synchronized void deallocateTo(Partition partition)
  {
    if (partition.allocation > 0)
      partition.allocation--;
  }

  public synchronized int getAllocation(Partition partition)
  {
    return partition.allocation;
  }

  private int getInUse()
  {
    int inUse = 0;
    for (Partition p : partitions)
      inUse += p.allocation;
    return inUse;
  }

  /**
   * The units that no partition keeps as its minimum or uses beyond it.
   */
  private int getFree()
  {
    int taken = 0;
    for (Partition p : partitions)
      taken += Math.max(p.minimum, p.allocation);
    return size - taken;
  }
}
