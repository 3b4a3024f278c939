/*
 * Parses an XML Schema document, read from an http location or a local path, into a
 * WsmResourceMetadata of resource properties, and derives namespace prefixes and an XPath map from
 * it. parseSchema(String, String, String) turns the location into a URL, plus an authenticated
 * input stream for http with a username, and hands off to parseSchema(URL, InputStream). That
 * method builds the schema with XSDBuilder and walks the top-level elements and complex types of
 * every non-standard namespace. Nested content goes through parseSequenceElementsRecurse, which
 * uses callStack_ to avoid expanding a type already being expanded, and through parseAttributes.
 * Metadata and prefixes accumulate on the instance, so getXPathMap and getNamespaceMap are
 * meaningful only after a parse, and repeated parses add to the same state.
 */
package oracle.sysman.gcagent.addon.cli.muws.wsman.parser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import oracle.sysman.emSDK.util.jdk.Base64;
import oracle.sysman.emSDK.util.logging.Logger;
import oracle.sysman.gcagent.addon.cli.muws.wsman.parser.msg.WsmParserLogMsg;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XMLSchemaNode;
import oracle.xml.parser.schema.XSDAttribute;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDComplexType;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.schema.XSDGroup;
import oracle.xml.parser.schema.XSDNode;
import oracle.xml.parser.schema.XSDSimpleType;

public class WsmSchemaParser {
	private static final Logger S_LOG = Logger.getLogger(
			WsmSchemaParser.class, WsmParserLogMsg.class.getSimpleName());

	private static final String XML_SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";

	private static final String CIM_COMMON_NS = "http://schemas.dmtf.org/wbem/wscim/1/common";

	private static final String CIM_QUALIFIER_NS = "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/qualifiers";

	/**
	 * Maps each schema namespace URI to a generated prefix "ns0", "ns1", and so on, in the key-set
	 * order of the schema node table; generateXPath uses it to qualify paths.
	 */
	private HashMap<String, String> namespaceMap = new HashMap<String, String>();

	/**
	 * Type names currently being expanded. Each descent pushes before recursing and pops
	 * afterwards, so a nested type that is already on this stack is not expanded again.
	 */
	Stack<String> callStack_ = new Stack<String>();

	/**
	 * Collects properties across every parse call on this instance and is never reset.
	 */
	WsmResourceMetadata m_metadata = new WsmResourceMetadata();

	public WsmResourceMetadata getMetadata() {
		return m_metadata;
	}

	/**
	 * Only http locations with a non-empty username open a stream here; in every other case
	 * content stays null and the builder fetches the URL itself. Local paths must name an existing
	 * file, otherwise IllegalArgumentException is thrown.
	 */
	public void parseSchema(String documentLocation, String username,
			String password) throws WsmSchemaParserException,
			MalformedURLException, UnknownHostException, IOException {
		URL url = null;
		InputStream content = null;

		if ((documentLocation != null) && (documentLocation.length() != 0)) {
			// Any location starting with "http", including https, is treated as a URL; a malformed
			// one throws MalformedURLException to the caller.
			if (documentLocation.startsWith("http")) {
				if (S_LOG.isFinestEnabled()) {
					S_LOG.finest("Resource metadata HTTP URL: "
							+ documentLocation);
				}
				url = new URL(documentLocation);

				if ((username != null) && (!username.equalsIgnoreCase(""))) {
					// Basic authentication value: the base64 of "username:password" from the
					// platform-default byte encoding. A null password is concatenated as the text
					// "null".
					String encoding = new Base64().encode((username
							+ ":" + password).getBytes());

					URLConnection uc = url.openConnection();
					uc.setRequestProperty("Authorization", "Basic " + encoding);

					// Opening the stream here makes the builder read this authenticated response
					// instead of opening the URL without credentials.
					content = uc.getInputStream();
				}
			} else {
				InetAddress address = InetAddress.getLocalHost();
				try
				{
					// Non-http locations become file URLs whose host is the local host name. The
					// existence check runs after the URL is built, so a missing file raises
					// IllegalArgumentException, which this catch block does not intercept.
					url = new URL("file", address.getHostName(), -1,
							documentLocation);
					File f = new File(documentLocation);
					if (!f.exists()) {
						S_LOG.severe("EM-00203", new Object[0]);
						throw new IllegalArgumentException("No such file");
					}
				}
				catch (MalformedURLException mef)
				{
					File f = new File(documentLocation);
					if (!f.exists()) {
						S_LOG.severe("EM-00203", new Object[0]);
						throw new IllegalArgumentException("No such file");
					}
					// Fallback when the plain path cannot form a URL: the absolute path gets a
					// leading slash if it lacks one. For example, "C:\s\a.xsd" becomes
					// "/C:\s\a.xsd"; with fs fixed to "/", no separator is replaced.
					String path = f.getAbsolutePath();
					String fs = "/";

					if (fs.length() == 1) {
						char sep = fs.charAt(0);

						if (sep != '/') {
							path = path.replace(sep, '/');
						}

						if (path.charAt(0) != '/') {
							path = '/' + path;
						}

						url = new URL("file", address.getHostName(), -1, path);
					}

					if (S_LOG.isFinestEnabled())
						S_LOG.finest("Resource metadata absolute location : "
								+ documentLocation);
				}
			}
		}
		else
		{
			// A null or empty location is rejected before any URL or file work.
			S_LOG.severe("EM-00201", new Object[0]);
			throw new IllegalArgumentException("Null or zero-length File Name");
		}
		if (S_LOG.isFinestEnabled())
			S_LOG.finest("Resource metadata URL : " + url.toString());
		// Every branch that does not throw has assigned url by this point.
		parseSchema(url, content);
	}

	/**
	 * With null content the builder loads the schema from url; otherwise it reads content and uses
	 * url as the base. Builder failures are logged and wrapped. Any other exception during the
	 * walk is also wrapped in WsmSchemaParserException, while one that already has that type is
	 * rethrown unchanged.
	 */
	public void parseSchema(URL url, InputStream content)
	throws WsmSchemaParserException {
		try {
			XMLSchema schemadoc = null;

			try {
				XSDBuilder builder = new XSDBuilder();
				if (content == null) {
					schemadoc = builder.build(url);
				} else {
					schemadoc = builder.build(content, url);
				}
			}
			catch (Exception ex)
			{
				S_LOG.severe("EM-00202", ex);
				ex.printStackTrace();
				throw new WsmSchemaParserException(ex);
			}

			Hashtable nodeTable = schemadoc.getXMLSchemaNodeTable();

			Set<String> schemaNames = nodeTable.keySet();

			int n = 0;
			// Example: three namespaces in the table get ns0, ns1 and ns2. The numbering follows
			// Hashtable iteration order, not the order of declarations in the schema text.
			for (String nsURI : schemaNames) {
				this.namespaceMap.put(nsURI, "ns" + n++);
			}

			if (S_LOG.isFinestEnabled())
				S_LOG.finest("SchemaNodeTable size = " + nodeTable.size());

			for (String key : schemaNames)
			{
				// Standard XML Schema and CIM namespaces are not resource schemas
				if ((key.equals(XML_SCHEMA_NS)) || (key.equals(CIM_COMMON_NS))
						|| (key.equals(CIM_QUALIFIER_NS))) {
					continue;
				}

				if (S_LOG.isFinestEnabled())
					S_LOG.finest("Schema NodeTable key : " + key);
				XMLSchemaNode snode = (XMLSchemaNode) nodeTable.get(key);

				XSDNode[] enodes = snode.getElementSet();
				XSDNode[] cnodes = snode.getComplexTypeSet();

				if (S_LOG.isFinestEnabled()) {
					S_LOG.finest("Number of element nodes for key : "
							+ enodes.length);
				}
				// The type of each top-level element picks its path. Types from the standard
				// namespaces give a plain property, complex types are expanded, and simple types
				// are only flagged and are never added to m_metadata.
				for (int i = 0; i < enodes.length; i++)
				{
					if (enodes[i] instanceof XSDElement)
					{
						WsmResourceProperty wsmanProp = new WsmResourceProperty();
						wsmanProp.setIsElement(true);
						XSDElement elemNode = (XSDElement) enodes[i];
						String elemNodeName = elemNode.getName();
						if (S_LOG.isFinestEnabled()) {
							S_LOG.finest("XSD Element Name : " + elemNodeName);
						}

						if (elemNodeName != null) {
							wsmanProp.setQName(elemNode.getQName());
							wsmanProp.setName(elemNodeName);
						}
						XSDNode node = elemNode.getType();
						String type = node.getName();
						wsmanProp.setType(type);
						String typeNS = node.getTargetNS();
						if (S_LOG.isFinestEnabled()) {
							S_LOG.finest("XSD Element Type : " + type);
							S_LOG.finest("XSD Element Type Namespace : "
									+ typeNS);
						}
						// A property typed from the XML Schema or CIM namespaces is stored
						// directly. If it is not nillable and not METHODTYPE, it is marked as a
						// key.
						if ((typeNS
								.equals("http://www.w3.org/2001/XMLSchema"))
								|| (typeNS
										.equals("http://schemas.dmtf.org/wbem/wscim/1/common"))
										|| (typeNS
												.equals("http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/qualifiers")))
										{
							if (!elemNode.isNillable()
									&& (!wsmanProp.getType()
											.equalsIgnoreCase(
													WsmResourceProperty.METHODTYPE))) {
								if (S_LOG.isFinestEnabled()) {
									S_LOG.finest("Property "
											+ wsmanProp.getName()
											+ "is not nillable "
											+ "and is not a "
											+ "method type. "
											+ "It must hence be a key.");
								}
								wsmanProp.setIsKey(true);
							}
							this.m_metadata.addProperty(wsmanProp.getName(),
									wsmanProp);
										}
						else if ((node instanceof XSDComplexType)) {
							if (S_LOG.isFinestEnabled())
								S_LOG.finest("XSD Element " + elemNodeName
										+ "is a XSDComplexType");
							XSDComplexType xt = (XSDComplexType) node;
							// Anonymous complex types have no name, so the element name stands in
							// as the type and becomes the callStack_ entry.
							if (type == null) {
								type = elemNodeName;
							}
							wsmanProp.setType(type);
							XSDNode[] childElems = xt.getElementSet();
							if (childElems != null)
							{
								if (S_LOG.isFinestEnabled()) {
									S_LOG
									.finest("Complex node has "
											+ childElems.length
											+ " child elements");
								}
								// A complex type with child elements is treated as a method. Its
								// children are collected with isComplexParse false, under this
								// type's name on callStack_, and attached as the property's
								// children.
								wsmanProp
								.setType(WsmResourceProperty.METHODTYPE);
								ArrayList<WsmResourceProperty> childrenMap = new ArrayList<WsmResourceProperty>(
										0);
								this.callStack_.push(type);
								parseSequenceElementsRecurse(childElems,
										childrenMap, false);
								this.callStack_.pop();
								wsmanProp.addChildren(childrenMap);
							}
							else
							{
								// Without child elements, attributes decide the type. An attribute
								// named "index", in any case, makes the property an array of the
								// node's referenced local name; a null or empty attribute array
								// makes it METHODTYPE.
								XSDAttribute[] attribs = elemNode
								.getAttributeDeclarations();
								if (attribs != null)
								{
									if (S_LOG.isFinestEnabled()) {
										S_LOG.finest("Complex node has "
												+ attribs.length
												+ " Attributes");
									}
									for (int j = 0; j < attribs.length; j++) {
										String attribName = attribs[j]
										                            .getName();
										if (S_LOG.isFinestEnabled()) {
											S_LOG.finest("Attribute Name : "
													+ attribName);
										}

										if (attribName
												.equalsIgnoreCase("index")) {
											if (S_LOG.isFinestEnabled()) {
												S_LOG
												.finest("Property "
														+ wsmanProp
														.getName()
														+ "is an array of type"
														+ node
														.getRefLocalname());
											}
											wsmanProp.setArrayFlag(true);
											wsmanProp.setType(node
													.getRefLocalname());
										}
									}
									if (attribs.length == 0) {
										if (S_LOG.isFinestEnabled()) {
											S_LOG.finest("Property "
													+ wsmanProp.getName()
													+ "has no attributes "
													+ "and must hence "
													+ "be an INPUT "
													+ "method type");
										}
										wsmanProp
										.setType(WsmResourceProperty.METHODTYPE);
									}
								}
								else
								{
									if (S_LOG.isFinestEnabled()) {
										S_LOG.finest("Property "
												+ wsmanProp.getName()
												+ "has no attributes "
												+ "and must hence "
												+ "be an INPUT "
												+ "method type");
									}
									wsmanProp
									.setType(WsmResourceProperty.METHODTYPE);
								}

								// Restriction derivation overrides whatever was chosen above with
								// the base's local name, so an index-array type or METHODTYPE can
								// be replaced here.
								String derMeth = xt.getDerivedMethod();
								if (derMeth.equalsIgnoreCase("restriction")) {
									String propType = xt.getRefLocalname();
									if (S_LOG.isFinestEnabled())
										S_LOG.finest("Property "
												+ wsmanProp.getName()
												+ " is currently "
												+ "of type "
												+ wsmanProp.getType()
												+ " but is derived "
												+ "by restriction "
												+ "to be of type "
												+ propType);
									wsmanProp.setType(propType);
								}
							}
							// The key rule runs against the final type. A non-nillable element
							// whose type ends up restriction-derived is marked a key, while one
							// left as METHODTYPE is not.
							if (!elemNode.isNillable()
									&& (!wsmanProp.getType()
											.equalsIgnoreCase(
													WsmResourceProperty.METHODTYPE))) {
								if (S_LOG.isFinestEnabled()) {
									S_LOG.finest("Property "
											+ wsmanProp.getName()
											+ "is not nillable "
											+ "and is not a "
											+ "method type. "
											+ "It must hence be a key.");
								}
								wsmanProp.setIsKey(true);
							}
							this.m_metadata.addProperty(wsmanProp.getName(),
									wsmanProp);
						} else if ((node instanceof XSDSimpleType)) {
							wsmanProp.setSimple(true);
						}
					}
				}
				// Named complex types are processed after the elements of the same namespace.
				if (cnodes == null) {
					continue;
				}
				for (int j = 0; j < cnodes.length; j++)
				{
					XSDComplexType complexTypeNode = (XSDComplexType) cnodes[j];
					String name = complexTypeNode.getName();

					String type = name;

					XSDNode[] childElems = complexTypeNode.getElementSet();
					if (childElems != null) {
						// Each named complex type with child elements overwrites the type name, so
						// the last one in iteration order wins.
						this.m_metadata.setTypeName(name);
						ArrayList<WsmResourceProperty> childrenMap = new ArrayList<WsmResourceProperty>(
								0);
						this.callStack_.push(type);
						// In complex mode the children only update top-level properties that
						// already exist; childrenMap itself is discarded afterwards.
						parseSequenceElementsRecurse(childElems, childrenMap,
								true);
						this.callStack_.pop();
					} else {
						// A complex type whose content is a model group has the group's nodes fed
						// through the same complex-mode walk.
						XSDGroup gr = complexTypeNode.getGroup();
						if (gr != null) {
							Vector nodes = gr.getNodeVector();
							Object[] nodeArray = nodes.toArray();
							ArrayList<WsmResourceProperty> childrenMap = new ArrayList<WsmResourceProperty>(
									0);
							this.callStack_.push(type);
							parseSequenceElementsRecurse(nodeArray,
									childrenMap, true);
							this.callStack_.pop();
						}
					}
				}
			}
		} catch (WsmSchemaParserException sp) {
			throw sp;
		} catch (Exception e) {
			throw new WsmSchemaParserException(e);
		}
	}

	/**
	 * Walks one sequence in one of two modes. Complex mode upgrades existing top-level properties
	 * to arrays, and method mode builds the child tree in thisTypeMap. A null array returns at
	 * once, and entries that are not XSDElement are ignored.
	 */
	protected void parseSequenceElementsRecurse(Object[] sequenceElements,
			ArrayList<WsmResourceProperty> thisTypeMap, boolean isComplexParse)
	throws Exception {
		if (sequenceElements == null) {
			return;
		}

		for (int i = 0; i < sequenceElements.length; i++)
		{
			XSDNode seq = (XSDNode) sequenceElements[i];

			if (seq instanceof XSDElement)
			{
				WsmResourceProperty childProp = new WsmResourceProperty();

				XSDElement elem = (XSDElement) seq;
				String name = elem.getName();
				// Anonymous types have a null name, in which case the child keeps its default
				// type.
				String type = elem.getType().getName();
				int maxOccurs = elem.getMaxOccurs();

				childProp.setName(name);
				if (elem.getType().isBuiltInDataType()) {
					childProp.setSimple(true);
				}
				if (type != null) {
					childProp.setType(type);
				}
				if (isComplexParse)
				{
					// Only repeated elements whose name is already a top-level property are
					// recorded, and they replace that entry. For example, maxOccurs 5 for an
					// existing "Disk" replaces the stored "Disk" with an array version, while
					// maxOccurs 1 changes nothing.
					if (maxOccurs > 1) {
						childProp.setArrayFlag(true);
						if (this.m_metadata.containsProperty(name)) {
							if (!elem.isNillable()
									&& (!childProp
											.getType()
											.equalsIgnoreCase(
													WsmResourceProperty.METHODTYPE))) {
								if (S_LOG.isFinestEnabled()) {
									S_LOG.finest(childProp.getName()
											+ " is not nillable and is "
											+ "hence a key.");
								}
								childProp.setIsKey(true);
							}
							if (S_LOG.isFinestEnabled()) {
								S_LOG.finest("Property " + name
										+ " is an array of type " + type);
							}
							// An anonymous child borrows the type of the property it replaces.
							if (childProp.getType() == null) {
								WsmResourceProperty tmp = this.m_metadata
								.getProperty(name);
								childProp.setType(tmp.getType());
							}
							this.m_metadata.addProperty(name, childProp);
						}
					}
				} else {
					// In method mode, children typed from the standard namespaces are appended as
					// they are. Complex-typed children are expanded recursively, or given their
					// attributes as children when they have no elements.
					XSDNode typeNode = elem.getType();
					if (typeNode != null)
					{
						String targetNS = typeNode.getTargetNS();
						if ((targetNS.equals("http://www.w3.org/2001/XMLSchema"))
								|| (targetNS
										.equals("http://schemas.dmtf.org/wbem/wscim/1/common"))
										|| (targetNS
												.equals("http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/qualifiers")))
						{
							thisTypeMap.add(childProp);
						}
						else {
							if ((typeNode instanceof XSDComplexType)) {
								XSDComplexType xt = (XSDComplexType) typeNode;

								XSDAttribute[] attrs = xt
								.getAttributeDeclarations();
								XSDNode[] childElems = xt.getElementSet();
								if (childElems != null) {
									ArrayList<WsmResourceProperty> childrenMap = new ArrayList<WsmResourceProperty>(
											childElems.length);
									// Guard against recursive type definitions
									if (!this.callStack_.contains(type)) {
										this.callStack_.push(type);
										parseSequenceElementsRecurse(childElems,
												childrenMap, isComplexParse);
										this.callStack_.pop();
										childProp.addChildren(childrenMap);
									}
								} else if ((attrs != null) && (attrs.length > 0)) {
									ArrayList<WsmResourceProperty> childrenMap = new ArrayList<WsmResourceProperty>();
									parseAttributes(attrs, childrenMap);
									childProp.addChildren(childrenMap);
								}
								// A complex child is appended whether or not its expansion was
								// skipped by the recursion guard.
								thisTypeMap.add(childProp);
							}
							// Only children already flagged simple because their type is built in
							// are appended here. A child that is neither complex nor built in is
							// dropped, even though it is flagged simple next.
							if (childProp.isSimple()) {
								thisTypeMap.add(childProp);
							}
							childProp.setSimple(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Appends one childless, non-key property per attribute, in array order, holding the attribute
	 * name and its type's name.
	 */
	protected void parseAttributes(XSDAttribute[] attrs,
			ArrayList<WsmResourceProperty> map) {
		for (XSDAttribute attribute : attrs) {
			String name = attribute.getName();
			XSDNode type = attribute.getType();
			WsmResourceProperty prop = new WsmResourceProperty();

			prop.setName(name);
			prop.setType(type.getName());
			map.add(prop);
		}
	}

	/**
	 * Builds a fresh map on each call from whatever metadata and prefixes have accumulated so far.
	 */
	public HashMap<String, String> getXPathMap() {
		HashMap<String, String> xpathMap = new HashMap<String, String>();
		WsmResourceMetadata metadata = getMetadata();
		metadata.generateXPath(xpathMap, this.namespaceMap);
		return xpathMap;
	}

	/**
	 * Returns the live map, so changes made by the caller affect later XPath generation.
	 */
	public HashMap<String, String> getNamespaceMap() {
		return this.namespaceMap;
	}

	/**
	 * Manual run: parses the last assigned location and prints property names, the schema and the
	 * XPath entries. The schema and XPath output are printed even after a failed parse and show
	 * whatever accumulated.
	 */
	public static void main(String[] argv) {
		String url = "";
		url = "http://localhost:8080/traffic/schemas/physicalDisk.xsd";
		url = "C:\\Dev\\Tomcat\\apache-tomcat-5.5.27\\webapps\\traffic\\schemas\\light.xsd";
		WsmSchemaParser prn = new WsmSchemaParser();
		try {
			prn.parseSchema(url, "wsman", "secret");
			WsmResourceMetadata cimMetadata = prn.getMetadata();
			String[] p = cimMetadata.getPropertyNames();
			System.out.println("=========================================");
			for (String s : p) {
				System.out.println(s);
			}
			System.out.println("=========================================");
		} catch (Exception e) {
			e.printStackTrace();
		}

		WsmResourceMetadata cimMetadata = prn.getMetadata();
		cimMetadata.printSchema();
		HashMap<String, String> xpath = prn.getXPathMap();
		for (String key : xpath.keySet()) {
			System.out.println(key + " " + xpath.get(key));
		}
	}
}
