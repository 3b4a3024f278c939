/*
 * Another metric whose collected data a condition uploads when it fires: the collection and
 * metric, how many collections to upload and whether to upload the cached ones.
 */
package oracle.sysman.gcagent.jaxb.targetcol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * All four attributes are bound straight to their fields and kept as raw strings: no number or
 * flag is parsed here, so callers must convert NUM_COLLECTIONS_TO_UPLOAD and UPLOAD_CACHE
 * themselves.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbUploadTrigger
{
    @XmlAttribute(name = "COLLECTION_NAME")
    protected String collectionname;

    @XmlAttribute(name = "METRIC_NAME")
    protected String metricname;

    /**
     * Stays null when the attribute is absent, which isSetNUMCOLLECTIONSTOUPLOAD tells apart from
     * an empty value.
     */
    @XmlAttribute(name = "NUM_COLLECTIONS_TO_UPLOAD")
    protected String numcollectionstoupload;

    @XmlAttribute(name = "UPLOAD_CACHE")
    protected String uploadcache;

    public String getCOLLECTIONNAME()
    {
        return collectionname;
    }

    public void setCOLLECTIONNAME(String value)
    {
        collectionname = value;
    }

    /**
     * The isSet methods test only for null, so an attribute given with an empty value still counts
     * as set.
     */
    public boolean isSetCOLLECTIONNAME()
    {
        return collectionname != null;
    }

    public String getMETRICNAME()
    {
        return metricname;
    }

    public void setMETRICNAME(String value)
    {
        metricname = value;
    }

    public boolean isSetMETRICNAME()
    {
        return metricname != null;
    }

    public String getNUMCOLLECTIONSTOUPLOAD()
    {
        return numcollectionstoupload;
    }

    public void setNUMCOLLECTIONSTOUPLOAD(String value)
    {
        numcollectionstoupload = value;
    }

    public boolean isSetNUMCOLLECTIONSTOUPLOAD()
    {
        return numcollectionstoupload != null;
    }

    public String getUPLOADCACHE()
    {
        return uploadcache;
    }

    public void setUPLOADCACHE(String value)
    {
        // Setting null drops the UPLOAD_CACHE attribute from marshalled output, because JAXB
        // writes no attribute for a null field.
        uploadcache = value;
    }

    public boolean isSetUPLOADCACHE()
    {
        return uploadcache != null;
    }
}
