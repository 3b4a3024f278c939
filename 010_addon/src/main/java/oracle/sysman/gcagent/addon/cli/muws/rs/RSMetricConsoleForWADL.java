/*
 * Runs the interactive console that builds REST metric metadata from a WADL document. readWADL
 * parses the WADL once, using the builder's location, credentials and optional proxy. Then each
 * pass of the getInput loop lets the user pick a resource path and then a method entry, and
 * records the metric, columns, namespace, request data, credentials and schedule through inherited
 * prompts. The selected path and method key are shared state, so selectResourcePath must run
 * before selectResourceMethod, which rebuilds methodMap, and every later step reads its entry from
 * that map.
 */
package oracle.sysman.gcagent.addon.cli.muws.rs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;

import oracle.sysman.emInternalSDK.webservices.rs.api.MediaType;
import oracle.sysman.emInternalSDK.webservices.rs.api.MediaTypeNotSupported;
import oracle.sysman.emInternalSDK.webservices.rs.api.wadl.MethodRequest;
import oracle.sysman.emInternalSDK.webservices.rs.api.wadl.MethodResponse;
import oracle.sysman.emInternalSDK.webservices.rs.api.wadl.ResourceMethod;
import oracle.sysman.emInternalSDK.webservices.rs.api.wadl.WadlDocument;
import oracle.sysman.emInternalSDK.webservices.rs.api.wadl.WadlParser;
import oracle.sysman.emInternalSDK.webservices.rs.api.wadl.WadlParsingException;
import oracle.sysman.emInternalSDK.webservices.rs.api.wadl.WebResource;
import oracle.sysman.emInternalSDK.webservices.rs.wadl.WadlParserFactory;
import oracle.sysman.emInternalSDK.webservices.util.SoapTestException;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MessageElementXPathBuilder;
import oracle.sysman.gcagent.addon.cli.muws.util.MessageBundle;
import oracle.sysman.gcagent.addon.cli.muws.util.metadata.MetadataException;
import oracle.sysman.gcagent.addon.fetchlet.muws.ws.wsdl.NamespaceManager;
import oracle.webservices.ConnectionConfig;
import oracle.webservices.mdds.MddsException;

public class RSMetricConsoleForWADL extends RSMetricConsole {
	private WadlDocument wadl;
	/**
	 * Keyed by the label shown to the user; each value is {ResourceMethod, MethodRequest,
	 * MethodResponse} in that order, and the map is replaced on every call to getMethodList.
	 */
	private Map<String,Object[]> methodMap;
	private String selectedResourcePath;
	/**
	 * Holds a methodMap key (the full display label), not a bare method name.
	 */
	private String selectedResourceMethod;
	
	public RSMetricConsoleForWADL(RSMetadataBuilder metadataBuilder, MessageBundle msgBundle) throws IOException{
		super(metadataBuilder, msgBundle);
	}

	@Override
	public boolean getInput() throws Exception{
		boolean addMetric = true;
		String metadataFile=null;
		// The password is asked before readWADL because the parser factory is given the username
		// and password.
		metadataBuilder.setPassword(super.readPassword(metadataBuilder.getUsername()));
		// A WADL with no resources ends the session before any metric prompt.
		if(!readWADL()) return false;
		do{
			this.selectedResourcePath = "";
			//Metadata file creation
			if (metadataFile==null){
				getTargetType("ENTER_REST_TARGET_TYPE1", null);
				metadataFile=getMetadataFileName();
			}

			// Each metric starts with a new namespace map, so namespaces from the previous metric
			// are not kept.
			this.nsMap = new NamespaceManager();
			//Metric
			selectResourcePath();
			selectResourceMethod();
			getMetricName();
			// Index 2 of the selected entry is the MethodResponse whose element defines the
			// columns.
			getMetricColumn((MethodResponse)((Object[])this.methodMap.get(this.selectedResourceMethod))[2]);
			getMetricNamespace();
			getRequestMetadata();
			getCredentials();
			getMeticCollectionSchedule();
			println("");
			// Defaults to no, which ends the loop.
			addMetric=getYesNoInput("ENTER_ANOTHER_METRIC", null, false);
		}while(addMetric);
		return true;
	}
	
	private boolean readWADL() throws MddsException, IOException, URISyntaxException, WadlParsingException, SoapTestException{
		String wadlLoc= metadataBuilder.getWadlLocation();
		print("READING_WADL", new String[]{wadlLoc});
		WadlParser wadlParser = WadlParserFactory.newInstance(wadlLoc, metadataBuilder.getUsername(), metadataBuilder.getPassword());
		String proxyHost= metadataBuilder.getProxyHost();
		// A proxy is set only for a non-blank host; the port must then parse as an integer or
		// parseInt throws NumberFormatException.
		if(proxyHost != null && proxyHost.trim().length() > 0){
			ConnectionConfig config = wadlParser.getConnectionConfig();
			config.setProxyAddress(new InetSocketAddress(proxyHost,Integer.parseInt(metadataBuilder.getProxyPort())));
		}
		this.wadl = wadlParser.parse();
		println("READING_WSDL_DONE", null);
		println("\n");
		// A path whose methods give no request and response pair has no method entry to select,
		// so it is not offered.
		for(String path : new TreeSet<String>(this.wadl.getResources().keySet())){
			this.selectedResourcePath = path;
			if(getMethodList().length==0) this.wadl.getResources().remove(path);
		}
		// Returning false here is what lets selectResourcePath read resourcePath[0], and
		// selectResourceMethod methodList[0], without an empty check.
		if(this.wadl.getResources().keySet().size()==0){
			println("NO_VALID_RESOURCES_IN_WADL", null);
			return false;
		}
		return true;
	}
	
	private void selectResourcePath() throws IOException{
		Set<String> resourcePathSet = this.wadl.getResources().keySet();
		// Copying into a TreeSet lists the paths in sorted order; the array keeps the original
		// size because the set keys are unique.
		Set<String> tmpSet = new TreeSet<String>();
		for(String s : resourcePathSet){
			tmpSet.add(s);
		}
		String[] resourcePath = new String[resourcePathSet.size()];
		tmpSet.toArray(resourcePath);		
		
		println("");
		// A single path is taken without prompting.
		if(resourcePath.length>1){
			this.selectedResourcePath = getInputByIndex("ALL_RESOURCE_PATHS",null,resourcePath,"ENTER_SERVICE_INDEX");
		}else{
			this.selectedResourcePath= resourcePath[0];
		}

		println("SELECTED_RESOURCE_PATH", new String[]{this.selectedResourcePath});
	}	
		
	private String[] getMethodList() throws IOException, SoapTestException{
		this.methodMap = new HashMap<String,Object[]>();
		String inputArg, returnType;
		
		WebResource resource = this.wadl.getResources().get(this.selectedResourcePath);
		List<ResourceMethod> resourceMethods = resource.getMethods();
		for(ResourceMethod rm : resourceMethods){
			List<MethodRequest> reqs = rm.getRequests();
			for(MethodRequest req :reqs){
				// Without an element type, the query parameter names are joined: for parameters a
				// and b the loop builds ", a, b" and substring(2) leaves "a, b".
				inputArg = "";
				if(req.isElementTypeDefined()){
					inputArg= req.getElementQName().getLocalPart();
				}else{
					for(String param : req.getQueryParameters().keySet()){
						inputArg+= ", "+param;
					}
					if(!inputArg.equalsIgnoreCase("")){inputArg=inputArg.substring(2);}
				}
				List<MethodResponse> resps= rm.getResponses();
				for(MethodResponse resp: resps){
					MediaType mediaType = resp.getMediaType();
					returnType= "";
					if(resp.isElementTypeDefined()){
						returnType= mediaType.toString()+"["+resp.getElementQName().getLocalPart()+"]";
					}else{
						returnType= mediaType.toString();
					}
					// One entry per request and response pair, labelled as return type, space,
					// method name and arguments in parentheses; two pairs with the same label
					// overwrite each other, keeping the later one.
					String key = returnType+" "+ rm.getName()+"("+inputArg +")";
					this.methodMap.put(key, new Object[] {rm, req, resp});
				}
			}
		}
		// The list follows HashMap key order, so unlike resource paths it is not sorted.
		String[] methodList= new String[this.methodMap.keySet().size()];
		this.methodMap.keySet().toArray(methodList);
		return methodList;
	}
		
	private void selectResourceMethod() throws IOException, SoapTestException{
		String[] methodList = getMethodList();
		
		println("");
		// A single method entry is selected without prompting.
		if(methodList.length>1){
			this.selectedResourceMethod= getInputByIndex("ALL_RESOURCE_METHODS",null,methodList,"ENTER_SERVICE_INDEX");
		}else{
			this.selectedResourceMethod= methodList[0];
		}

		println("SELECTED_RESOURCE_METHOD", new String[]{this.selectedResourceMethod});
	}	
		
	private void getMetricName() throws IOException, MetadataException, SoapTestException{
		// The name of the selected ResourceMethod (index 0) is passed to the inherited
		// getMetricName overload, and the result opens a new metric in the builder.
		String metricName= getMetricName(metadataBuilder,((ResourceMethod)(this.methodMap.get(this.selectedResourceMethod)[0])).getName().toString());
		metadataBuilder.createMetric(metricName);
	}
	
	@Override
	protected MessageElementXPathBuilder getXPathBuilder(MethodResponse response){
		MediaType mediaType = response.getMediaType();
		// The JSON flag is true only when the media type text contains lowercase "json"; the match
		// is case-sensitive.
		MessageElementXPathBuilder xpathBuilder=new MessageElementXPathBuilder(response.getElementQName(), response.getElementPrototype(), (mediaType.toString().contains("json") ? true : false));
		return xpathBuilder;
	}
	
	private void getRequestMetadata() throws MetadataException, IOException, JAXBException, MediaTypeNotSupported{

		WebResource webResource = this.wadl.getResources().get(this.selectedResourcePath);

		// The three parts of the chosen entry are unpacked by position and passed with the
		// WebResource of the selected path.
		ResourceMethod rm = (ResourceMethod)(this.methodMap.get(this.selectedResourceMethod)[0]);
		MethodRequest req = (MethodRequest)(this.methodMap.get(this.selectedResourceMethod)[1]);
		MethodResponse resp = (MethodResponse)(this.methodMap.get(this.selectedResourceMethod)[2]);
		
		super.getRequestMetadata(webResource, rm, req,resp);
	}
}
