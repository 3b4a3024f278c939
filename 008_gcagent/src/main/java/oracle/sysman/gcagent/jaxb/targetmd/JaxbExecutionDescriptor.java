/*
 * Binds the ExecutionDescriptor element of the target type metadata schema: its GetTable and
 * JoinTables children in document order, each a table of its NAME that a later JoinTables may join;
 * the last one gives the metric's rows.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "content"
})
@XmlRootElement(name = "ExecutionDescriptor")
public class JaxbExecutionDescriptor {

    @XmlElementRefs({
        @XmlElementRef(name = "GetTable", type = JaxbGetTable.class, required = false),
        @XmlElementRef(name = "JoinTables", type = JaxbJoinTables.class, required = false)
    })
    protected List<Object> content;

    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }
}
