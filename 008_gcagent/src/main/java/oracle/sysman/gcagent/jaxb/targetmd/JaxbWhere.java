/*
 * Binds the Where element of the target type metadata schema: a join condition of a JoinTables,
 * LEFT_TABLE.LEFT_COLUMN OPERATOR RIGHT_TABLE.RIGHT_COLUMN, the operator one of EQ, NE, LT, LE, GT,
 * GE, MATCH ("EQ" when absent).
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Where")
public class JaxbWhere {

    @XmlAttribute(name = "LEFT_TABLE")
    protected String lefttable;
    @XmlAttribute(name = "LEFT_COLUMN")
    protected String leftcolumn;
    @XmlAttribute(name = "OPERATOR")
    protected String operator;
    @XmlAttribute(name = "RIGHT_TABLE")
    protected String righttable;
    @XmlAttribute(name = "RIGHT_COLUMN")
    protected String rightcolumn;

    public String getLEFTTABLE() {
        return lefttable;
    }

    public String getLEFTCOLUMN() {
        return leftcolumn;
    }

    public String getOPERATOR() {
        return (operator == null) ? "EQ" : operator;
    }

    public String getRIGHTTABLE() {
        return righttable;
    }

    public String getRIGHTCOLUMN() {
        return rightcolumn;
    }
}
