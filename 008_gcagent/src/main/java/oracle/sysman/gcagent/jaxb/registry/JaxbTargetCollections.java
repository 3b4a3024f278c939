/*
 * Binds the TargetCollections element of the agent registry schema. Only the element itself is bound: its
 * content is not read by the agent, so JAXB skips it.
 */
package oracle.sysman.gcagent.jaxb.registry;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "TargetCollections")
public class JaxbTargetCollections {

    /** The collection files, relative to the directory of the file that lists them. */
    @XmlElement(name = "FileLocation")
    protected List<String> fileLocation;

    public List<String> getFileLocation() {
        if (fileLocation == null) {
            fileLocation = new ArrayList<String>();
        }
        return fileLocation;
    }
}
