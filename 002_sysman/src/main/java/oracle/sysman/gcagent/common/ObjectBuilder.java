/*
 * Builds an object from its text form (e.g. a value of a metric column read back from a log).
 */
package oracle.sysman.gcagent.common;

import java.text.ParseException;

public interface ObjectBuilder
{
  Object build(String representation) throws ParseException;
}
