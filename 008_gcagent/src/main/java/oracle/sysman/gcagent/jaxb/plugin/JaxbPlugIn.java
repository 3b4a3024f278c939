/*
 * Binds the PlugIn element of the plug-in descriptor schema: of its content, the target
 * collections and the remote specification are bound; the rest is not read by the agent, so JAXB
 * skips it.
 */
package oracle.sysman.gcagent.jaxb.plugin;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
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

    /** How the plug-in is monitored on a remote host (read by the remote plug-in manager). */
    @XmlElement(name = "RemoteSpecification")
    protected JaxbRemoteSpecification remoteSpecification;

    public JaxbRemoteSpecification getRemoteSpecification() {
        return remoteSpecification;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class JaxbRemoteSpecification {

        /** Which files of the plug-in go to a remote host. */
        @XmlElement(name = "PluginTransferDeclaration")
        protected JaxbPluginTransferDeclaration pluginTransferDeclaration;
        /** How the plug-in runs there: its own spec, or a reference to another plug-in's. */
        @XmlElement(name = "RemoteExecutionSpec")
        protected JaxbRemoteExecutionSpecType remoteExecutionSpec;
        @XmlElement(name = "RemoteExecutionRef")
        protected JaxbRemoteExecutionRef remoteExecutionRef;

        public JaxbPluginTransferDeclaration getPluginTransferDeclaration() {
            return pluginTransferDeclaration;
        }

        public JaxbRemoteExecutionSpecType getRemoteExecutionSpec() {
            return remoteExecutionSpec;
        }

        public void setRemoteExecutionSpec(JaxbRemoteExecutionSpecType value) {
            this.remoteExecutionSpec = value;
        }

        public JaxbRemoteExecutionRef getRemoteExecutionRef() {
            return remoteExecutionRef;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class JaxbPluginTransferDeclaration {

            @XmlElement(name = "ScriptsDir")
            protected JaxbManifestType scriptsDir;
            @XmlElement(name = "ArchiveDir")
            protected JaxbManifestType archiveDir;
            @XmlElement(name = "DiscoveryRoot")
            protected JaxbManifestType discoveryRoot;

            public JaxbManifestType getScriptsDir() {
                return scriptsDir;
            }

            public void setScriptsDir(JaxbManifestType value) {
                this.scriptsDir = value;
            }

            public JaxbManifestType getArchiveDir() {
                return archiveDir;
            }

            public void setArchiveDir(JaxbManifestType value) {
                this.archiveDir = value;
            }

            public JaxbManifestType getDiscoveryRoot() {
                return discoveryRoot;
            }

            public void setDiscoveryRoot(JaxbManifestType value) {
                this.discoveryRoot = value;
            }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class JaxbRemoteExecutionRef {

            @XmlElement(name = "PropertyBinding")
            protected List<JaxbPropertyBindingType> propertyBinding;
            @XmlAttribute(name = "ID", required = true)
            protected String id;

            public String getID() {
                return id;
            }

            public List<JaxbPropertyBindingType> getPropertyBinding() {
                if (propertyBinding == null) {
                    propertyBinding = new ArrayList<JaxbPropertyBindingType>();
                }
                return this.propertyBinding;
            }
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
