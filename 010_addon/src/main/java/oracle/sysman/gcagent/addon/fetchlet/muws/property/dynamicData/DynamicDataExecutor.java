/*
 * Turns an XML description of dynamic data into rewrites of query properties. The XML is
 * unmarshalled with JAXB into groups of operations, and each group targets one property. process
 * runs a group's operations in order, feeding each one's output into the next, then stores the
 * final string back into the same Properties object. Each operation's parameter string is split
 * into a name/value map by getParameters. Any failure is rethrown as DynamicDataException.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData;

import java.io.StringReader;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.RequestContext;
import oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.jaxb.DynamicData;
import oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.jaxb.Operation;
import oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.jaxb.Operations;
import oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.operation.DynamicDataOperation;
import oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.operation.OperationFactory;

public class DynamicDataExecutor {
	
	private static final String PARAM_SEPARATOR = ";";
	
	/**
	 * A new JAXBContext is built on every call from the jaxb package, so each process call pays
	 * that setup cost.
	 */
	private static DynamicData getDynamicData(String dynamicDataStr) throws JAXBException {
		
		// Setup XML library
		JAXBContext jc = JAXBContext.newInstance(DynamicData.class.getPackage().getName());
		
		// XML conversion
		dynamicDataStr = dynamicDataStr.replace("\n", "");
		// All newlines were stripped just above, including any inside element text, so multi-line
		// values arrive joined.
		Unmarshaller um = jc.createUnmarshaller();
		DynamicData dynamicData = (DynamicData) um.unmarshal(new StringReader(dynamicDataStr));
		return dynamicData;
	}
	
	public static void process(Properties queryProperties, Map<String, Credential> credentials, String dynamicDataStr) throws DynamicDataException {
		try {
			DynamicData dynamicData = getDynamicData(dynamicDataStr);
			for(Operations operations : dynamicData.getOperations()) {
				// The starting value is the property's current value, or null if the query has no
				// such property. A null still present after the operations makes the later
				// setProperty throw, and that surfaces as DynamicDataException.
				String targetProperty = queryProperties.getProperty(operations.getProperty());
				for(Operation opDef : operations.getOperation()) {
					DynamicDataOperation operation =  OperationFactory.getOperation(opDef);
					
					// Fetch and parse parameters
					Map<String, String> parameters = getParameters(opDef.getParameter());
					
					RequestContext.getInstance().getLogger().log(Level.INFO, "Dynamic Data: " + opDef.toString());
					// Chaining: the value returned here becomes the input of the next operation in
					// this group.
					targetProperty = operation.invoke(queryProperties, credentials, targetProperty, opDef.getValueRef(), parameters, opDef.getPattern());
				}
				
				//Update property
				queryProperties.setProperty(operations.getProperty(), targetProperty);
				// The updated value may hold credential values, so it is not logged
				RequestContext.getInstance().getLogger().log(Level.INFO, "Dynamic Data: property ["+operations.getProperty()+"] value updated");
			}
		} catch (Exception ex) {
			// Groups that finished before the failure have already written their properties, so a
			// failed call can leave the properties partly updated.
			throw new DynamicDataException(ex);
		}
	}
	
	/**
	 * Example: "a=1; b = x" yields a→"1" and b→" x", because keys are trimmed and values are not.
	 */
	private static Map<String, String> getParameters(String parameters) throws InvalidParameterException {
		Map<String, String> map = new HashMap<String, String>();
		parameters = parameters == null ? "" : parameters.trim();

		if(parameters.length() == 0) {
			return map;
		}
		
		// A trailing ";" is harmless because split drops trailing empty strings. ";;" in the
		// middle yields an empty entry, and that entry fails the check below.
		String[] params = parameters.split(PARAM_SEPARATOR);
		for(String param: params) {
			String[] nvp = param.split("=");
			
			// Rejects "a=b=c" (three parts) and also "a=" (split drops the trailing empty value,
			// leaving one part).
			if(nvp.length != 2) {
				throw new InvalidParameterException("Invalid format. Unable to parse "+parameters);
			} 
			map.put(nvp[0].trim(), nvp[1]); // don't trim values.
		}
		
		return map;
	}
}
