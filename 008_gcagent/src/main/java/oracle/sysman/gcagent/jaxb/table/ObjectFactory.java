/*
 * Supplies empty instances of the package's table, row, cell and form binding types to code and to
 * JAXB unmarshalling that need new objects of this package. It declares no element wrappers and
 * keeps no state, so any instance can be shared. Each call returns a fresh object from the type's
 * no-argument constructor.
 */
package oracle.sysman.gcagent.jaxb.table;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the oracle.sysman.gcagent.jaxb.table package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content can
 * consist of schema derived interfaces and classes representing the binding of schema
 * type definitions, element declarations and model groups.  Factory methods for each
 * of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Constructor
	 */
    public ObjectFactory() {
    }

    /**
     * Create a new JaxbTABLE type object instance
     * 
     * @return  the JaxbTABLE object instance
     */
    public JaxbTABLE createJaxbTABLE() {
        // Nothing is cached, so two calls never return the same instance.
        return new JaxbTABLE();
    }

    /**
     * Create a new JaxbTABLEROW type object instance
     * 
     * @return  the JaxbTABLEROW object instance
     */
    public JaxbTABLEROW createJaxbTABLEROW() {
        return new JaxbTABLEROW();
    }

    /**
     * Create a new JaxbTABLECELL type object instance
     * 
     * @return  the JaxbTABLECELL object instance
     */
    public JaxbTABLECELL createJaxbTABLECELL() {
        return new JaxbTABLECELL();
    }

    /**
     * Create a new JaxbFORM type object instance
     * 
     * @return  the JaxbFORM object instance
     */
    public JaxbFORM createJaxbFORM() {
        return new JaxbFORM();
    }

}
