/*
 * Factory of the target collection types, which JAXB contexts built on this package use.
 */
package oracle.sysman.gcagent.jaxb.targetcol;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{
    /**
     * JaxbTargetCollection is the root element here; its CollectionItem list is created lazily by
     * getCollectionItem, not by this method.
     */
    public JaxbTargetCollection createJaxbTargetCollection()
    {
        return new JaxbTargetCollection();
    }

    public JaxbCollectionItem createJaxbCollectionItem()
    {
        return new JaxbCollectionItem();
    }

    public JaxbSchedule createJaxbSchedule()
    {
        return new JaxbSchedule();
    }

    public JaxbIntervalSchedule createJaxbIntervalSchedule()
    {
        return new JaxbIntervalSchedule();
    }

    public JaxbMetricColl createJaxbMetricColl()
    {
        return new JaxbMetricColl();
    }

    public JaxbItemProperty createJaxbItemProperty()
    {
        return new JaxbItemProperty();
    }

    public JaxbFilter createJaxbFilter()
    {
        return new JaxbFilter();
    }

    public JaxbLimitRows createJaxbLimitRows()
    {
        return new JaxbLimitRows();
    }

    public JaxbCondition createJaxbCondition()
    {
        return new JaxbCondition();
    }

    public JaxbKeyColumn createJaxbKeyColumn()
    {
        return new JaxbKeyColumn();
    }

    public JaxbFixitJob createJaxbFixitJob()
    {
        return new JaxbFixitJob();
    }

    public JaxbFixitJobProperty createJaxbFixitJobProperty()
    {
        return new JaxbFixitJobProperty();
    }

    /**
     * The new object has no attributes set, so each isSet method of JaxbUploadTrigger reports
     * false until a setter or the unmarshaller fills a field.
     */
    public JaxbUploadTrigger createJaxbUploadTrigger()
    {
        return new JaxbUploadTrigger();
    }
}
