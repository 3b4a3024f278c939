/*
 * Acts as the JAXB registry for the target-metadata binding classes: JAXB reads the methods of an
 * @XmlRegistry class to learn which classes and global elements the package holds, and code that
 * builds metadata by hand can call the same methods. Every createXxx method returns a new,
 * separate instance built by that class's no-argument constructor, and nothing is cached, pooled
 * or shared between calls. The only shared state is one immutable QName constant, used by
 * createUnitCategory to wrap a plain string as a top-level UnitCategory element. There is no
 * required call order, and one ObjectFactory instance can be reused for any number of objects.
 */
package oracle.sysman.gcagent.jaxb.targetmd;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the targetmd package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The empty namespace URI places UnitCategory in no namespace, matching the namespace = "" in
     * the element declaration below; QName is immutable, so one static instance serves every
     * createUnitCategory call.
     */
    private final static QName _UnitCategory_QNAME = new QName("", "UnitCategory");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: oracle.sysman.gcagent.jaxb.targetmd
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link JaxbTargetMetadataExt }
     * 
     */
    public JaxbTargetMetadataExt createJaxbTargetMetadataExt() {
        // Each call builds a new object rather than returning a shared one, so a caller that needs
        // several elements of this kind must call once per element; the same holds for every
        // create method in this class.
        return new JaxbTargetMetadataExt();
    }

    /**
     * Create an instance of {@link JaxbDisplay }
     * 
     */
    public JaxbDisplay createJaxbDisplay() {
        // Populating the returned object is left to the caller or to the unmarshaller; this method
        // only runs the no-argument constructor.
        return new JaxbDisplay();
    }

    /**
     * Create an instance of {@link JaxbValidIf }
     * 
     */
    public JaxbValidIf createJaxbValidIf() {
        return new JaxbValidIf();
    }

    /**
     * Create an instance of {@link JaxbCategoryProp }
     * 
     */
    public JaxbCategoryProp createJaxbCategoryProp() {
        return new JaxbCategoryProp();
    }

    /**
     * Create an instance of {@link JaxbLabel }
     * 
     */
    public JaxbLabel createJaxbLabel() {
        return new JaxbLabel();
    }

    /**
     * Create an instance of {@link JaxbShortName }
     * 
     */
    public JaxbShortName createJaxbShortName() {
        return new JaxbShortName();
    }

    /**
     * Create an instance of {@link JaxbIcon }
     * 
     */
    public JaxbIcon createJaxbIcon() {
        return new JaxbIcon();
    }

    /**
     * Create an instance of {@link JaxbDescription }
     * 
     */
    public JaxbDescription createJaxbDescription() {
        return new JaxbDescription();
    }

    /**
     * Create an instance of {@link JaxbUnit }
     * 
     */
    public JaxbUnit createJaxbUnit() {
        // The unit element is built here as a full binding object, while its UnitCategory child is
        // also exposed below as a standalone string element.
        return new JaxbUnit();
    }

    /**
     * Create an instance of {@link JaxbMetric }
     * 
     */
    public JaxbMetric createJaxbMetric() {
        // Like every method here, this takes no arguments, so any required content must be set on
        // the result before it is marshalled.
        return new JaxbMetric();
    }

    /**
     * Create an instance of {@link JaxbValidMidTierVersions }
     * 
     */
    public JaxbValidMidTierVersions createJaxbValidMidTierVersions() {
        return new JaxbValidMidTierVersions();
    }

    /**
     * Create an instance of {@link JaxbCategoryValue }
     * 
     */
    public JaxbCategoryValue createJaxbCategoryValue() {
        return new JaxbCategoryValue();
    }

    /**
     * Create an instance of {@link JaxbTableDescriptor }
     * 
     */
    public JaxbTableDescriptor createJaxbTableDescriptor() {
        return new JaxbTableDescriptor();
    }

    /**
     * Create an instance of {@link JaxbColumnDescriptor }
     * 
     */
    public JaxbColumnDescriptor createJaxbColumnDescriptor() {
        return new JaxbColumnDescriptor();
    }

    /**
     * Create an instance of {@link JaxbValidator }
     * 
     */
    public JaxbValidator createJaxbValidator() {
        return new JaxbValidator();
    }

    /**
     * Create an instance of {@link JaxbParam }
     * 
     */
    public JaxbParam createJaxbParam() {
        return new JaxbParam();
    }

    /**
     * Create an instance of {@link JaxbMessage }
     * 
     */
    public JaxbMessage createJaxbMessage() {
        return new JaxbMessage();
    }

    /**
     * Create an instance of {@link JaxbCustomTableMapper }
     * 
     */
    public JaxbCustomTableMapper createJaxbCustomTableMapper() {
        return new JaxbCustomTableMapper();
    }

    /**
     * Create an instance of {@link JaxbColumnMapper }
     * 
     */
    public JaxbColumnMapper createJaxbColumnMapper() {
        return new JaxbColumnMapper();
    }

    /**
     * Create an instance of {@link JaxbQueryDescriptor }
     * 
     */
    public JaxbQueryDescriptor createJaxbQueryDescriptor() {
        return new JaxbQueryDescriptor();
    }

    /**
     * Create an instance of {@link JaxbProperty }
     * 
     */
    public JaxbProperty createJaxbProperty() {
        return new JaxbProperty();
    }

    /**
     * Create an instance of {@link JaxbCredentialRef }
     * 
     */
    public JaxbCredentialRef createJaxbCredentialRef() {
        // A credential reference is produced empty; tying it to an actual credential is left to
        // whoever fills in the returned object.
        return new JaxbCredentialRef();
    }

    /**
     * Create an instance of {@link JaxbExceptionTable }
     * 
     */
    public JaxbExceptionTable createJaxbExceptionTable() {
        return new JaxbExceptionTable();
    }

    /**
     * Create an instance of {@link JaxbComputeColumn }
     * 
     */
    public JaxbComputeColumn createJaxbComputeColumn() {
        return new JaxbComputeColumn();
    }

    /**
     * Create an instance of {@link JaxbExecutionDescriptor }
     * 
     */
    public JaxbExecutionDescriptor createJaxbExecutionDescriptor() {
        return new JaxbExecutionDescriptor();
    }

    /**
     * Create an instance of {@link JaxbGetTable }
     * 
     */
    public JaxbGetTable createJaxbGetTable() {
        return new JaxbGetTable();
    }

    /**
     * Create an instance of {@link JaxbGetView }
     * 
     */
    public JaxbGetView createJaxbGetView() {
        return new JaxbGetView();
    }

    /**
     * Create an instance of {@link JaxbColumn }
     * 
     */
    public JaxbColumn createJaxbColumn() {
        return new JaxbColumn();
    }

    /**
     * Create an instance of {@link JaxbFilter }
     * 
     */
    public JaxbFilter createJaxbFilter() {
        return new JaxbFilter();
    }

    /**
     * Create an instance of {@link JaxbIn }
     * 
     */
    public JaxbIn createJaxbIn() {
        return new JaxbIn();
    }

    /**
     * Create an instance of {@link JaxbGroupBy }
     * 
     */
    public JaxbGroupBy createJaxbGroupBy() {
        return new JaxbGroupBy();
    }

    /**
     * Create an instance of {@link JaxbBy }
     * 
     */
    public JaxbBy createJaxbBy() {
        return new JaxbBy();
    }

    /**
     * Create an instance of {@link JaxbAggregateColumn }
     * 
     */
    public JaxbAggregateColumn createJaxbAggregateColumn() {
        return new JaxbAggregateColumn();
    }

    /**
     * Create an instance of {@link JaxbUnion }
     * 
     */
    public JaxbUnion createJaxbUnion() {
        return new JaxbUnion();
    }

    /**
     * Create an instance of {@link JaxbTable }
     * 
     */
    public JaxbTable createJaxbTable() {
        // Table, join, where and union objects are all produced independently; any nesting between
        // them is set up by the caller, not by this factory.
        return new JaxbTable();
    }

    /**
     * Create an instance of {@link JaxbJoinTables }
     * 
     */
    public JaxbJoinTables createJaxbJoinTables() {
        return new JaxbJoinTables();
    }

    /**
     * Create an instance of {@link JaxbWhere }
     * 
     */
    public JaxbWhere createJaxbWhere() {
        return new JaxbWhere();
    }

    /**
     * Create an instance of {@link JaxbPushDescriptor }
     * 
     */
    public JaxbPushDescriptor createJaxbPushDescriptor() {
        return new JaxbPushDescriptor();
    }

    /**
     * Create an instance of {@link JaxbCredential }
     * 
     */
    public JaxbCredential createJaxbCredential() {
        return new JaxbCredential();
    }

    /**
     * Create an instance of {@link JaxbAssocTarget }
     * 
     */
    public JaxbAssocTarget createJaxbAssocTarget() {
        return new JaxbAssocTarget();
    }

    /**
     * Create an instance of {@link JaxbAssocPropDef }
     * 
     */
    public JaxbAssocPropDef createJaxbAssocPropDef() {
        return new JaxbAssocPropDef();
    }

    /**
     * Create an instance of {@link JaxbAttribute }
     * 
     */
    public JaxbAttribute createJaxbAttribute() {
        return new JaxbAttribute();
    }

    /**
     * Create an instance of {@link JaxbCredentialTypeColumnValue }
     * 
     */
    public JaxbCredentialTypeColumnValue createJaxbCredentialTypeColumnValue() {
        return new JaxbCredentialTypeColumnValue();
    }

    /**
     * Create an instance of {@link JaxbDynamicProperties }
     * 
     */
    public JaxbDynamicProperties createJaxbDynamicProperties() {
        return new JaxbDynamicProperties();
    }

    /**
     * Create an instance of {@link JaxbReevalCondition }
     * 
     */
    public JaxbReevalCondition createJaxbReevalCondition() {
        return new JaxbReevalCondition();
    }

    /**
     * Create an instance of {@link JaxbAllowedCredType }
     * 
     */
    public JaxbAllowedCredType createJaxbAllowedCredType() {
        return new JaxbAllowedCredType();
    }

    /**
     * Create an instance of {@link JaxbCredentialSet }
     * 
     */
    public JaxbCredentialSet createJaxbCredentialSet() {
        return new JaxbCredentialSet();
    }

    /**
     * Create an instance of {@link JaxbCredentialSetColumn }
     * 
     */
    public JaxbCredentialSetColumn createJaxbCredentialSetColumn() {
        return new JaxbCredentialSetColumn();
    }

    /**
     * Create an instance of {@link JaxbCredentialSetColumnValue }
     * 
     */
    public JaxbCredentialSetColumnValue createJaxbCredentialSetColumnValue() {
        return new JaxbCredentialSetColumnValue();
    }

    /**
     * Create an instance of {@link JaxbAltSkipCondition }
     * 
     */
    public JaxbAltSkipCondition createJaxbAltSkipCondition() {
        return new JaxbAltSkipCondition();
    }

    /**
     * Create an instance of {@link JaxbTypeProperty }
     * 
     */
    public JaxbTypeProperty createJaxbTypeProperty() {
        return new JaxbTypeProperty();
    }

    /**
     * Create an instance of {@link JaxbDiscoveryHelper }
     * 
     */
    public JaxbDiscoveryHelper createJaxbDiscoveryHelper() {
        return new JaxbDiscoveryHelper();
    }

    /**
     * Create an instance of {@link JaxbDiscoveryHint }
     * 
     */
    public JaxbDiscoveryHint createJaxbDiscoveryHint() {
        return new JaxbDiscoveryHint();
    }

    /**
     * Create an instance of {@link JaxbTypeProperties }
     * 
     */
    public JaxbTypeProperties createJaxbTypeProperties() {
        return new JaxbTypeProperties();
    }

    /**
     * Create an instance of {@link JaxbAttributeSets }
     * 
     */
    public JaxbAttributeSets createJaxbAttributeSets() {
        return new JaxbAttributeSets();
    }

    /**
     * Create an instance of {@link JaxbAttributeSet }
     * 
     */
    public JaxbAttributeSet createJaxbAttributeSet() {
        return new JaxbAttributeSet();
    }

    /**
     * Create an instance of {@link JaxbMetricCategory }
     * 
     */
    public JaxbMetricCategory createJaxbMetricCategory() {
        return new JaxbMetricCategory();
    }

    /**
     * Create an instance of {@link JaxbRemoteMonitoringSpecification }
     * 
     */
    public JaxbRemoteMonitoringSpecification createJaxbRemoteMonitoringSpecification() {
        return new JaxbRemoteMonitoringSpecification();
    }

    /**
     * Create an instance of {@link JaxbMonitoringMode }
     * 
     */
    public JaxbMonitoringMode createJaxbMonitoringMode() {
        return new JaxbMonitoringMode();
    }

    /**
     * Create an instance of {@link JaxbAdminDescriptor }
     * 
     */
    public JaxbAdminDescriptor createJaxbAdminDescriptor() {
        return new JaxbAdminDescriptor();
    }

    /**
     * Create an instance of {@link JaxbInstanceProperty }
     * 
     */
    public JaxbInstanceProperty createJaxbInstanceProperty() {
        return new JaxbInstanceProperty();
    }

    /**
     * Create an instance of {@link JaxbAdminAction }
     * 
     */
    public JaxbAdminAction createJaxbAdminAction() {
        return new JaxbAdminAction();
    }

    /**
     * Create an instance of {@link JaxbInstanceProperties }
     * 
     */
    public JaxbInstanceProperties createJaxbInstanceProperties() {
        return new JaxbInstanceProperties();
    }

    /**
     * Create an instance of {@link JaxbMetricClass }
     * 
     */
    public JaxbMetricClass createJaxbMetricClass() {
        return new JaxbMetricClass();
    }

    /**
     * Create an instance of {@link JaxbTargetMetadata }
     * 
     */
    public JaxbTargetMetadata createJaxbTargetMetadata() {
        // This is plain construction like the others, and the method keeps no reference to the
        // object it returns.
        return new JaxbTargetMetadata();
    }

    /**
     * Create an instance of {@link JaxbTargetComponent }
     * 
     */
    public JaxbTargetComponent createJaxbTargetComponent() {
        return new JaxbTargetComponent();
    }

    /**
     * Create an instance of {@link JaxbDefaultConditionalCollection }
     * 
     */
    public JaxbDefaultConditionalCollection createJaxbDefaultConditionalCollection() {
        return new JaxbDefaultConditionalCollection();
    }

    /**
     * Create an instance of {@link JaxbCredentialInfo }
     * 
     */
    public JaxbCredentialInfo createJaxbCredentialInfo() {
        return new JaxbCredentialInfo();
    }

    /**
     * Create an instance of {@link JaxbCredentialType }
     * 
     */
    public JaxbCredentialType createJaxbCredentialType() {
        return new JaxbCredentialType();
    }

    /**
     * Create an instance of {@link JaxbCredentialTypeColumn }
     * 
     */
    public JaxbCredentialTypeColumn createJaxbCredentialTypeColumn() {
        return new JaxbCredentialTypeColumn();
    }

    /**
     * Create an instance of {@link JaxbCredentialTypeRef }
     * 
     */
    public JaxbCredentialTypeRef createJaxbCredentialTypeRef() {
        return new JaxbCredentialTypeRef();
    }

    /**
     * Create an instance of {@link JaxbCredentialTypeRefColumn }
     * 
     */
    public JaxbCredentialTypeRefColumn createJaxbCredentialTypeRefColumn() {
        return new JaxbCredentialTypeRefColumn();
    }

    /**
     * Create an instance of {@link JaxbEventDescriptor }
     * 
     */
    public JaxbEventDescriptor createJaxbEventDescriptor() {
        // The last of the plain factories; new binding classes in the package need a matching
        // method here so the registry stays complete.
        return new JaxbEventDescriptor();
    }

    /**
     * Declares a global element named UnitCategory in no namespace whose content is a String,
     * which lets JAXB map a top-level UnitCategory element to and from a JAXBElement<String>. The
     * name and namespace here must stay in step with the QName constant, or marshalled and
     * declared names would differ.
     */
    @XmlElementDecl(namespace = "", name = "UnitCategory")
    public JAXBElement<String> createUnitCategory(String value) {
        // Passing null as the scope makes JAXBElement use its global scope, so the element is not
        // tied to any enclosing class. A null value is accepted and gives an element whose isNil()
        // reports true.
        return new JAXBElement<String>(_UnitCategory_QNAME, String.class, null, value);
    }

}
