/*
 * Binds the ManifestType element of the plug-in descriptor schema. Only the element itself is bound: its
 * content is not read by the agent, so JAXB skips it.
 */
package oracle.sysman.gcagent.jaxb.plugin;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ManifestType")
public class JaxbManifestType {

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class JaxbExclusionRegex {
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class JaxbInclusionSpecification {
    }
}
