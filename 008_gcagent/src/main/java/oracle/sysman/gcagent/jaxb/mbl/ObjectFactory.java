/*
 * Creates empty instances of the upload markup's binding classes; a JAXBContext built on this
 * package knows the UP element by it.
 */
package oracle.sysman.gcagent.jaxb.mbl;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public JaxbUPLOAD createJaxbUPLOAD() {
        return new JaxbUPLOAD();
    }
}
