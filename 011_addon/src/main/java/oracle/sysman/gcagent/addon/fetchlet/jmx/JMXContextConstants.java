/*
 * Base of the JMX fetchlet's context. The context keeps its names and defaults itself, so this
 * holds none.
 */
package oracle.sysman.gcagent.addon.fetchlet.jmx;

public abstract class JMXContextConstants
{
}
