/*
 * Names the parts that an offline set-up method (ol_...) of an Offlineable needs set up before it.
 */
package oracle.sysman.gcagent.common.offline;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OfflineDependencies
{
  Class<?>[] components();
}
