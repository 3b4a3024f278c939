/*
 * The collections of one target, or the default collections of a target type when it has no
 * name: its collection items.
 */
package oracle.sysman.gcagent.jaxb.targetcol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TargetCollection")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbTargetCollection
{
    @XmlElement(name = "CollectionItem")
    protected List<JaxbCollectionItem> collectionItem;

    @XmlAttribute(name = "TYPE")
    protected String type;

    @XmlAttribute(name = "NAME")
    protected String name;

    /** The live list; add to it to add CollectionItem elements. */
    public List<JaxbCollectionItem> getCollectionItem()
    {
        if (collectionItem == null)
            collectionItem = new ArrayList<JaxbCollectionItem>();
        return collectionItem;
    }

    public boolean isSetCollectionItem()
    {
        return collectionItem != null && !collectionItem.isEmpty();
    }

    public String getTYPE()
    {
        return type;
    }

    public void setTYPE(String value)
    {
        type = value;
    }

    public boolean isSetTYPE()
    {
        return type != null;
    }

    public String getNAME()
    {
        return name;
    }

    public void setNAME(String value)
    {
        name = value;
    }

    public boolean isSetNAME()
    {
        return name != null;
    }
}
