/*
 * Marks a get/is accessor of a DiagKey as an attribute that tracking conditions can test and that
 * dumps show.
 */
package oracle.sysman.gcagent.util.diag;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DiagKeyFilter
{
}
