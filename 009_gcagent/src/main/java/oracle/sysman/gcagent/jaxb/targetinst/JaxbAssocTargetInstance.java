/*
 * Binds an AssocTargetInstance element: an association of the target to another target. The
 * association name sits in ASSOCIATION_NAME (older files: ASSOC_TARGET), the other target in
 * ASSOC_TARGET_NAME/ASSOC_TARGET_TYPE (older files: NAME/TYPE).
 */
package oracle.sysman.gcagent.jaxb.targetinst;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB fills the six String fields straight from the element's attributes (field access), so
 * binding needs no getters or setters, and each getter returns null when its attribute is absent.
 * propOrder is empty because the element has only attributes and no child elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
})
@XmlRootElement(name = "AssocTargetInstance")
public class JaxbAssocTargetInstance {

    @XmlAttribute(name = "ASSOCIATION_NAME")
    protected String associationname;
    @XmlAttribute(name = "ASSOC_TARGET")
    protected String assoctarget;
    @XmlAttribute(name = "ASSOC_TARGET_NAME")
    protected String assoctargetname;
    @XmlAttribute(name = "ASSOC_TARGET_TYPE")
    protected String assoctargettype;
    @XmlAttribute(name = "NAME")
    protected String name;
    @XmlAttribute(name = "TYPE")
    protected String type;

    public String getASSOCIATIONNAME() {
        return associationname;
    }

    public void setASSOCIATIONNAME(String value) {
        this.associationname = value;
    }

    // ASSOC_TARGET, NAME and TYPE have getters but no setters, so only unmarshalling fills them;
    // code that builds a new association can set only ASSOCIATION_NAME, ASSOC_TARGET_NAME and
    // ASSOC_TARGET_TYPE.
    public String getASSOCTARGET() {
        return assoctarget;
    }

    public String getASSOCTARGETNAME() {
        return assoctargetname;
    }

    public void setASSOCTARGETNAME(String value) {
        this.assoctargetname = value;
    }

    public String getASSOCTARGETTYPE() {
        return assoctargettype;
    }

    public void setASSOCTARGETTYPE(String value) {
        this.assoctargettype = value;
    }

    public String getNAME() {
        return name;
    }

    public String getTYPE() {
        return type;
    }

}
