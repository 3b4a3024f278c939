/*
 * Binds the PlugIn element of the plug-in descriptor schema. Only the element itself is bound: its
 * content is not read by the agent, so JAXB skips it.
 */
package oracle.sysman.gcagent.jaxb.plugin;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PlugInType")
public class JaxbPlugIn {

    /** The target collection files the plug-in ships (read by the collection merge). */
    @XmlElement(name = "TargetCollections")
    protected JaxbTargetCollections targetCollections;

    public JaxbTargetCollections getTargetCollections() {
        return targetCollections;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class JaxbRemoteSpecification {

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class JaxbPluginTransferDeclaration {
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class JaxbRemoteExecutionRef {
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class JaxbTypeDefaults {

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class JaxbFetchlet {
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class JaxbType {
        }
    }
}
