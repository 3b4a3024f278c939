/*
 * Creates empty instances of the registry binding classes and wraps a JaxbRegistry as the global
 * AgentRegistry element. A JAXBContext built on this package uses that wrapper to map the
 * AgentRegistry element name to JaxbRegistry when reading and writing. Each create method only
 * calls a no-argument constructor, so every object starts with all properties unset and shares no
 * state with the factory or with other created objects. The factory keeps nothing but one constant
 * QName, so a single instance can be reused for any number of calls in any order.
 */
package oracle.sysman.gcagent.jaxb.registry;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the oracle.sysman.gcagent.jaxb.registry package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content can
 * consist of schema derived interfaces and classes representing the binding of schema
 * type definitions, element declarations and model groups.  Factory methods for each
 * of these are provided in this class.
 */

@XmlRegistry
public class ObjectFactory {
    /**
     * Element name used by createAgentRegistry. The empty namespace URI makes AgentRegistry an
     * unqualified element, matching the namespace in the XmlElementDecl on that method. The
     * constant and the annotation must change together, or the name the wrapper carries would
     * differ from the one the context declares.
     */
    private final static QName _AgentRegistry_QNAME = new QName("", "AgentRegistry");

    /**
     * Constructor
     */
    public ObjectFactory() {
    }

    /**
     * Create a new JaxbRegistry type object instance
     *
     * @return  the JaxbRegistry object instance
     */
    public JaxbRegistry createJaxbRegistry() {
        // Each call returns a distinct new object with nothing set; callers fill it through its
        // own setters before marshalling.
        return new JaxbRegistry();
    }

    /**
     * Create a new JaxbBlackouts type object instance
     *
     * @return  the JaxbBlackouts object instance
     */
    public JaxbBlackouts createJaxbBlackouts() {
        // Returns a new, independent object; nothing is cached between calls.
        return new JaxbBlackouts();
    }

    /**
     * Create a new JaxbTargetTypes type object instance
     *
     * @return  the JaxbTargetTypes object instance
     */
    public JaxbTargetTypes createJaxbTargetTypes() {
        return new JaxbTargetTypes();
    }

    /**
     * Create a new JaxbTargetCollections type object instance
     *
     * @return  the JaxbTargetCollections object instance
     */
    public JaxbTargetCollections createJaxbTargetCollections() {
        return new JaxbTargetCollections();
    }

    /**
     * Create a new JaxbTargetInstances type object instance
     *
     * @return  the JaxbTargetInstances object instance
     */
    public JaxbTargetInstances createJaxbTargetInstances() {
        return new JaxbTargetInstances();
    }

    /**
     * Create a new JaxbDiscoveryRoot type object instance
     *
     * @return  the JaxbDiscoveryRoot object instance
     */
    public JaxbDiscoveryRoot createJaxbDiscoveryRoot() {
        return new JaxbDiscoveryRoot();
    }

    /**
     * Create a new JaxbPlugIns type object instance
     *
     * @return  the JaxbPlugIns object instance
     */
    public JaxbPlugIns createJaxbPlugIns() {
        return new JaxbPlugIns();
    }

    /**
     * Create a new JaxbAutoTuneControl type object instance
     *
     * @return  the JaxbAutoTuneControl object instance
     */
    public JaxbAutoTuneControl createJaxbAutoTuneControl() {
        return new JaxbAutoTuneControl();
    }

    /**
     * Create a new JaxbEmdPropertyDefs type object instance
     *
     * @return  the JaxbEmdPropertyDefs object instance
     */
    public JaxbEmdPropertyDefs createJaxbEmdPropertyDefs() {
        return new JaxbEmdPropertyDefs();
    }

    /**
     * Create a new JaxbDiscoveryRoots type object instance
     *
     * @return  the JaxbDiscoveryRoots object instance
     */
    public JaxbDiscoveryRoots createJaxbDiscoveryRoots() {
        return new JaxbDiscoveryRoots();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link JaxbRegistry }{@code >}}
     *
     * @param value the JaxbRegistry object to wrap in a JAXBElement
     * @return  the JAXBElement containing the JaxbRegistry object instance
     */
    @XmlElementDecl(namespace = "", name = "AgentRegistry")
    public JAXBElement<JaxbRegistry> createAgentRegistry(JaxbRegistry value) {
        // The null third argument marks the element as global rather than scoped to an enclosing
        // type. The value is held by reference, not copied, so later changes to the JaxbRegistry
        // show through the wrapper. A null value gives an element with null content.
        return new JAXBElement<JaxbRegistry>(_AgentRegistry_QNAME, JaxbRegistry.class, null, value);
    }

}
