/*
 * Binds the TargetMetadata XML root element through JAXB field access. Child elements become
 * either single objects or lazily created lists, and attributes become String fields.
 * Unmarshalling fills the fields directly, bypassing the accessors, and marshalling reads them
 * directly, so a null field means that element or attribute is absent from the output. Repeatable
 * children are reached only through list getters that return the live list, while single children
 * and attributes use set/get pairs. Each isSet method reports presence, with an empty list counted
 * as absent, and the list unset methods put the field back to null.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "display",
    "targetComponent",
    "typeProperties",
    "attributeSets",
    "assocTarget",
    "discoveryHelper",
    "monitoringMode",
    "altSkipCondition",
    "defaultConditionalCollection",
    "metricClass",
    "metric",
    "adminAction",
    "credentialInfo",
    "instanceProperties",
    "eventDescriptor",
    "remoteMonitoringSpecification"
})
@XmlRootElement(name = "TargetMetadata")
public class JaxbTargetMetadata {

    // Holds each Display child in input order. The propOrder list fixes the order in which the
    // child groups are written, so every Display element is marshalled before any TargetComponent,
    // whatever order callers filled the lists in.
    @XmlElement(name = "Display")
    protected List<JaxbDisplay> display;
    // A list like display: it stays null until the input contains a TargetComponent or
    // getTargetComponent is first called.
    @XmlElement(name = "TargetComponent")
    protected List<JaxbTargetComponent> targetComponent;
    // Single-valued children such as TypeProperties are plain references. Null means the element
    // is absent, and nothing is written for it when marshalling.
    @XmlElement(name = "TypeProperties")
    protected JaxbTypeProperties typeProperties;
    // Another optional single child. Only the setter and JAXB assign it, and there is no unset
    // method, so setAttributeSets(null) is how it is removed.
    @XmlElement(name = "AttributeSets")
    protected JaxbAttributeSets attributeSets;
    // Repeatable AssocTarget children, kept as a lazily created list with the same get, isSet and
    // unset rules as display.
    @XmlElement(name = "AssocTarget")
    protected List<JaxbAssocTarget> assocTarget;
    // Single optional child, null when the input has no DiscoveryHelper element.
    @XmlElement(name = "DiscoveryHelper")
    protected JaxbDiscoveryHelper discoveryHelper;
    // MonitoringMode may repeat, so it is held as a list in document order.
    @XmlElement(name = "MonitoringMode")
    protected List<JaxbMonitoringMode> monitoringMode;
    // AltSkipCondition, and the DefaultConditionalCollection that follows, are each held as one
    // optional object.
    @XmlElement(name = "AltSkipCondition")
    protected JaxbAltSkipCondition altSkipCondition;
    @XmlElement(name = "DefaultConditionalCollection")
    protected JaxbDefaultConditionalCollection defaultConditionalCollection;
    // MetricClass and Metric are separate lists. Because propOrder writes every MetricClass
    // element before the first Metric, an input that interleaved them comes back grouped after a
    // read and rewrite.
    @XmlElement(name = "MetricClass")
    protected List<JaxbMetricClass> metricClass;
    @XmlElement(name = "Metric")
    protected List<JaxbMetric> metric;
    // The XML name, Admin_Action, has an underscore that the field and accessor names lack.
    // Matching in both directions uses the annotation's name.
    @XmlElement(name = "Admin_Action")
    protected List<JaxbAdminAction> adminAction;
    // Optional single CredentialInfo child, held by reference.
    @XmlElement(name = "CredentialInfo")
    protected JaxbCredentialInfo credentialInfo;
    // Optional single InstanceProperties child, null when absent.
    @XmlElement(name = "InstanceProperties")
    protected JaxbInstanceProperties instanceProperties;
    // EventDescriptor and then RemoteMonitoringSpecification are the last two child groups. Both
    // are lists and are written after all other children.
    @XmlElement(name = "EventDescriptor")
    protected List<JaxbEventDescriptor> eventDescriptor;
    @XmlElement(name = "RemoteMonitoringSpecification")
    protected List<JaxbRemoteMonitoringSpecification> remoteMonitoringSpecification;
    // required = true only records META_VER as mandatory in the mapping. This class never checks
    // it, so getMETAVER can return null when the input lacked the attribute or nothing set it.
    @XmlAttribute(name = "META_VER", required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String metaver;
    // TYPE is marked required in the same way and is equally unchecked here.
    @XmlAttribute(name = "TYPE", required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String type;
    // Attributes typed as anySimpleType are kept exactly as read, with no trimming or whitespace
    // collapsing, unlike OCM_GC_MERGED and IS_ABSTRACT below. A value written as " x " keeps both
    // spaces.
    @XmlAttribute(name = "REQUIRED_AGENT_VERSION")
    @XmlSchemaType(name = "anySimpleType")
    protected String requiredagentversion;
    @XmlAttribute(name = "HELPID")
    @XmlSchemaType(name = "anySimpleType")
    protected String helpid;
    @XmlAttribute(name = "HELP")
    @XmlSchemaType(name = "anySimpleType")
    protected String help;
    @XmlAttribute(name = "CATEGORY_PROPERTIES")
    @XmlSchemaType(name = "anySimpleType")
    protected String categoryproperties;
    // Stored as one uninterpreted string, like the other anySimpleType attributes.
    @XmlAttribute(name = "TYPE_RELATIONSHIP")
    @XmlSchemaType(name = "anySimpleType")
    protected String typerelationship;
    @XmlAttribute(name = "PRODUCT_ID")
    @XmlSchemaType(name = "anySimpleType")
    protected String productid;
    @XmlAttribute(name = "RESOURCE_BUNDLE_PACKAGE")
    @XmlSchemaType(name = "anySimpleType")
    protected String resourcebundlepackage;
    @XmlAttribute(name = "PARENT_TARGET_TYPE")
    @XmlSchemaType(name = "anySimpleType")
    protected String parenttargettype;
    // Held independently of parenttargettype; nothing in this class requires the two to be set
    // together.
    @XmlAttribute(name = "PARENT_TARGET_TYPE_META_VER")
    @XmlSchemaType(name = "anySimpleType")
    protected String parenttargettypemetaver;
    @XmlAttribute(name = "IMPLEMENTS_TARGET_TYPE")
    @XmlSchemaType(name = "anySimpleType")
    protected String implementstargettype;
    // Likewise independent of implementstargettype.
    @XmlAttribute(name = "IMPLEMENTS_TARGET_TYPE_META_VER")
    @XmlSchemaType(name = "anySimpleType")
    protected String implementstargettypemetaver;
    @XmlAttribute(name = "MIN_PLUGIN_VERSION")
    @XmlSchemaType(name = "anySimpleType")
    protected String minpluginversion;
    // CollapsedStringAdapter trims this attribute and reduces inner runs of whitespace to single
    // spaces during unmarshalling, so OCM_GC_MERGED="  TRUE " is stored as "TRUE". setOCMGCMERGED
    // stores its argument unchanged.
    @XmlAttribute(name = "OCM_GC_MERGED")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String ocmgcmerged;
    // Collapsed the same way as ocmgcmerged and, like it, read through a getter that supplies a
    // default.
    @XmlAttribute(name = "IS_ABSTRACT")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String isabstract;

    /**
     * Gets the value of the display property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the display property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDisplay().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JaxbDisplay }
     * 
     * 
     */
    public List<JaxbDisplay> getDisplay() {
        // Lazy creation lets callers add without a null check. The first call leaves an empty
        // list, which isSetDisplay still reports as unset.
        if (display == null) {
            display = new ArrayList<JaxbDisplay>();
        }
        return this.display;
    }
    
    /**
     * Returns true if DISPLAY has been set in code
     * @return
     */
    public boolean isSetDisplay() {
      // Counts an empty list as unset, so a list created by getDisplay or emptied with clear()
      // gives false, exactly like a null field.
      return ((this.display != null) && (!this.display.isEmpty()));
    }

    /**
     * Unsets the value of the display property.
     * 
     */
    public void unsetDisplay() {
      // Drops the reference instead of clearing the list, which detaches any list a caller still
      // holds. Adds to that old list no longer reach this object, and the next getDisplay returns
      // a fresh empty list.
      this.display = null;
    }

    /**
     * Gets the value of the targetComponent property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the targetComponent property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTargetComponent().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JaxbTargetComponent }
     * 
     * 
     */
    public List<JaxbTargetComponent> getTargetComponent() {
        // Same lazy creation as getDisplay; every later call returns the same live list.
        if (targetComponent == null) {
            targetComponent = new ArrayList<JaxbTargetComponent>();
        }
        return this.targetComponent;
    }

    /**
     * Returns true if TARGETCOMPONENT has been set in code
     * @return
     */
    public boolean isSetTargetComponent() {
      // True only when at least one TargetComponent is present, so it is false after
      // getTargetComponent() with no adds.
      return ((this.targetComponent != null) && (!this.targetComponent.isEmpty()));
    }

    /**
     * Unsets the value of the targetComponent property.
     * 
     */
    public void unsetTargetComponent() {
      // After this call, marshalling writes no TargetComponent elements, and any list obtained
      // earlier is no longer attached.
      this.targetComponent = null;
    }

    /**
     * Gets the value of the typeProperties property.
     * 
     * @return
     *     possible object is
     *     {@link JaxbTypeProperties }
     *     
     */
    public JaxbTypeProperties getTypeProperties() {
        // Returns the stored object itself, so changes made through it show up in this metadata.
        return typeProperties;
    }

    /**
     * Sets the value of the typeProperties property.
     * 
     * @param value
     *     allowed object is
     *     {@link JaxbTypeProperties }
     *     
     */
    public void setTypeProperties(JaxbTypeProperties value) {
        // Replaces any earlier value. Passing null removes the element, and isSetTypeProperties
        // then reports false.
        this.typeProperties = value;
    }

    /**
     * Returns true if TYPEPROPERTIES has been set in code
     * @return
     */
    public boolean isSetTypeProperties() {
      // A plain null test: any non-null object counts as set, even one with no content of its own.
      return (this.typeProperties != null);
    }

    /**
     * Gets the value of the attributeSets property.
     * 
     * @return
     *     possible object is
     *     {@link JaxbAttributeSets }
     *     
     */
    public JaxbAttributeSets getAttributeSets() {
        // Null when the input had no AttributeSets element and nothing has been set.
        return attributeSets;
    }

    /**
     * Sets the value of the attributeSets property.
     * 
     * @param value
     *     allowed object is
     *     {@link JaxbAttributeSets }
     *     
     */
    public void setAttributeSets(JaxbAttributeSets value) {
        // Setting null is the only way to drop AttributeSets, because single children have no
        // unset method.
        this.attributeSets = value;
    }
    
    /**
     * Returns true if ATTRIBUTESETS has been set in code
     * @return
     */
    public boolean isSetAttributeSets() {
      return (this.attributeSets != null);
    }

    /**
     * Gets the value of the assocTarget property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the assocTarget property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAssocTarget().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JaxbAssocTarget }
     * 
     * 
     */
    public List<JaxbAssocTarget> getAssocTarget() {
        // Created on demand like the other list getters; callers adding associations use this live
        // list directly.
        if (assocTarget == null) {
            assocTarget = new ArrayList<JaxbAssocTarget>();
        }
        return this.assocTarget;
    }

    /**
     * Returns true if ASSOCTARGET has been set in code
     * @return
     */
    public boolean isSetAssocTarget() {
      // Both a null and an empty list give false.
      return ((this.assocTarget != null) && (!this.assocTarget.isEmpty()));
    }

    /**
     * Unsets the value of the assocTarget property.
     * 
     */
    public void unsetAssocTarget() {
      // Resets the field to null; a later getAssocTarget starts a new empty list.
      this.assocTarget = null;
    }

    /**
     * Gets the value of the discoveryHelper property.
     * 
     * @return
     *     possible object is
     *     {@link JaxbDiscoveryHelper }
     *     
     */
    public JaxbDiscoveryHelper getDiscoveryHelper() {
        return discoveryHelper;
    }

    /**
     * Sets the value of the discoveryHelper property.
     * 
     * @param value
     *     allowed object is
     *     {@link JaxbDiscoveryHelper }
     *     
     */
    public void setDiscoveryHelper(JaxbDiscoveryHelper value) {
        // Stores the reference as given; null removes DiscoveryHelper from the output.
        this.discoveryHelper = value;
    }

    /**
     * Returns true if DISCOVERYHELPER has been set in code
     * @return
     */
    public boolean isSetDiscoveryHelper() {
      return (this.discoveryHelper != null);
    }

    /**
     * Gets the value of the monitoringMode property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the monitoringMode property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMonitoringMode().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JaxbMonitoringMode }
     * 
     * 
     */
    public List<JaxbMonitoringMode> getMonitoringMode() {
        // MonitoringMode entries are reachable only through this live list, because there is no
        // list setter.
        if (monitoringMode == null) {
            monitoringMode = new ArrayList<JaxbMonitoringMode>();
        }
        return this.monitoringMode;
    }
    
    /**
     * Returns true if MONITORINGMODE has been set in code
     * @return
     */
    public boolean isSetMonitoringMode() {
      // True once the list holds at least one entry.
      return ((this.monitoringMode != null) && (!this.monitoringMode.isEmpty()));
    }

    /**
     * Unsets the value of the monitoringMode property.
     * 
     */
    public void unsetMonitoringMode() {
      // Unlike clear(), this also detaches any list reference a caller kept.
      this.monitoringMode = null;
    }

    /**
     * Gets the value of the altSkipCondition property.
     * 
     * @return
     *     possible object is
     *     {@link JaxbAltSkipCondition }
     *     
     */
    public JaxbAltSkipCondition getAltSkipCondition() {
        return altSkipCondition;
    }

    /**
     * Sets the value of the altSkipCondition property.
     * 
     * @param value
     *     allowed object is
     *     {@link JaxbAltSkipCondition }
     *     
     */
    public void setAltSkipCondition(JaxbAltSkipCondition value) {
        // Passing null clears AltSkipCondition; there is no separate unset.
        this.altSkipCondition = value;
    }

    /**
     * Returns true if ALTSKIPCONDITION has been set in code
     * @return
     */
    public boolean isSetAltSkipCondition() {
      return (this.altSkipCondition != null);
    }

    /**
     * Gets the value of the defaultConditionalCollection property.
     * 
     * @return
     *     possible object is
     *     {@link JaxbDefaultConditionalCollection }
     *     
     */
    public JaxbDefaultConditionalCollection getDefaultConditionalCollection() {
        return defaultConditionalCollection;
    }

    /**
     * Sets the value of the defaultConditionalCollection property.
     * 
     * @param value
     *     allowed object is
     *     {@link JaxbDefaultConditionalCollection }
     *     
     */
    public void setDefaultConditionalCollection(JaxbDefaultConditionalCollection value) {
        // Stores the reference as given and replaces any earlier value.
        this.defaultConditionalCollection = value;
    }

    /**
     * Returns true if DEFAULTCONDITIONALCOLLECTION has been set in code
     * @return
     */
    public boolean isSetDefaultConditionalCollection() {
      // Presence is a null test only, matching the other single-child isSet methods.
      return (this.defaultConditionalCollection != null);
    }

    /**
     * Gets the value of the metricClass property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the metricClass property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMetricClass().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JaxbMetricClass }
     * 
     * 
     */
    public List<JaxbMetricClass> getMetricClass() {
        // Lazily creates the MetricClass list. The metricClass field notes how its output order
        // relative to Metric is fixed.
        if (metricClass == null) {
            metricClass = new ArrayList<JaxbMetricClass>();
        }
        return this.metricClass;
    }

    /**
     * Returns true if METRICCLASS has been set in code
     * @return
     */
    public boolean isSetMetricClass() {
      return ((this.metricClass != null) && (!this.metricClass.isEmpty()));
    }

    /**
     * Unsets the value of the metricClass property.
     * 
     */
    public void unsetMetricClass() {
      // Drops every MetricClass entry at once by discarding the list.
      this.metricClass = null;
    }
    /**
     * Gets the value of the metric property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the metric property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMetric().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JaxbMetric }
     * 
     * 
     */
    public List<JaxbMetric> getMetric() {
        // Same pattern for Metric: the returned list is the one JAXB marshals, so additions appear
        // in the next write.
        if (metric == null) {
            metric = new ArrayList<JaxbMetric>();
        }
        return this.metric;
    }

    /**
     * Returns true if METRIC has been set in code
     * @return
     */
    public boolean isSetMetric() {
      // An empty list counts as no metrics.
      return ((this.metric != null) && (!this.metric.isEmpty()));
    }

    /**
     * Unsets the value of the metric property.
     * 
     */
    public void unsetMetric() {
      // Sets the field to null rather than clearing it, so a reference previously returned by
      // getMetric stops affecting this object.
      this.metric = null;
    }

    /**
     * Gets the value of the adminAction property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the adminAction property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAdminAction().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JaxbAdminAction }
     * 
     * 
     */
    public List<JaxbAdminAction> getAdminAction() {
        // Returns the live list bound to Admin_Action elements, created empty on first use.
        if (adminAction == null) {
            adminAction = new ArrayList<JaxbAdminAction>();
        }
        return this.adminAction;
    }

    /**
     * Returns true if ADMINACTION has been set in code
     * @return
     */
    public boolean isSetAdminAction() {
      // False both before any Admin_Action is added and after the list is emptied.
      return ((this.adminAction != null) && (!this.adminAction.isEmpty()));
    }

    /**
     * Unsets the value of the adminAction property.
     * 
     */
    public void unsetAdminAction() {
      // Discards the list, so no Admin_Action element is written.
      this.adminAction = null;
    }

    /**
     * Gets the value of the credentialInfo property.
     * 
     * @return
     *     possible object is
     *     {@link JaxbCredentialInfo }
     *     
     */
    public JaxbCredentialInfo getCredentialInfo() {
        return credentialInfo;
    }

    /**
     * Sets the value of the credentialInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link JaxbCredentialInfo }
     *     
     */
    public void setCredentialInfo(JaxbCredentialInfo value) {
        // Stores the given CredentialInfo object by reference; null removes it.
        this.credentialInfo = value;
    }

    /**
     * Returns true if CREDENTIALINFO has been set in code
     * @return
     */
    public boolean isSetCredentialInfo() {
      return (this.credentialInfo != null);
    }

    /**
     * Gets the value of the instanceProperties property.
     * 
     * @return
     *     possible object is
     *     {@link JaxbInstanceProperties }
     *     
     */
    public JaxbInstanceProperties getInstanceProperties() {
        return instanceProperties;
    }

    /**
     * Sets the value of the instanceProperties property.
     * 
     * @param value
     *     allowed object is
     *     {@link JaxbInstanceProperties }
     *     
     */
    public void setInstanceProperties(JaxbInstanceProperties value) {
        // Replaces any earlier InstanceProperties; null removes the element.
        this.instanceProperties = value;
    }

    /**
     * Returns true if INSTANCEPROPERTIES has been set in code
     * @return
     */
    public boolean isSetInstanceProperties() {
      return (this.instanceProperties != null);
    }

    /**
     * Gets the value of the eventDescriptor property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the eventDescriptor property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEventDescriptor().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JaxbEventDescriptor }
     * 
     * 
     */
    public List<JaxbEventDescriptor> getEventDescriptor() {
        // Created on first use, like the other list getters.
        if (eventDescriptor == null) {
            eventDescriptor = new ArrayList<JaxbEventDescriptor>();
        }
        return this.eventDescriptor;
    }

    /**
     * Returns true if EVENTDESCRIPTOR has been set in code
     * @return
     */
    public boolean isSetEventDescriptor() {
      // False for a null or empty list, so a freshly fetched list does not count.
      return ((this.eventDescriptor != null) && (!this.eventDescriptor.isEmpty()));
    }

    /**
     * Unsets the value of the eventDescriptor property.
     * 
     */
    public void unsetEventDescriptor() {
      // Resets to null; the next getEventDescriptor makes a new list.
      this.eventDescriptor = null;
    }

    /**
     * Gets the value of the remoteMonitoringSpecification property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the remoteMonitoringSpecification property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRemoteMonitoringSpecification().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JaxbRemoteMonitoringSpecification }
     * 
     * 
     */
    public List<JaxbRemoteMonitoringSpecification> getRemoteMonitoringSpecification() {
        // Last of the child lists, created on demand like the rest.
        if (remoteMonitoringSpecification == null) {
            remoteMonitoringSpecification = new ArrayList<JaxbRemoteMonitoringSpecification>();
        }
        return this.remoteMonitoringSpecification;
    }

    /**
     * Returns true if REMOTEMONITORINGSPECIFICATION has been set in code
     * @return
     */
    public boolean isSetRemoteMonitoringSpecification() {
      // Needs the list to be both non-null and non-empty.
      return ((this.remoteMonitoringSpecification != null) && (!this.remoteMonitoringSpecification.isEmpty()));
    }

    /**
     * Unsets the value of the remoteMonitoringSpecification property.
     * 
     */
    public void unsetRemoteMonitoringSpecification() {
      // Discards the list, so no RemoteMonitoringSpecification element is written.
      this.remoteMonitoringSpecification = null;
    }

    /**
     * Gets the value of the metaver property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMETAVER() {
        // Returns null, not a default, when META_VER is missing; contrast getOCMGCMERGED.
        return metaver;
    }

    /**
     * Sets the value of the metaver property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMETAVER(String value) {
        this.metaver = value;
    }

    /**
     * Returns true if METAVER has been set in code
     * @return
     */
    public boolean isSetMETAVER() {
      // Any non-null value counts as set, whatever its content.
      return (this.metaver != null);
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTYPE() {
        // Returns the raw TYPE text, or null when it is absent.
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTYPE(String value) {
        this.type = value;
    }

    /**
     * Returns true if TYPE has been set in code
     * @return
     */
    public boolean isSetTYPE() {
      return (this.type != null);
    }

    // Returns the REQUIRED_AGENT_VERSION text as read, with no default and no whitespace handling;
    // null when the attribute is absent.
    public String getREQUIREDAGENTVERSION() {
        return requiredagentversion;
    }

    /**
     * Sets the value of the requiredagentversion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setREQUIREDAGENTVERSION(String value) {
        this.requiredagentversion = value;
    }

    /**
     * Returns true if REQUIREDAGENTVERSION has been set in code
     * @return
     */
    public boolean isSetREQUIREDAGENTVERSION() {
      // Reports presence only; the text is never compared or parsed here.
      return (this.requiredagentversion != null);
    }

    /**
     * Gets the value of the helpid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHELPID() {
        // Raw HELPID text, null when absent.
        return helpid;
    }

    /**
     * Sets the value of the helpid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHELPID(String value) {
        this.helpid = value;
    }

    /**
     * Returns true if HELPID has been set in code
     * @return
     */
    public boolean isSetHELPID() {
      return (this.helpid != null);
    }

    /**
     * Gets the value of the help property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHELP() {
        // Raw HELP text, null when absent; HELP and HELPID are stored separately and neither
        // affects the other.
        return help;
    }

    /**
     * Sets the value of the help property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHELP(String value) {
        this.help = value;
    }

    /**
     * Returns true if HELP has been set in code
     * @return
     */
    public boolean isSetHELP() {
      return (this.help != null);
    }

    /**
     * Gets the value of the categoryproperties property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCATEGORYPROPERTIES() {
        // Returns the whole attribute as one string; any structure inside it is left for callers
        // to interpret.
        return categoryproperties;
    }

    /**
     * Sets the value of the categoryproperties property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCATEGORYPROPERTIES(String value) {
        this.categoryproperties = value;
    }

    /**
     * Returns true if CATEGORYPROPERTIES has been set in code
     * @return
     */
    public boolean isSetCATEGORYPROPERTIES() {
      return (this.categoryproperties != null);
    }

    /**
     * Gets the value of the typerelationship property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTYPERELATIONSHIP() {
        // Raw TYPE_RELATIONSHIP text, null when absent.
        return typerelationship;
    }

    /**
     * Sets the value of the typerelationship property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTYPERELATIONSHIP(String value) {
        this.typerelationship = value;
    }

    /**
     * Returns true if TYPERELATIONSHIP has been set in code
     * @return
     */
    public boolean isSetTYPERELATIONSHIP() {
      return (this.typerelationship != null);
    }

    /**
     * Gets the value of the productid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPRODUCTID() {
        // Raw PRODUCT_ID text, null when absent.
        return productid;
    }

    /**
     * Sets the value of the productid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPRODUCTID(String value) {
        this.productid = value;
    }

    /**
     * Returns true if PRODUCTID has been set in code
     * @return
     */
    public boolean isSetPRODUCTID() {
      return (this.productid != null);
    }

    /**
     * Gets the value of the resourcebundlepackage property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRESOURCEBUNDLEPACKAGE() {
        // Raw RESOURCE_BUNDLE_PACKAGE text, null when absent.
        return resourcebundlepackage;
    }

    /**
     * Sets the value of the resourcebundlepackage property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRESOURCEBUNDLEPACKAGE(String value) {
        this.resourcebundlepackage = value;
    }

    /**
     * Returns true if RESOURCEBUNDLEPACKAGE has been set in code
     * @return
     */
    public boolean isSetRESOURCEBUNDLEPACKAGE() {
      return (this.resourcebundlepackage != null);
    }

    /**
     * Gets the value of the parenttargettype property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPARENTTARGETTYPE() {
        // Callers that need both the parent type and its META_VER must check each isSet
        // separately, because the two fields are independent.
        return parenttargettype;
    }

    /**
     * Sets the value of the parenttargettype property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPARENTTARGETTYPE(String value) {
        this.parenttargettype = value;
    }

    /**
     * Returns true if PARENTTARGETTYPE has been set in code
     * @return
     */
    public boolean isSetPARENTTARGETTYPE() {
      return (this.parenttargettype != null);
    }
    

    /**
     * Gets the value of the parenttargettypemetaver property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPARENTTARGETTYPEMETAVER() {
        // Null when PARENT_TARGET_TYPE_META_VER is absent, even if getPARENTTARGETTYPE returns a
        // value.
        return parenttargettypemetaver;
    }

    /**
     * Sets the value of the parenttargettypemetaver property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPARENTTARGETTYPEMETAVER(String value) {
        this.parenttargettypemetaver = value;
    }

    /**
     * Returns true if PARENTTARGETTYPEMETAVER has been set in code
     * @return
     */
    public boolean isSetPARENTTARGETTYPEMETAVER() {
      return (this.parenttargettypemetaver != null);
    }

    /**
     * Gets the value of the implementstargettype property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIMPLEMENTSTARGETTYPE() {
        // Raw IMPLEMENTS_TARGET_TYPE text, null when absent.
        return implementstargettype;
    }

    /**
     * Sets the value of the implementstargettype property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIMPLEMENTSTARGETTYPE(String value) {
        this.implementstargettype = value;
    }

    /**
     * Returns true if IMPLEMENTSTARGETTYPE has been set in code
     * @return
     */
    public boolean isSetIMPLEMENTSTARGETTYPE() {
      return (this.implementstargettype != null);
    }

    /**
     * Gets the value of the implementstargettypemetaver property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIMPLEMENTSTARGETTYPEMETAVER() {
        // Independent of getIMPLEMENTSTARGETTYPE, so either can be null while the other is set.
        return implementstargettypemetaver;
    }

    /**
     * Sets the value of the implementstargettypemetaver property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIMPLEMENTSTARGETTYPEMETAVER(String value) {
        this.implementstargettypemetaver = value;
    }

    /**
     * Returns true if IMPLEMENTSTARGETTYPEMETAVER has been set in code
     * @return
     */
    public boolean isSetIMPLEMENTSTARGETTYPEMETAVER() {
      return (this.implementstargettypemetaver != null);
    }

    /**
     * Gets the value of the minpluginversion property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMINPLUGINVERSION() {
        // Raw MIN_PLUGIN_VERSION text with no default, null when absent.
        return minpluginversion;
    }

    /**
     * Sets the value of the minpluginversion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMINPLUGINVERSION(String value) {
        this.minpluginversion = value;
    }

    /**
     * Returns true if MINPLUGINVERSION has been set in code
     * @return
     */
    public boolean isSetMINPLUGINVERSION() {
      return (this.minpluginversion != null);
    }

    /**
     * Gets the value of the ocmgcmerged property, or "FALSE" when it is unset.
     */
    public String getOCMGCMERGED() {
        // Supplies "FALSE" only at read time. The field stays null, so isSetOCMGCMERGED still
        // returns false and marshalling omits the attribute instead of writing FALSE.
        if (ocmgcmerged == null) {
            return "FALSE";
        } else {
            return ocmgcmerged;
        }
    }

    /**
     * Sets the value of the ocmgcmerged property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOCMGCMERGED(String value) {
        // Stored unchanged; the adapter's whitespace collapsing applies only when the attribute is
        // read from XML.
        this.ocmgcmerged = value;
    }

    /**
     * Returns true if OCMGCMERGED has been set in code
     * @return
     */
    public boolean isSetOCMGCMERGED() {
      // Lets callers tell an absent attribute from an explicit FALSE, which getOCMGCMERGED cannot.
      return (this.ocmgcmerged != null);
    }

    /**
     * Gets the value of the isabstract property, or "FALSE" when it is unset.
     */
    public String getISABSTRACT() {
        // Worked cases: an absent attribute gives "FALSE", and IS_ABSTRACT=" TRUE " arrives
        // collapsed as "TRUE". The text is not case-normalised, so "true" and "TRUE" reach callers
        // as different strings.
        if (isabstract == null) {
            return "FALSE";
        } else {
            return isabstract;
        }
    }

    /**
     * Sets the value of the isabstract property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setISABSTRACT(String value) {
        // Stores the argument as given, with no collapsing; setting null brings back the "FALSE"
        // default on read.
        this.isabstract = value;
    }

    /**
     * Returns true if ISABSTRACT has been set in code
     * @return
     */
    public boolean isSetISABSTRACT() {
      // False exactly when getISABSTRACT is returning its default.
      return (this.isabstract != null);
    }

}
