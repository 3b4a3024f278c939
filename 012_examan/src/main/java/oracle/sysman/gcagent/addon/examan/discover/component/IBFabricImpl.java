/*
 * Models one InfiniBand fabric link as two endpoints, a from side and a to side, whose fields are
 * inherited from the JAXB-mapped IBFabric superclass. Instances are filled field by field through
 * the constructor or read back with fromXML, and toXML writes them out again. The other methods
 * only read those fields. The string methods build log and report lines, and the getExaman...Map
 * methods turn one side of the link, plus its rack position and height, into an ordered property
 * map. The cell, ZFS, compute and ILOM maps describe the to side, and the switch map describes the
 * from side.
 */
package oracle.sysman.gcagent.addon.examan.discover.component;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.sysman.gcagent.addon.examan.model.java.IBFabric;

/**
 * One link of the InfiniBand fabric: the "from" side (usually a switch port)
 * and the "to" side (the HCA or switch it is connected to).
 *
 * fromName			switch name
 * fromDomain		switch domain
 * fromIpAddress	switch ip
 * fromConnect		switch connector
 * fromPort			switch port
 * fromGuid			switch GUID
 * fromType			switch type
 *
 * toName			hca/switch name
 * toDomain			hca domain
 * toIpAddress		hca ip
 * toPrivateIp		hca private (IB) ip
 * toConnect		hca connector
 * toPort			hca port
 * toGuid			hca GUID
 * toType			hca type
 */
public final class IBFabricImpl extends IBFabric {
	/**
	 * Shared by all instances and used only by the two XML methods, which log their failures at
	 * SEVERE.
	 */
	protected static Logger logger = Logger.getLogger(IBFabricImpl.class.getName());
	
	/**
	 * constructor
	 */
	public IBFabricImpl() {
		super();
	}
	/**
	 * Each argument goes to the inherited field of the same name, and toPrivateIp is the only one
	 * with no from-side partner. The rack fields, fromHexPort and toRack are not set here.
	 */
	public IBFabricImpl(
			String fromName,
			String fromDomain,
			String fromIpAddress,
			String fromConnect,
			String fromPort,
			String fromGuid,
			String fromType,
			String toName,
			String toDomain,
			String toIpAddress,
			String toPrivateIp,
			String toConnect,
			String toPort,
			String toGuid,
			String toType) {
		super();
		
		this.fromName = fromName;
		this.fromDomain = fromDomain;
		this.fromIpAddress = fromIpAddress;
		this.fromConnect = fromConnect;
		this.fromPort = fromPort;
		this.fromGuid = fromGuid;
		this.fromType = fromType;
		
		this.toName = toName;
		this.toDomain = toDomain;
		this.toIpAddress = toIpAddress;
		this.toPrivateIp = toPrivateIp;
		this.toConnect = toConnect;
		this.toPort = toPort;
		this.toGuid = toGuid;
		this.toType = toType;
		
	}
	
	/**
	 * Convert to XML
	 * @return the formatted XML, or null on error
	 */
	public String toXML() {
		String xml = null;		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// A new context is built on every call, and it knows only IBFabric, so the marshalling
			// goes through the superclass mapping.
			JAXBContext jaxbContext = JAXBContext.newInstance(IBFabric.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(this, baos);
			// ByteArrayOutputStream.toString() decodes the bytes with the platform default
			// charset.
			xml = baos.toString();
		} catch (JAXBException ex) {
			// Any JAXB failure is logged and null is returned, so callers must check the result
			// before using it.
			logger.log(Level.SEVERE, "Unexpected error in toXML()", ex);
		}
		return xml;
	}
	
	/**
	 * Convert from XML
	 * @param xml
	 * @return the parsed object, or null on error
	 */
	public static IBFabric fromXML(String xml) {
		// The result is typed as IBFabric, not IBFabricImpl, and stays null if parsing fails.
		IBFabric ib = null;
		try { 
			JAXBContext jaxbContext = JAXBContext.newInstance(IBFabric.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// DTDs and external entities are not processed
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			// The unmarshaller reads through this stream reader so that the factory settings above
			// take effect. A null xml throws a NullPointerException from StringReader, which the
			// catch does not cover.
			XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(xml));
			ib = (IBFabric) jaxbUnmarshaller.unmarshal(xsr);
		} catch (JAXBException | XMLStreamException ex) {
			logger.log(Level.SEVERE, "Unexpected error in fromXML()", ex);
		}
		return ib;
	}
	
	/**
	 * Return String version
	 */
	@Override
	public String toString() {
		// Lists the fifteen link fields in constructor order, and leaves out the rack and hex-port
		// fields.
		StringBuilder sb = new StringBuilder("IBFabric: [");
		sb.append(" fromName=" + fromName +
				", fromDomain=" + fromDomain +
				", fromIpAddress=" + fromIpAddress +
				", fromConnect=" + fromConnect +
				", fromPort=" + fromPort +
				", fromGuid=" + fromGuid +
				", fromType=" + fromType +
				
				", toName=" + toName +
				", toDomain=" + toDomain +
				", toIpAddress=" + toIpAddress +
				", toPrivateIp=" + toPrivateIp +
				", toConnect=" + toConnect +
				", toPort=" + toPort +
				", toGuid=" + toGuid +
				", toType=" + toType +
				"]");
		return sb.toString();
	}
	
	/**
	 * Describes the link together with the rack of the "to" side.
	 * 
	 * @return a String of the rack related information
	 */
	public String toRack() {
		StringBuilder sb = new StringBuilder("IBFabric: [");
		// Only the to-side fields are printed, behind the from switch name, the toRack value and
		// the position from getPositionInRack().
		sb.append(" fromSwitch=" + fromName + ", toRack[" + toRack + "], rackPos[" + this.getPositionInRack() + "] " +
				"toName=" + toName +
				", toDomain=" + toDomain +
				", toIpAddress=" + toIpAddress +
				", toPrivateIp=" + toPrivateIp +
				", toConnect=" + toConnect +
				", toPort=" + toPort +
				", toGuid=" + toGuid +
				", toType=" + toType +
				"]");
		return sb.toString();
	}
	
	/**
	 * ExaMan properties for a storage cell
	 * @return
	 */
	public Map<String, String> getExamanCellMap() {
		// LinkedHashMap keeps insertion order, so anyone iterating sees ADMIN_NAME first and
		// RACK_HEIGHT last.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("ADMIN_NAME", toName);
		map.put("ADMIN_IP_ADDRESS", toIpAddress);
		map.put("DOMAIN", toDomain);
		// The IB name reuses toName, and only the address differs: the admin entry uses
		// toIpAddress, the IB entry uses toPrivateIp.
		map.put("IBNET_NAME", toName);
		map.put("IBNET_IP_ADDRESS", toPrivateIp);
		
		map.put("INCLUDE_IN_SYSTEM", "TRUE");
		
		// Concatenating with "" turns the rack value into text, so a position of 7 is stored as
		// "7".
		map.put("RACK_BEGIN_POSITION", this.getPositionInRack()+"");
		map.put("RACK_HEIGHT", this.getHeightInRack()+"");
		
		return map;
	}
	
	/**
	 * ExaMan properties for ZFS
	 * @return
	 */
	public Map<String, String> getExamanZfsMap() {
		// Same keys and same sources as getExamanCellMap.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("ADMIN_NAME", toName);
		map.put("ADMIN_IP_ADDRESS", toIpAddress);
		map.put("DOMAIN", toDomain);
		map.put("IBNET_NAME", toName);
		map.put("IBNET_IP_ADDRESS", toPrivateIp);
		
		map.put("INCLUDE_IN_SYSTEM", "TRUE");
		
		map.put("RACK_BEGIN_POSITION", this.getPositionInRack()+"");
		map.put("RACK_HEIGHT", this.getHeightInRack()+"");
		
		return map;
	}
	

	
	
	
	/**
	 * ExaMan properties for Infiniband switch
	 * @return
	 */
	public Map<String, String> getExamanIbMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Unlike the other maps, this one reads the from side of the link. NUM_PORTS is a fixed
		// string and does not depend on the link.
		map.put("ADMIN_NAME", fromName);
		map.put("ADMIN_IP_ADDRESS", fromIpAddress);
		map.put("DOMAIN", fromDomain);
		map.put("IB_GUID", this.getFromGuid());
		map.put("NUM_PORTS", "32");
		
		map.put("INCLUDE_IN_SYSTEM", "TRUE");
		
		map.put("RACK_BEGIN_POSITION", this.getPositionInRack()+"");
		map.put("RACK_HEIGHT", this.getHeightInRack()+"");
		
		return map;
	}
	
	/**
	 * ExaMan properties for Compute/Storage server (non-ILOM)
	 * @return
	 */
	public Map<String, String> getExamanComputeMap() {
		// Same keys and sources as the cell and ZFS maps.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("ADMIN_NAME", toName);
		map.put("ADMIN_IP_ADDRESS", toIpAddress);
		map.put("DOMAIN", toDomain);
		map.put("IBNET_NAME", toName);
		map.put("IBNET_IP_ADDRESS", toPrivateIp);
		
		map.put("INCLUDE_IN_SYSTEM", "TRUE");
		
		map.put("RACK_BEGIN_POSITION", this.getPositionInRack()+"");
		map.put("RACK_HEIGHT", this.getHeightInRack()+"");
		
		return map;
	}
	
	/**
	 * ExaMan properties for ILO/ILOM
	 * @return
	 */
	public Map<String, String> getExamanIlomMap(String ilomType) {
		// There is no admin name or address here. The ILOM is tied to toName through PARENT_HOST,
		// and ilomType is stored as passed.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("ILOM_TYPE", ilomType);
		map.put("PARENT_HOST", toName);
		map.put("DOMAIN", toDomain);
		
		map.put("INCLUDE_IN_SYSTEM", "TRUE");
		
		map.put("RACK_BEGIN_POSITION", this.getPositionInRack()+"");
		map.put("RACK_HEIGHT", this.getHeightInRack()+"");
		
		return map;
	}
	
	/**
	 * ExaMan properties for SuperCluster ILOM
	 * @return
	 */
	public Map<String, String> getExamanSuperclusterIlomMap(String ilomType, ServerComponentImpl serverObj) {
		// Every value comes from serverObj, including the rack position and height; none of this
		// link's fields are used.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("ILOM_TYPE", ilomType);
		// Concatenating with "" stores a null hostname or address as the text "null", while
		// PARENT_HOST and DOMAIN keep null as is.
		map.put("ILOM_NAME", serverObj.getHostname()+"");
		map.put("ADMIN_IP_ADDRESS", serverObj.getIpAddress()+"");
		map.put("PARENT_HOST", serverObj.getParentHostname());
		map.put("DOMAIN", serverObj.getDomain());
		
		map.put("INCLUDE_IN_SYSTEM", "TRUE");
		
		map.put("RACK_BEGIN_POSITION", serverObj.getPositionInRack()+"");
		map.put("RACK_HEIGHT", serverObj.getHeightInRack()+"");
		
		return map;
	}
	
	/**
	 * Describes the link together with the rack of the "from" side.
	 * 
	 * @return a String of the rack related information
	 */
	public String fromRack() {
		StringBuilder sb = new StringBuilder("IBFabric: [");
		// The mirror of toRack: it prints the fromRack value and the from-side fields behind the
		// same rackPos value.
		sb.append(" fromSwitch=" + fromName + ", fromRack[" + fromRack + "], rackPos[" + this.getPositionInRack() + "] " +
				"fromName=" + fromName +
				", fromDomain=" + fromDomain +
				", fromIpAddress=" + fromIpAddress +
				", fromConnect=" + fromConnect +
				", fromPort=" + fromPort +
				", fromGuid=" + fromGuid +
				", fromType=" + fromType +
				"]");
		return sb.toString();
	}
	
	/**
	 * One line report of the link: type, port, name and ip of both sides
	 * @return String of the link
	 */
	public String toReport() {
	    StringBuilder sb = new StringBuilder("");

	    // With fromType "sw", fromPort "3", fromHexPort "x", toType "hca" and toPort "1", this
	    // gives "sw[3|x] <fromName> ip=<fromIp> => hca[1] <toName> ip=<toIp>".
	    sb.append(
	    		this.fromType + "[" + this.fromPort + "|" + this.fromHexPort + "] " + 
	    		this.fromName + " ip=" + 
	    		this.fromIpAddress + " => " +
	    		this.toType + "[" + this.toPort + "] " + 
	    		this.toName + " ip=" + 
	    		this.toIpAddress
	    		);

	    return sb.toString();
	}	
}
