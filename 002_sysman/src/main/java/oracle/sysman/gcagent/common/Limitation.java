/*
 * Something that takes a limit, e.g. an output that passes on no more than a number of bytes.
 */
package oracle.sysman.gcagent.common;

public interface Limitation<T>
{
  void setLimit(T limit);
}
