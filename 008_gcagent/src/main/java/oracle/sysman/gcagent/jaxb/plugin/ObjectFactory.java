/*
 * Serves as the JAXB registry for the plugin binding package: each create method returns a new,
 * empty instance of one bound class, and createPlugIn wraps a JaxbPlugIn as the global PlugIn
 * element. JAXB finds the element declaration through the @XmlElementDecl on that method, which
 * must agree with the QName constant. The factory holds no state besides that constant, so one
 * instance can be shared or many created.
 */
package oracle.sysman.gcagent.jaxb.plugin;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the oracle.sysman.gcagent.jaxb.plugin package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _PlugIn_QNAME     = new QName( "", "PlugIn");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: oracle.sysman.gcagent.jaxb.plugin
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link JaxbManifestType }
     * 
     */
    public JaxbManifestType createJaxbManifestType() {
        // Each factory method builds a fresh object with no fields set; callers fill it through
        // its setters.
        return new JaxbManifestType();
    }

    /**
     * Create an instance of {@link JaxbRemoteExecutionSpecType }
     * 
     */
    public JaxbRemoteExecutionSpecType createJaxbRemoteExecutionSpecType() {
        return new JaxbRemoteExecutionSpecType();
    }

    /**
     * Create an instance of {@link JaxbPlugIn }
     * 
     */
    public JaxbPlugIn createJaxbPlugIn() {
        return new JaxbPlugIn();
    }

    /**
     * Create an instance of
     * {@link JaxbPlugIn.JaxbRemoteSpecification }
     * 
     */
    public JaxbPlugIn.JaxbRemoteSpecification createJaxbPlugInJaxbRemoteSpecification() {
        // Built without an outer JaxbPlugIn instance, which the language allows only for a static
        // nested class.
        return new JaxbPlugIn.JaxbRemoteSpecification();
    }

    /**
     * Create an instance of {@link JaxbPlugIn.JaxbTypeDefaults }
     * 
     */
    public JaxbPlugIn.JaxbTypeDefaults createJaxbPlugInJaxbTypeDefaults() {
        return new JaxbPlugIn.JaxbTypeDefaults();
    }

    /**
     * Create an instance of {@link JaxbTargetTypes }
     * 
     */
    public JaxbTargetTypes createJaxbTargetTypes() {
        return new JaxbTargetTypes();
    }

    /**
     * Create an instance of {@link JaxbSystemProperties }
     * 
     */
    public JaxbSystemProperties createJaxbSystemProperties() {
        return new JaxbSystemProperties();
    }

    /**
     * Create an instance of {@link JaxbEnvVariables }
     * 
     */
    public JaxbEnvVariables createJaxbEnvVariables() {
        return new JaxbEnvVariables();
    }

    /**
     * Create an instance of {@link JaxbFetchletReg }
     * 
     */
    public JaxbFetchletReg createJaxbFetchletReg() {
        return new JaxbFetchletReg();
    }

    /**
     * Create an instance of {@link JaxbAdditionalClassPath }
     * 
     */
    public JaxbAdditionalClassPath createJaxbAdditionalClassPath() {
        return new JaxbAdditionalClassPath();
    }

    /**
     * Create an instance of {@link JaxbPlugInLibrary }
     * 
     */
    public JaxbPlugInLibrary createJaxbPlugInLibrary() {
        return new JaxbPlugInLibrary();
    }

    /**
     * Create an instance of {@link JaxbProperty }
     * 
     */
    public JaxbProperty createJaxbProperty() {
        return new JaxbProperty();
    }

    /**
     * Create an instance of {@link JaxbReceiveletReg }
     * 
     */
    public JaxbReceiveletReg createJaxbReceiveletReg() {
        return new JaxbReceiveletReg();
    }

    /**
     * Create an instance of {@link JaxbExecutionItem }
     * 
     */
    public JaxbExecutionItem createJaxbExecutionItem() {
        return new JaxbExecutionItem();
    }

    /**
     * Create an instance of {@link JaxbTargetCollections }
     * 
     */
    public JaxbTargetCollections createJaxbTargetCollections() {
        return new JaxbTargetCollections();
    }

    /**
     * Create an instance of {@link JaxbEnvVariable }
     * 
     */
    public JaxbEnvVariable createJaxbEnvVariable() {
        return new JaxbEnvVariable();
    }

    /**
     * Create an instance of {@link JaxbPropertyBindingType }
     * 
     */
    public JaxbPropertyBindingType createJaxbPropertyBindingType() {
        return new JaxbPropertyBindingType();
    }

    /**
     * Create an instance of {@link JaxbAdminletReg }
     * 
     */
    public JaxbAdminletReg createJaxbAdminletReg() {
        return new JaxbAdminletReg();
    }

    /**
     * Create an instance of {@link JaxbManifestType.JaxbExclusionRegex }
     * 
     */
    public JaxbManifestType.JaxbExclusionRegex createJaxbManifestTypeJaxbExclusionRegex() {
        // Like the other nested types here, built directly through its outer class name with no
        // enclosing object.
        return new JaxbManifestType.JaxbExclusionRegex();
    }

    /**
     * Create an instance of
     * {@link JaxbManifestType.JaxbInclusionSpecification
     * }
     * 
     */
    public JaxbManifestType.JaxbInclusionSpecification createJaxbManifestTypeJaxbInclusionSpecification() {
        return new JaxbManifestType.JaxbInclusionSpecification();
    }

    /**
     * Create an instance of
     * {@link JaxbRemoteExecutionSpecType.JaxbEnvironmentVariable
     * }
     * 
     */
    public JaxbRemoteExecutionSpecType.JaxbEnvironmentVariable createJaxbRemoteExecutionSpecTypeJaxbEnvironmentVariable() {
        return new JaxbRemoteExecutionSpecType.JaxbEnvironmentVariable();
    }

    /**
     * Create an instance of
     * {@link JaxbPlugIn.JaxbRemoteSpecification.JaxbPluginTransferDeclaration }
     * 
     */
    public JaxbPlugIn.JaxbRemoteSpecification.JaxbPluginTransferDeclaration createJaxbPlugInJaxbRemoteSpecificationJaxbPluginTransferDeclaration() {
        // Nested two levels deep, still constructed with no enclosing instances.
        return new JaxbPlugIn.JaxbRemoteSpecification.JaxbPluginTransferDeclaration();
    }

    /**
     * Create an instance of
     * {@link JaxbPlugIn.JaxbRemoteSpecification.JaxbRemoteExecutionRef }
     * 
     */
    public JaxbPlugIn.JaxbRemoteSpecification.JaxbRemoteExecutionRef createJaxbPlugInJaxbRemoteSpecificationJaxbRemoteExecutionRef() {
        return new JaxbPlugIn.JaxbRemoteSpecification.JaxbRemoteExecutionRef();
    }

    /**
     * Create an instance of {@link JaxbPlugIn.JaxbTypeDefaults.JaxbType }
     * 
     */
    public JaxbPlugIn.JaxbTypeDefaults.JaxbType createJaxbPlugInJaxbTypeDefaultsJaxbType() {
        return new JaxbPlugIn.JaxbTypeDefaults.JaxbType();
    }

    /**
     * Create an instance of {@link JaxbPlugIn.JaxbTypeDefaults.JaxbFetchlet }
     * 
     */
    public JaxbPlugIn.JaxbTypeDefaults.JaxbFetchlet createJaxbPlugInJaxbTypeDefaultsJaxbFetchlet() {
        return new JaxbPlugIn.JaxbTypeDefaults.JaxbFetchlet();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link JaxbPlugIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "PlugIn")
    public JAXBElement<JaxbPlugIn> createPlugIn(JaxbPlugIn value) {
        // A null scope marks PlugIn as a global element, and the declared type JaxbPlugIn.class
        // sets how the value is written when marshalled.
        return new JAXBElement<JaxbPlugIn>(_PlugIn_QNAME, JaxbPlugIn.class, null, value);
    }

}
