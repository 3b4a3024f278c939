/*
 * Binds a ValidIf element of the target type metadata: the CategoryProp conditions under which the
 * element that holds it applies.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "categoryProp"
})
@XmlRootElement(name = "ValidIf")
public class JaxbValidIf {

    @XmlElement(name = "CategoryProp")
    protected List<JaxbCategoryProp> categoryProp;

    /**
     * Gets the live list of the CategoryProp children, created on first access.
     */
    public List<JaxbCategoryProp> getCategoryProp() {
        if (categoryProp == null) {
            categoryProp = new ArrayList<JaxbCategoryProp>();
        }
        return this.categoryProp;
    }

}
