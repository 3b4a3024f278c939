/*
 * A counter that hands out consecutive numbers, starting at its initial value.
 */
package oracle.sysman.gcagent.common;

import java.util.concurrent.atomic.AtomicInteger;

public class Counter
{
  private final AtomicInteger next;

  public Counter(int initialValue)
  {
    this.next = new AtomicInteger(initialValue);
  }

  /** The current value; the next call gets the one after it. */
  public int nextValue()
  {
    return next.getAndIncrement();
  }
}
