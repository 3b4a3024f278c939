/*
 * Assembles the rack description that discovery reports. generateExamanSystem copies the host,
 * serial and errors into a discovered rack and wraps it in a new ExamanSystem. The
 * create*Properties methods each append ordered NAME/VALUE entries for one kind of component to a
 * PropertiesType, so the order of calls decides the order of the entries. generateExamanSystemXML
 * marshals the finished system with JAXB and falls back to a hand-built error document.
 * convertCompType turns a comma list of component names into MessageCompValues, and the count
 * methods report list sizes or -1; the only shared state is the static logger.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.sysman.gcagent.addon.examan.discover.DiscoverAbstract;
import oracle.sysman.gcagent.addon.examan.discover.ExamanDiscoverUtil;
import oracle.sysman.gcagent.addon.examan.discover.component.IBSwitchComponentImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.ServerComponentImpl;
import oracle.sysman.gcagent.addon.examan.discover.util.IBPrivateNameUtil;
import oracle.sysman.gcagent.addon.examan.model.ComponentsType;
import oracle.sysman.gcagent.addon.examan.model.ExamanSystem;
import oracle.sysman.gcagent.addon.examan.model.MessageCompValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.model.PropertiesType;
import oracle.sysman.gcagent.addon.examan.model.PropertyType;
import oracle.sysman.gcagent.addon.examan.model.RackType;

/**
 * This class contains utility methods used commonly by classes.
 * 
 */
public class ExamanSystemUtil
{
    /**
     * Instantiate a reference to the Logger.
     */
    protected static Logger logger = Logger.getLogger(ExamanSystemUtil.class.getName());


    /**
     * Method contains logic common to discover implementations for creating the Examan system
     * 
     * @param r The RackType object containing the definition of this Rack
     * @param es The DiscoverAbstract object containing the underlying discover implementation
     * @param cn_host Name of the host where the discover is run from
     * @param errors The list of error messages encountered during discover
     * 
     * @return The new ExamanSystem object
     */
    public static ExamanSystem generateExamanSystem(RackType r, DiscoverAbstract es, String cn_host,
                    List<MessageType> errors)
    {
        // create a new ExamanSystem object
        ExamanSystem eSys = new ExamanSystem();
        // rackId is assigned and used only inside the null check below.
        String rackId;

        // set discover from data
        r.setDiscoveredFrom(cn_host);
        // SystemIdentifier receives the full raw serial, label included, while RackSerial below
        // gets only its last token; when the serial is null, SystemIdentifier is set to null and
        // RackSerial is left as it was.
        r.setSystemIdentifier(es.getRackSerial());

        // Determine rack id, strip out label and/or parts if present
        if (es.getRackSerial() != null)
        {
            // The serial is split on single whitespace characters, e.g. "LABEL 1234" gives
            // ["LABEL","1234"] and "1234" is kept; trailing empty tokens are dropped by split, so
            // "LABEL 1234 " also yields "1234".
            String[] parts = es.getRackSerial().split("\\s");
            rackId = parts[parts.length - 1]; // take last token

            r.setRackSerial(rackId);
        }

        // Add error messages
        List<MessageType> list = r.getMessage();
        // Discovery errors are appended after any messages the rack already holds, keeping the
        // order of the errors list.
        list.addAll(errors);

        // add rack to examan system
        eSys.getRacks().add(r);

        // return the Examan object
        return eSys;
    }


    /**
     * Method to create the property information for the compute node
     * 
     * @param props The PropertiesType object containing the server properties
     * @param ibpnu The utility to resolve IB private hostnames
     * @param comp The compute nodes component
     * @param ibcomp The IB network component if present
     * @param ilomcomp The ILOM component if present.
     */
    public static void createComputeNodeProperties(PropertiesType props, IBPrivateNameUtil ibpnu,
                    ServerComponentImpl comp, ServerComponentImpl ibcomp, ServerComponentImpl ilomcomp)
    {
        // Add the cell node properties
        ExamanSystemUtil.createCellNodeProperties(props, ibpnu, comp, ibcomp, ilomcomp);

        // add compute node unique properties
        PropertyType prop = new PropertyType();
        // The compute-only CLIENT_NAME and CLIENT_IP_ADDRESS entries are appended after every
        // entry the cell-node method adds, so they always close a compute node's list.
        props.getProperty().add(prop);
        prop.setNAME("CLIENT_NAME");
        prop.setVALUE(comp.getClientHostname());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("CLIENT_IP_ADDRESS");
        prop.setVALUE(comp.getClientIpAddress());
    }


    /**
     * Method to create the property information for cell nodes, in a fixed order.
     * 
     * @param props The PropertiesType object containing the server properties
     * @param ibpnu The utility to resolve IB private hostnames
     * @param sc The cell nodes admin network component
     * @param ibsc The cell nodes IB network component
     * @param ilomsc The cell nodes ILOM component
     */
    public static void createCellNodeProperties(PropertiesType props, IBPrivateNameUtil ibpnu,
                    ServerComponentImpl sc, ServerComponentImpl ibsc, ServerComponentImpl ilomsc)
    {
        // Each entry is added to the list before its name and value are set; the list holds the
        // same object, so the later setters still reach the stored entry. Resulting order is
        // ADMIN_NAME, ADMIN_IP_ADDRESS, DOMAIN, the optional IBNET pair, the optional ILOM pair,
        // then INCLUDE_IN_SYSTEM, RACK_BEGIN_POSITION and RACK_HEIGHT.
        PropertyType prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("ADMIN_NAME"); //$NON-NLS-N$
        prop.setVALUE(sc.getHostname());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("ADMIN_IP_ADDRESS"); //$NON-NLS-N$
        prop.setVALUE(sc.getIpAddress());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("DOMAIN"); //$NON-NLS-N$
        prop.setVALUE(sc.getDomain());

        // add ib network properties
        if (ibsc != null)
        {
            prop = new PropertyType();
            props.getProperty().add(prop);
            // The IB name is looked up through ibpnu from the IB component's getIpAddress value,
            // while IBNET_IP_ADDRESS below takes getPrivateIpAddress; ibpnu is dereferenced here,
            // so it must be non-null whenever ibsc is given.
            String privateHostname = ibpnu.getIBPrivateHostname(ibsc.getIpAddress());
            prop.setNAME("IBNET_NAME"); //$NON-NLS-N$
            prop.setVALUE(privateHostname);

            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("IBNET_IP_ADDRESS"); //$NON-NLS-N$
            prop.setVALUE(ibsc.getPrivateIpAddress());
        }

        // add ilom related properties
        if (ilomsc != null)
        {
            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("ILOM_NAME"); //$NON-NLS-N$
            // The ILOM name is stored in its short form through
            // ExamanDiscoverUtil.getShortHostname, unlike createIlomProperties, which stores the
            // hostname as returned.
            prop.setVALUE(ExamanDiscoverUtil.getShortHostname(ilomsc.getHostname()));

            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("ILOM_IP_ADDRESS"); //$NON-NLS-N$
            prop.setVALUE(ilomsc.getIpAddress());
        }

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("INCLUDE_IN_SYSTEM"); //$NON-NLS-N$
        // The inclusion flag is written as the upper-case text TRUE or FALSE, the same form every
        // method here uses.
        prop.setVALUE(sc.isIncluded() ? "TRUE" : "FALSE"); //$NON-NLS-N$

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("RACK_BEGIN_POSITION"); //$NON-NLS-N$
        // Appending "" turns the position and height into text; createIlomProperties treats these
        // getters as nullable, and a null value here would be written as the text null.
        prop.setVALUE(sc.getPositionInRack() + "");

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("RACK_HEIGHT"); //$NON-NLS-N$
        prop.setVALUE(sc.getHeightInRack() + "");
    }


    /**
     * Method to create the property information for IB switches, in a fixed order.
     * 
     * @param props The PropertiesType object containing the server properties
     * @param ibsw The IB switch to create property information
     */
    public static void createIBSwitchProperties(PropertiesType props, IBSwitchComponentImpl ibsw)
    {
        // IB switches get the three admin entries and the GUID without any check; there is no
        // IB-network or ILOM section for them.
        PropertyType prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("ADMIN_NAME"); //$NON-NLS-N$
        prop.setVALUE(ibsw.getHostname());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("ADMIN_IP_ADDRESS"); //$NON-NLS-N$
        prop.setVALUE(ibsw.getIpAddress());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("DOMAIN"); //$NON-NLS-N$
        prop.setVALUE(ibsw.getDomain());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("IB_GUID"); //$NON-NLS-N$
        prop.setVALUE(ibsw.getGuid());

        if (StringUtils.notEmpty(ibsw.getNumPorts() + ""))
        {
            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("NUM_PORTS"); //$NON-NLS-N$
            prop.setVALUE(ibsw.getNumPorts() + "");
        }

        // VENDOR_ID, DEVICE_ID and DESCRIPTION are each left out when StringUtils.notEmpty rejects
        // the value, so readers of the list cannot rely on their presence or on a fixed position
        // for the entries after them.
        if (StringUtils.notEmpty(ibsw.getVendorId()))
        {
            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("VENDOR_ID"); //$NON-NLS-N$
            prop.setVALUE(ibsw.getVendorId());
        }

        if (StringUtils.notEmpty(ibsw.getDeviceId()))
        {
            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("DEVICE_ID"); //$NON-NLS-N$
            prop.setVALUE(ibsw.getDeviceId());
        }

        if (StringUtils.notEmpty(ibsw.getDescription()))
        {
            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("DESCRIPTION"); //$NON-NLS-N$
            prop.setVALUE(ibsw.getDescription());
        }

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("INCLUDE_IN_SYSTEM"); //$NON-NLS-N$
        // INCLUDE_IN_SYSTEM is always TRUE for an IB switch; unlike the other component kinds, no
        // inclusion flag is read.
        prop.setVALUE("TRUE"); //$NON-NLS-N$

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("RACK_BEGIN_POSITION"); //$NON-NLS-N$
        prop.setVALUE(ibsw.getPositionInRack() + "");

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("RACK_HEIGHT"); //$NON-NLS-N$
        prop.setVALUE(ibsw.getHeightInRack() + "");
    }


    /**
     * Method to create the property information for ip switches (e.g. cisco switches).
     * 
     * @param props The PropertiesType object containing the server properties
     * @param sc The ip switch to create property information
     */
    public static void createIpSwitchProperties(PropertiesType props, ServerComponentImpl sc)
    {
        // just use the kvm properties
        ExamanSystemUtil.createKvmProperties(props, sc);
    }


    /**
     * Method to create the property information for KVM, in a fixed order.
     * 
     * @param props The PropertiesType object containing the server properties
     * @param sc The KVM to create property information
     */
    public static void createKvmProperties(PropertiesType props, ServerComponentImpl sc)
    {
        // KVM entries are the six shared admin, domain, inclusion and rack-position entries with
        // nothing optional; IP switches receive exactly this list through
        // createIpSwitchProperties.
        PropertyType prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("ADMIN_NAME"); //$NON-NLS-N$
        prop.setVALUE(sc.getHostname());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("ADMIN_IP_ADDRESS"); //$NON-NLS-N$
        prop.setVALUE(sc.getIpAddress());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("DOMAIN"); //$NON-NLS-N$
        prop.setVALUE(sc.getDomain());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("INCLUDE_IN_SYSTEM"); //$NON-NLS-N$
        prop.setVALUE(sc.isIncluded() ? "TRUE" : "FALSE");

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("RACK_BEGIN_POSITION"); //$NON-NLS-N$
        prop.setVALUE(sc.getPositionInRack() + "");

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("RACK_HEIGHT"); //$NON-NLS-N$
        prop.setVALUE(sc.getHeightInRack() + "");
    }


    /**
     * Method to create the property information for power distribution units (pdu), in a fixed
     * order.
     * 
     * @param props The PropertiesType object containing the server properties
     * @param sc The PDU to create property information
     * @param pduCount The number of pdu component in system
     */
    public static void createPduProperties(PropertiesType props, ServerComponentImpl sc, int pduCount)
    {
        // PDU entries follow a different order from the other kinds: ADMIN_NAME, then the side and
        // position pair, RACK_HEIGHT, and only then the admin IP, domain and inclusion entries.
        PropertyType prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("ADMIN_NAME"); //$NON-NLS-N$
        prop.setVALUE(sc.getHostname());

        // PDUs can be either A or B; the hostname decides, otherwise the pdu count does.
        if (sc.getHostname().matches(".*pdua.*|.*pdu0a.*|.*pdu1.*|.*pdu01"))
        {
            // String.matches must cover the whole hostname, so the first three alternatives allow
            // text after the marker while pdu01 must end the name; e.g. "rack1pdua" or "x-pdu0a-m"
            // select side right at position 0, and a null hostname would throw here.
            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("RACK_FRONT_SIDE"); //$NON-NLS-N$
            prop.setVALUE("right");

            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("RACK_BEGIN_POSITION"); //$NON-NLS-N$
            prop.setVALUE("0");
        }
        else if (sc.getHostname().matches(".*pdub.*|.*pdu0b.*|.*pdu2.*|.*pdu02"))
        {
            // This test runs only after the A patterns fail, so a name matching both, such as one
            // containing both pdua and pdub, is treated as A.
            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("RACK_FRONT_SIDE"); //$NON-NLS-N$
            prop.setVALUE("left");

            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("RACK_BEGIN_POSITION"); //$NON-NLS-N$
            prop.setVALUE("1");
        }
        else if (pduCount == 1)
        {
            // When the hostname names no side, pduCount decides: a count of 1 gives the same
            // right/0 values as the A pattern.
            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("RACK_FRONT_SIDE"); //$NON-NLS-N$
            prop.setVALUE("right");

            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("RACK_BEGIN_POSITION"); //$NON-NLS-N$
            prop.setVALUE("0");
        }
        else if (pduCount == 2)
        {
            // A count of 2 gives the B values; any other count, such as 0 or 3, adds neither
            // RACK_FRONT_SIDE nor RACK_BEGIN_POSITION for this PDU.
            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("RACK_FRONT_SIDE"); //$NON-NLS-N$
            prop.setVALUE("left");

            prop = new PropertyType();
            props.getProperty().add(prop);
            prop.setNAME("RACK_BEGIN_POSITION"); //$NON-NLS-N$
            prop.setVALUE("1");
        }

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("RACK_HEIGHT"); //$NON-NLS-N$
        // PDU height is fixed at 1 and is never read from the component.
        prop.setVALUE("1");

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("ADMIN_IP_ADDRESS"); //$NON-NLS-N$
        prop.setVALUE(sc.getIpAddress());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("DOMAIN"); //$NON-NLS-N$
        prop.setVALUE(sc.getDomain());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("INCLUDE_IN_SYSTEM"); //$NON-NLS-N$
        prop.setVALUE(sc.isIncluded() ? "TRUE" : "FALSE");
    }


    /**
     * Method to create the property information for ilom devices, in a fixed order.
     * 
     * @param props The PropertiesType object containing the server properties
     * @param sc The default component that represents this server
     * @param ilomsc The ilom component associated with the server
     */
    public static void createIlomProperties(PropertiesType props, ServerComponentImpl sc, ServerComponentImpl ilomsc)
    {
        // ILOM_TYPE and INCLUDE_IN_SYSTEM come from the owning server sc, while the name, address
        // and domain come from the ILOM component; both arguments are dereferenced, so neither may
        // be null.
        PropertyType prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("ILOM_TYPE"); //$NON-NLS-N$
        prop.setVALUE(sc.getComponentType());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("ILOM_NAME"); //$NON-NLS-N$
        prop.setVALUE(ilomsc.getHostname());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("ILOM_IP_ADDRESS"); //$NON-NLS-N$
        prop.setVALUE(ilomsc.getIpAddress());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("DOMAIN"); //$NON-NLS-N$
        prop.setVALUE(ilomsc.getDomain());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("INCLUDE_IN_SYSTEM"); //$NON-NLS-N$
        prop.setVALUE(sc.isIncluded() ? "TRUE" : "FALSE");

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("RACK_BEGIN_POSITION"); //$NON-NLS-N$
        // Position and height each fall back to the owning server's value when the ILOM component
        // has none; e.g. a null ILOM position with a server position of 12 writes "12".
        if (ilomsc.getPositionInRack() != null)
        {
            prop.setVALUE(ilomsc.getPositionInRack() + "");
        }
        else
        {
            prop.setVALUE(sc.getPositionInRack() + "");
        }

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("RACK_HEIGHT"); //$NON-NLS-N$
        if (ilomsc.getHeightInRack() != null)
        {
            prop.setVALUE(ilomsc.getHeightInRack() + "");
        }
        else
        {
            prop.setVALUE(sc.getHeightInRack() + "");
        }

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("PARENT_HOST"); //$NON-NLS-N$
        // PARENT_HOST ties this ILOM entry to the owning server by the server's full hostname.
        prop.setVALUE(sc.getHostname());
    }


    /**
     * Method to create the property information for ZFS Storage Appliance (zfs), in a fixed order.
     * 
     * @param props The PropertiesType object containing the server properties
     * @param sc The ZFS Storage Appliance to create property information
     * @param rackDiskShelfBeginPosition The position in which the zfs disk shelf begins at
     */
    public static void createZfsProperties(PropertiesType props, ServerComponentImpl sc, String rackDiskShelfBeginPosition)
    {
        // ZFS entries put the rack position and height before the disk-shelf pair and end with
        // INCLUDE_IN_SYSTEM.
        PropertyType prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("ADMIN_NAME");
        prop.setVALUE(sc.getHostname());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("ADMIN_IP_ADDRESS");
        prop.setVALUE(sc.getIpAddress());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("DOMAIN");
        prop.setVALUE(sc.getDomain());

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("RACK_BEGIN_POSITION");
        prop.setVALUE(sc.getPositionInRack() + "");

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("RACK_HEIGHT");
        prop.setVALUE(sc.getHeightInRack() + "");

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("RACK_DISK_SHELF_BEGIN_POSITION");
        // The shelf start position is passed through as given; appending "" writes a null argument
        // as the text null.
        prop.setVALUE(rackDiskShelfBeginPosition + "");

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("RACK_DISK_SHELF_HEIGHT");
        // Disk-shelf height is always 4, whatever the component reports.
        prop.setVALUE(4 + "");

        prop = new PropertyType();
        props.getProperty().add(prop);
        prop.setNAME("INCLUDE_IN_SYSTEM");
        prop.setVALUE(sc.isIncluded() ? "TRUE" : "FALSE");
    }


    /**
     * Generate a String containing an XML representation of the Examan System.
     * 
     * @param eSys The Examan System object to be converted into an XML format
     * 
     * @return a String containing an XML representation of the Examan System object
     */
    public static String generateExamanSystemXML(ExamanSystem eSys)
    {
        // A null system returns plain text starting with ERROR rather than an XML document, so
        // callers must not assume the result parses.
        if (eSys == null) return "ERROR: Cannot continue with null ExamanSystem object.";

        String examanXML = null;
        try
        {
            // Convert collected information into XML
            ByteArrayOutputStream esXML = new ByteArrayOutputStream();
            // A new JAXBContext is built on every call; JAXB_FORMATTED_OUTPUT makes the marshaller
            // add line breaks and indentation.
            JAXBContext jaxbContext = JAXBContext.newInstance(ExamanSystem.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(eSys, esXML);

            // Get XML document from collected information
            examanXML = new String(esXML.toString());

        }
        catch (JAXBException ex)
        {
            // Only JAXBException is caught here; it is logged at SEVERE and replaced by the error
            // stub, so on this path the caller still receives an XML string, while runtime
            // exceptions propagate.
            logger.log(Level.SEVERE, "Unexpected error in generateExamanSystemXML()", ex);
            // Create XML that represents an error when processing
            examanXML = ExamanSystemUtil.generateExamanSystemXML4Error(ex);
        }

        // Return the completed XML document
        return examanXML;
    }


    /**
     * Generate a string containing an Examan system XML document. This representation is used in
     * the case where something goes wrong with the discovery.
     * 
     * @param ex The exception that caused the error
     * 
     * @return a String containing a stub of an XML representation of an Examan system with a single
     *         error
     */
    public static String generateExamanSystemXML4Error(Exception ex)
    {
        // Create XML that represents an error when processing
        int seqNum = MessageTypeWrapper.getNextSeq();

        // The stub is a fixed skeleton: one Racks element with id -1 holding a single Messages
        // entry at level ERROR. Its sequence number comes from MessageTypeWrapper.getNextSeq; the
        // problem pattern from ErrorMessageHandler is passed through MessageFormat.format with the
        // exception as argument {0}; the stack trace fills RawMessage.
        return "<examanSystem><Racks id=\"-1\"><Messages>\n" + "<Seq>" + seqNum + "</Seq>" + "\n<Code>"
                        + ErrorMessageHandler.getInternalCode() + "</Code>" + "\n<Level>ERROR</Level>" + "\n<Problem>"
                        + StaticFileData.xml(MessageFormat.format(ErrorMessageHandler.getInternalProblem(), ex)) + "</Problem>"
                        + "\n<Solution>" + ErrorMessageHandler.getInternalSolution() + "</Solution>"
                        + "\n<RawMessage>" + StaticFileData.xml(MessageTypeWrapper.getExceptionStackTrace(ex)) + "</RawMessage>"
                        + "\n</Messages></Racks></examanSystem>";
    }


    /**
     * Method attempts to convert the components string to a list of MessageCompValues. Skips
     * unknown component types.
     * 
     * @param es_type The engineered system type (KVM is skipped for exalogic)
     * @param component_types A comma separated list of components to convert (e.g.
     *            compute,ib_switch), or "all"
     * 
     * @return The list of MessageCompValues, empty if none matched
     */
    public static List<MessageCompValues> convertCompType(String es_type, String component_types)
    {
        // A new list is always returned, never null, so callers can iterate without checks.
        List<MessageCompValues> retVal = new ArrayList<MessageCompValues>();

        // handle null - return empty.
        if (component_types == null)
        {
            // A null component string yields the empty list rather than an error.
            return retVal;
        }

        if (component_types.equalsIgnoreCase("all"))
        {
            // "all", in any letter case, expands to all seven names; for exalogic the kvm entry is
            // later dropped, so six values result.
            component_types = "cell,compute,ib_switch,ip_switch,kvm,pdu,ilom";
        }

        // parse each entry to see if it is a valid
        String[] parts = component_types.split(",");
        // Each token is trimmed and compared ignoring case; e.g. " Compute , CISCO_SWITCH
        // ,foo,,pdu" gives [COMPUTE, IP_SWITCH, PDU], unknown or empty tokens are skipped, and
        // repeated names such as "cell,cell" add CELL twice.
        for (int j = 0; j < parts.length; j++)
        {
            String component = parts[j].trim();

            MessageCompValues mcv = null;

            if (component.equalsIgnoreCase("compute"))
            {
                mcv = MessageCompValues.COMPUTE;
            }
            else if (component.equalsIgnoreCase("cell"))
            {
                mcv = MessageCompValues.CELL;
            }
            else if (component.equalsIgnoreCase("ib_switch"))
            {
                mcv = MessageCompValues.IB_SWITCH;
            }
            else if (component.equalsIgnoreCase("ip_switch") || component.equalsIgnoreCase("cisco_switch"))
            {
                // Both ip_switch and cisco_switch map to IP_SWITCH.
                mcv = MessageCompValues.IP_SWITCH;
            }
            else if (component.equalsIgnoreCase("kvm"))
            {
                // The constant is on the left, so a null es_type does not throw and yields KVM.
                if ("exalogic".equalsIgnoreCase(es_type))
                {
                    mcv = null; /* KVM is never the component type in this case */
                }
                else
                {
                    mcv = MessageCompValues.KVM;
                }
            }
            else if (component.equalsIgnoreCase("pdu"))
            {
                mcv = MessageCompValues.PDU;
            }
            else if (component.equalsIgnoreCase("ilom"))
            {
                mcv = MessageCompValues.ILOM;
            }

            // mcv stays null for an unknown name or for kvm on exalogic, and such tokens add
            // nothing.
            if (mcv != null)
            {
                retVal.add(mcv);
            }
        }

        return retVal;
    }


    /**
     * Method returns the number of compute nodes for the specified rack
     * 
     * @param r The rack for which to get the information
     * 
     * @return the number of compute nodes, -1 means error occurred
     */
    public static int getComputeNodeCount(RackType r)
    {
        // -1 marks a null rack or null components, which keeps it apart from a rack with no
        // compute nodes, which gives 0.
        int retVal = -1;
        if (r != null)
        {
            ComponentsType comps = r.getComponents();
            if (comps != null)
            {
                retVal = comps.getComputeNodes().size();
            }
        }

        return retVal;
    }


    /**
     * Method returns the number of cell nodes for the specified rack
     * 
     * @param r The rack for which to get the information
     * 
     * @return the number of cell nodes, -1 means error occurred
     */
    public static int getCellNodeCount(RackType r)
    {
        // Same rule as the compute count: -1 for a null rack or components, otherwise the size of
        // the cell-node list.
        int retVal = -1;
        if (r != null)
        {
            ComponentsType comps = r.getComponents();
            if (comps != null)
            {
                retVal = comps.getCellNodes().size();
            }
        }

        return retVal;
    }


    /**
     * Method returns the number of ib switches for the specified rack
     * 
     * @param r The rack for which to get the information
     * 
     * @return the number of ib switches, -1 means error occurred
     */
    public static int getIbSwitchNodeCount(RackType r)
    {
        // Same rule again for the IB switch list: -1 only when the rack or its components are
        // null.
        int retVal = -1;
        if (r != null)
        {
            ComponentsType comps = r.getComponents();
            if (comps != null)
            {
                retVal = comps.getIbSwitches().size();
            }
        }

        return retVal;
    }

}
