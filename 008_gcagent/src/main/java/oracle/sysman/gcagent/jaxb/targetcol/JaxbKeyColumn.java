/*
 * Limits a condition to the rows whose COLUMN_NAME value compares by OPERATOR to the content:
 * the same attributes and content as a filter.
 */
package oracle.sysman.gcagent.jaxb.targetcol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbKeyColumn extends JaxbFilter
{
}
