/*
 * Upgrades WebLogic-related target instances by adding properties and association instances that
 * are derived from each target's composite membership. convertTarget picks one of four converters
 * by target type, and each converter changes the passed target in place. The domain converter also
 * looks up its member server targets through the ExtensionServices object. Private helpers scan
 * the mixed JaxbMember and JaxbMemberOf membership list, the property list and the association
 * list, and the single-name lookups return only the first match. No state is kept between calls.
 */
package oracle.sysman.gcagent.util.cli;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.gcagent.jaxb.targetinst.JaxbAssocTargetInstance;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbCompositeMembership;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbMember;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbMemberOf;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbProperty;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTarget;
import oracle.sysman.gcagent.metadata.impl.JaxbUtils;
import oracle.sysman.gcagent.util.cli.emdpropMerge.UpgradeUtils;

/**
 * Holds no fields, so one instance can convert any number of targets, because every change lands
 * in the target that is passed in.
 */
public class WebLogicConvertTargetExtension implements ConvertTargetExtension
{
    /**
     * Package-private, so instances can only be created from within this package.
     */
    WebLogicConvertTargetExtension()
    {
    }
    
    /**
     * Update a target with any required upgrade data
     * @param target   The target (output param) 
     * @param services Custom ExtensionServices object
     * @return true
     */
    @Override
    public boolean
    convertTarget(final JaxbTarget target,
                  ExtensionServices services)
    {
        // A target with a null type is left untouched but still reported as converted.
        String type = target.getTYPE();
        if (type != null)
        {
            // Exact, case-sensitive matches. Any other non-null type falls through to convertApp,
            // which changes the target only when all of its own checks pass.
            if (type.equals("weblogic_domain"))
                convertDomain(target, services);
            else if (type.equals("oracle_ias_farm"))
                convertFarm(target);
            else if (type.equals("j2ee_application_cluster"))
                convertClusterApp(target);
            else
                convertApp(target);
        }
        // Returns true whether or not anything was added.
        return true;
    }

    /**
     * Create the new farm association to WLS domain target.
     * @param target The farm target (outparam)
     */
    private void
    convertFarm(final JaxbTarget target)
    {
        // Uses the first JaxbMember entry of type weblogic_domain. If there is no membership or no
        // such entry, the farm gets no association.
        String dName = getParent(target, "weblogic_domain");
        if (dName != null)
        {
            JaxbAssocTargetInstance assocInst = new JaxbAssocTargetInstance();
            assocInst.setASSOCIATIONNAME("farm");
            assocInst.setASSOCTARGETNAME(dName);
            assocInst.setASSOCTARGETTYPE("weblogic_domain");
            // Appended without checking for an existing farm association, so converting the same
            // target twice adds a second one.
            target.getAssocTargetInstance().add(assocInst);
            UpgradeUtils.printDebug("Adding farm association to " + target.getNAME() + " to domain target" + dName);
        }

    }

    /**
     * Adds monMode=repo to the domain and links the domain to its admin server when one can be
     * identified among its member servers.
     */
    private void
    convertDomain(final JaxbTarget target,
                  ExtensionServices services)
    {
        // <property NAME="monMode"  ><![CDATA[repo]]></property>
        setProperty(target, "monMode", "repo");
        UpgradeUtils.printDebug("Adding monMode to " + target.getNAME());
 
        // find the admin server if it exists
        // <assocTargetInstance assocTargetType="weblogic_j2eeserver" assocTargetName="wls_adminserver" associationName="managedBy"/>
        String admin = null;
        // The candidates are the domain's JaxbMember entries of type weblogic_j2eeserver, in list
        // order, and each is fetched by name through services.
        List<String> servers = getMembers(target, "weblogic_j2eeserver");
        for(String s : servers)
        {
            JaxbTarget server = services.getTarget("weblogic_j2eeserver", s);
            // The first server whose isAdminServer property equals exactly "YES" is chosen. For
            // example, a value of "yes" does not match, and later servers are not examined.
            if (hasProperty(server, "isAdminServer", "YES"))
            {
                admin=s;
                break;
            }
        }
        
        // When no admin server is found, the domain ends up with only the monMode property added.
        if (admin != null)
        {
            JaxbAssocTargetInstance assocInst = new JaxbAssocTargetInstance();
            assocInst.setASSOCIATIONNAME("managedBy");
            assocInst.setASSOCTARGETNAME(admin);
            assocInst.setASSOCTARGETTYPE("weblogic_j2eeserver");
            target.getAssocTargetInstance().add(assocInst);
            UpgradeUtils.printDebug("Adding managedBy association to " + target.getNAME() + " to admin server target" + admin);
        }
    }

    /**
     * Links a cluster application to the cluster it belongs to, taken from the first JaxbMemberOf
     * entry of type weblogic_cluster.
     */
    private void
    convertClusterApp(final JaxbTarget target)
    {
        // add new cluster association
        //  <assocTargetInstance assocTargetType="weblogic_cluster" assocTargetName="test_cl" associationName="managedCluster"/>
        String cluster = getMember(target, "weblogic_cluster");
        // With no matching membership entry, the application is left unchanged.
        if (cluster != null)
        {
            JaxbAssocTargetInstance assocInst = new JaxbAssocTargetInstance();
            assocInst.setASSOCIATIONNAME("managedCluster");
            assocInst.setASSOCTARGETNAME(cluster);
            assocInst.setASSOCTARGETTYPE("weblogic_cluster");
            target.getAssocTargetInstance().add(assocInst);
            UpgradeUtils.printDebug("Adding managedCluster association to " + target.getNAME() + " to cluster target" + cluster);
        }

    }

    /**
     * All three checks must pass: an appName property with any value, a managedServer association
     * to a weblogic_j2eeserver, and a farm association to a weblogic_domain. Otherwise nothing is
     * added.
     */
    private void
    convertApp(final JaxbTarget target)
    {
        // if has appName, and managedServer and farm, then set serverType=weblogic
        if (hasProperty(target, "appName") &&
            hasAssoc(target, "managedServer", "weblogic_j2eeserver") &&
            hasAssoc(target, "farm", "weblogic_domain"))
        {
            //  <property NAME="serverType" >weblogic</property>
            setProperty(target, "serverType", "weblogic");
            UpgradeUtils.printDebug("Adding serverType to " + target.getNAME());
        }
    }
    
    //
    // Util Functions
    //

    private void
    setProperty(JaxbTarget target, String propName, String propValue)
    {
        final JaxbProperty property = new JaxbProperty();
        property.setNAME(propName);
        JaxbUtils.setPropertyValue(property, propValue, false);
        // Always appends, so a target that already has a property with this name ends up holding
        // two of them.
        target.getProperty().add(property);
    }
    
    private boolean
    hasProperty(JaxbTarget target, String propName)
    {
        final List<JaxbProperty> propertyList = target.getProperty();
        for (JaxbProperty property : propertyList) 
        {
            // Matches on the name alone, so an appName whose value is empty still counts as
            // present.
            if (propName.equals(property.getNAME()))
                return true;
        }
        return false;
    }
    
    private boolean
    hasProperty(JaxbTarget target, String propName, String value)
    {
        final List<JaxbProperty> propertyList = target.getProperty();
        for (JaxbProperty property : propertyList) 
        {
            // Both the name and the value read through JaxbUtils must match, and the comparison is
            // case-sensitive.
            if (propName.equals(property.getNAME()) &&
                value.equals(JaxbUtils.getValueFromNonEmptyAttributeOrContent(property)))
            {
                return true;
            }
        }
        return false;
    }

    private boolean
    hasAssoc(JaxbTarget target, String assocName, String assocTargetType)
    {
        List<JaxbAssocTargetInstance> assocList = target.getAssocTargetInstance();
        for (JaxbAssocTargetInstance assoc : assocList) 
        {
            // Only the association name and target type are compared, so an association to any
            // target name satisfies the check.
            if (assocName.equals(assoc.getASSOCIATIONNAME()) &&
                assocTargetType.equals(assoc.getASSOCTARGETTYPE()))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the name of the first JaxbMemberOf entry whose type matches, or null when there is
     * no membership or no match. JaxbMember entries are skipped.
     */
    private String
    getMember(JaxbTarget target, String targetType)
    {
        // WARNING: ignoring all but first, since can not handle more than one
        final JaxbCompositeMembership membership = target.getCompositeMembership();
        if (membership != null) 
        {
            final List<Object> memberList = membership.getMemberOfOrMember(); 
            for (Object member : memberList) 
            {
                if(member instanceof JaxbMemberOf)
                {
                    JaxbMemberOf memberOf = (JaxbMemberOf)member;
                    if(targetType.equals(memberOf.getTYPE()))
                        return memberOf.getNAME();
                }
            }
        }
        return null;
    }
 
    /**
     * Works the same way as getMember but reads JaxbMember entries, ignoring JaxbMemberOf ones. It
     * returns the first matching name or null.
     */
    private String
    getParent(JaxbTarget target, String targetType)
    {
        // WARNING: ignoring all but first, since can not handle more than one
        final JaxbCompositeMembership membership = target.getCompositeMembership();
        if (membership != null) 
        {
            final List<Object> memberList = membership.getMemberOfOrMember(); 
            for (Object member : memberList) 
            {
                if(member instanceof JaxbMember)
                {
                    JaxbMember parentOf = (JaxbMember)member;
                    if(targetType.equals(parentOf.getTYPE()))
                        return parentOf.getNAME();
                }
            }
        }
        return null;
    }
    
    /**
     * Unlike the two single-name lookups, this collects every matching JaxbMember name in list
     * order. It returns an empty list, never null, when there is no membership or no match.
     */
    private List<String>
    getMembers(JaxbTarget target, String targetType)
    {
        final List<String>members = new ArrayList<String>();
        final JaxbCompositeMembership membership = target.getCompositeMembership();
        if (membership != null) 
        {
            final List<Object> memberList = membership.getMemberOfOrMember(); 
            for (Object member : memberList) 
            {
                if(member instanceof JaxbMember)
                {
                    JaxbMember jMember = (JaxbMember)member;
                    if(targetType.equals(jMember.getTYPE()))
                    {
                        String memberName = jMember.getNAME();
                        // Names are added as they appear, so a server listed twice is checked
                        // twice by convertDomain.
                        members.add(memberName);
                    }
                }
            }
        }
        return members;
    }
}
