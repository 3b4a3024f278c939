/*
 * Binds the RemoteExecutionSpecType element of the plug-in descriptor schema: how a plug-in's
 * fetchlets run on a remote host (PERL_BIN, JAVA_HOME, EM_STAGE_DIR, and EnvironmentVariable and
 * PropertyBinding children in document order).
 */
package oracle.sysman.gcagent.jaxb.plugin;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RemoteExecutionSpecType")
public class JaxbRemoteExecutionSpecType {

    /**
     * EnvironmentVariable and PropertyBinding children land in one list in document order, so each
     * entry has to be told apart by its type.
     */
    @XmlElements({
        @XmlElement(name = "EnvironmentVariable", type = JaxbEnvironmentVariable.class),
        @XmlElement(name = "PropertyBinding", type = JaxbPropertyBindingType.class)
    })
    protected List<Object> environmentVariableOrPropertyBinding;
    /**
     * The three attributes are optional text. Each is null when absent, and none is checked or
     * defaulted here.
     */
    @XmlAttribute(name = "PERL_BIN")
    protected String perlBin;
    @XmlAttribute(name = "JAVA_HOME")
    protected String javaHome;
    @XmlAttribute(name = "EM_STAGE_DIR")
    protected String emStageDir;

    /**
     * The list is live and made on first access, so an element with neither child kind gives an
     * empty list.
     */
    public List<Object> getEnvironmentVariableOrPropertyBinding() {
        if (environmentVariableOrPropertyBinding == null) {
            environmentVariableOrPropertyBinding = new ArrayList<Object>();
        }
        return this.environmentVariableOrPropertyBinding;
    }

    public String getPerlBin() {
        return perlBin;
    }

    public void setPerlBin(String value) {
        this.perlBin = value;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public void setJavaHome(String value) {
        this.javaHome = value;
    }

    public String getEmStageDir() {
        return emStageDir;
    }

    /**
     * Setting any of these attributes to null leaves it out of the marshalled element.
     */
    public void setEmStageDir(String value) {
        this.emStageDir = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class JaxbEnvironmentVariable {

        /**
         * NAME is marked required only for schema generation. VALUE may be absent, in which case
         * getVALUE returns null.
         */
        @XmlAttribute(name = "NAME", required = true)
        protected String name;
        @XmlAttribute(name = "VALUE")
        protected String value;

        public String getNAME() {
            return name;
        }

        /**
         * The value is returned exactly as bound, with no expansion of references to other
         * variables.
         */
        public String getVALUE() {
            return value;
        }
    }
}
