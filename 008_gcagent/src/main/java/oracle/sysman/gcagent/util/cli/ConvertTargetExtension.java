/*
 * A plug-in's step of the target upgrade: it brings one target instance of targets.xml up to date
 * in place, looking up other targets through the services it is given.
 */
package oracle.sysman.gcagent.util.cli;

import oracle.sysman.gcagent.jaxb.targetinst.JaxbTarget;

public interface ConvertTargetExtension
{
    /**
     * @param target   The target to update (output param)
     * @param services Lookups into the targets being upgraded
     * @return true when the target was handled
     */
    boolean convertTarget(JaxbTarget target, ExtensionServices services);
}
