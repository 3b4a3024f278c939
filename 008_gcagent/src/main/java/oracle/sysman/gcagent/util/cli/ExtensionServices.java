/*
 * What the target upgrade offers its extensions: the other targets being upgraded, by type and
 * name.
 */
package oracle.sysman.gcagent.util.cli;

import oracle.sysman.gcagent.jaxb.targetinst.JaxbTarget;

public interface ExtensionServices
{
    /** The target of that type and name, or null when there is none. */
    JaxbTarget getTarget(String type, String name);
}
