/*
 * Binds the ManifestType element of the plug-in descriptor schema: which files of a plug-in root go to
 * a remote host (INCLUDE_ROOT: the root's own files; ExclusionRegex and InclusionSpecification
 * children, in document order, filter what is below it).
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
@XmlRootElement(name = "ManifestType")
public class JaxbManifestType {

    /**
     * Both child kinds share one list so that their relative document order survives. Each entry
     * is a JaxbExclusionRegex or a JaxbInclusionSpecification, and a reader has to test the type
     * of each entry.
     */
    @XmlElements({
        @XmlElement(name = "ExclusionRegex", type = JaxbExclusionRegex.class),
        @XmlElement(name = "InclusionSpecification", type = JaxbInclusionSpecification.class)
    })
    protected List<Object> exclusionRegexOrInclusionSpecification;
    @XmlAttribute(name = "INCLUDE_ROOT")
    protected Boolean includeRoot;

    /**
     * The list is live and created on first access, so an element with no filter children gives an
     * empty list rather than null.
     */
    public List<Object> getExclusionRegexOrInclusionSpecification() {
        if (exclusionRegexOrInclusionSpecification == null) {
            exclusionRegexOrInclusionSpecification = new ArrayList<Object>();
        }
        return this.exclusionRegexOrInclusionSpecification;
    }

    /** true when the attribute is absent */
    public boolean isIncludeRoot() {
        // An absent INCLUDE_ROOT counts as true. A ManifestType element with no attributes leaves
        // includeRoot null, so this returns true; only an explicit false returns false.
        return includeRoot == null || includeRoot.booleanValue();
    }

    public void setIncludeRoot(boolean value) {
        // The boxed value is non-null after any call, so the attribute is written on marshal even
        // when it equals the default.
        this.includeRoot = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class JaxbExclusionRegex {

        /**
         * The required flag only marks the attribute in a schema generated from this class.
         * Without validation, an element lacking REGEX still binds, with regex null.
         */
        @XmlAttribute(name = "REGEX", required = true)
        protected String regex;
        @XmlAttribute(name = "IS_DIRECTORY")
        protected Boolean isDirectory;

        public String getRegex() {
            return regex;
        }

        public boolean isIsDirectory() {
            // This is the opposite default from INCLUDE_ROOT: a missing IS_DIRECTORY counts as
            // false.
            return isDirectory != null && isDirectory.booleanValue();
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class JaxbInclusionSpecification {

        @XmlAttribute(name = "NAME", required = true)
        protected String name;
        @XmlAttribute(name = "IS_DIRECTORY")
        protected Boolean isDirectory;

        public String getName() {
            return name;
        }

        public boolean isIsDirectory() {
            return isDirectory != null && isDirectory.booleanValue();
        }
    }
}
