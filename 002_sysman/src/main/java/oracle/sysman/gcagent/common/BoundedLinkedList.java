/*
 * A list that keeps at most a fixed number of elements: adding at the end drops the first
 * element when the list is full, adding at the front drops the last, so the list holds the
 * latest additions.
 */
package oracle.sysman.gcagent.common;

import java.util.Collection;
import java.util.LinkedList;

public class BoundedLinkedList<E> extends LinkedList<E>
{
  private final int maxSize;

  public BoundedLinkedList(int maxSize)
  {
    this.maxSize = maxSize;
  }

  public int getMaxSize()
  {
    return maxSize;
  }

  @Override
  public boolean add(E element)
  {
    addLast(element);
    return true;
  }

  @Override
  public void addLast(E element)
  {
    super.addLast(element);
    while (size() > Math.max(0, maxSize))
      removeFirst();
  }

  @Override
  public void addFirst(E element)
  {
    super.addFirst(element);
    while (size() > Math.max(0, maxSize))
      removeLast();
  }

  @Override
  public boolean addAll(Collection<? extends E> elements)
  {
    for (E element : elements)
      addLast(element);
    return !elements.isEmpty();
  }

  /** Adds at the end, as add does. */
  public void addElement(E element)
  {
    addLast(element);
  }
}
