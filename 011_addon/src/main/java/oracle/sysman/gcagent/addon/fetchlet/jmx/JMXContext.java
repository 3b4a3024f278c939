package oracle.sysman.gcagent.addon.fetchlet.jmx;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.AttributeChangeNotificationFilter;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.certificate.MonTrustUtil;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.MissingParameterException;
import oracle.sysman.emSDK.agent.fetchlet.jmx.JMXExceptionUtil;
import oracle.sysman.emSDK.agent.fetchlet.jmx.JMXFetchletContext;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.emd.fetchlet.jmx.ArgumentParser;

public class JMXContext
extends JMXContextConstants
implements JMXFetchletContext
{
	// used for column identity, used by other classes
    public static final int   IDENTITY_NONE           = 0;
    public static final int   IDENTITY_KEYED          = 1;
    public static final int   IDENTITY_CANONICAL      = 2;
    
    public static ConcurrentHashMap<String, JMXConnector> m_JMXConnectorCache = new ConcurrentHashMap<String, JMXConnector>();
    
    public static ConcurrentHashMap<String, ReentrantLock> m_JMXPerTargetLock = new ConcurrentHashMap<String, ReentrantLock>();
    
    private Logger            m_logger               = null;
    private Properties        m_request              = null;
    private String            m_machineName, m_port;
    private String            m_protocol             = null;
    private String            m_jeeHome               = null;
    private String            m_service              = null;
    private String            m_serviceURL			 = null;
    private JMXServiceURL		url					 = null;
    private String            m_valueWhenDown        = null;
    private String            m_locationProp         = null;
    private String            m_locationList         = null;
    private String            m_collectFromAnyMBean  = null;
    private String            m_collectFromAnyLoc    = null;
    private String            m_valueWhenNoMBean     = null;
    private String            m_metric               = null;
    private int               m_identityCol          = IDENTITY_NONE;
    private String            m_arrayDelimiter       = null;
    private boolean           m_nestedView           = false;
    private String            m_userName, m_userCredSetName;
    private Map<String,Credential>  m_credentialSet        = null;
    private String            m_userNamePrefix;
    private String            m_password;
    private String            m_columnOrder;
    private String            m_operation            = null;
    private String            m_useSSL;
    private boolean           m_isJMXMP              = false;
    private String            m_sslTrustStore;
    private String            m_sslTrustStorePassword;
    private String            m_lookupClass;
    private String            m_lookupProperties;
    private boolean           m_hasTransientColumns  = true;
    private MBeanServerConnection m_server           = null;
    private JMXConnector          m_jmxc             = null;
    private JMXColumn[]           m_colDefs          = null;
    private String                m_bulkMBean 		 = null;
    private String                m_argumentstr;
    private String                m_metricName       = null;     // metric name, used for logging
    private String                m_targetType       = null;     
    private FetchletContext       m_context          = null;
    private TargetID              m_targetID         = null;
    private static final ConfigProperty<Boolean> RESPONSE_DETECTOR_ENABLED = Config.newBooleanProperty("_responseDetectorEnabledJMX", true);
    private boolean		m_isResponseDetectorEnabled = RESPONSE_DETECTOR_ENABLED.get();
    private static final ConfigProperty<Boolean> RESPONSE_DETECTOR_ENABLED_TARGET = Config.newBooleanProperty("_responseDetectorEnabledJMXTarget", false);
    private static boolean 		m_isResponseDetectorEnabledTarget = RESPONSE_DETECTOR_ENABLED_TARGET.get();
    
    //Operation attributes
    private Object[]       m_arguments        	= null;
    private String[]       m_signatures;
    
    //Post Processing Attributes
    private String				m_postProcessClass;
    
    // Methods to handle non-standard protocols
    private String				m_customProcessClass; // Handshake and custom communication
    
    // Additional connection params
    private String				m_additionalCP;
    private String				m_additionalConnParams;
    private String[]			m_additionalConnCreds; 	// credential properties to be passed in additional credential parameters
    
    private String m_credKeyString;
    private String				m_postProcessPropertyKeys; // List of comma separated property keys to be returned as properties.
    private Properties			m_postProcessProperties;
    // For Metric Service
    private String		m_queryExp;
    private boolean		m_isMetricService = false;
    private boolean		m_propagateIOEx   = false;
    private String		m_metricSource    = "JVM"; // Default
    private String		m_autoRowID       = null;
    private boolean		m_expeditedResponse = false;
    
    //Needs a MBean to listen to enable expedited response.
    private String		m_needsMonitorMBean = null;
    
    //used for identifying the target whose status is being updated by the expedited response.
    private String            m_expeditedResponseTargetKey        = null;
    
    //value used for identifying the target from the expedited response data.
    private String            m_expeditedResponseTargetKeyVal    = null;

    //expedited response data which tells the status of the target e.g. ProcessState.
    private String            m_expeditedResponseStatusKey        = null;
    
    // Cached MetricService MBeanNames, keyed by service URL
    private static Map<String,String> m_metricServiceMBeanCache = new ConcurrentHashMap<String,String>(); 

    private static Map<String,JMXConnector>  m_targetConnectorMap = new HashMap<String,JMXConnector>();
    private static NotificationListener      m_connNotifListener =  new JMXFetchletNotifListener(m_targetConnectorMap);

    private static int DEFAULT_CONN_TIMEOUT = 15; // default timeout in seconds waiting in connect method  
    private static int DEFAULT_CONN_SETUP_TIMEOUT = 30; // default timeout in seconds connection setup 
    
    private static int m_connectTimeout = DEFAULT_CONN_TIMEOUT;
    private static int m_connectSetupTimeout = DEFAULT_CONN_SETUP_TIMEOUT;
    private static boolean m_timeoutSet = false;
    // Constants

    public static final String WEBLOGIC_METRIC_SERVICE_MBEANNAME =
            "oracle.dms:name=AggreSpy,type=Spy,*";

    public static final String WEBLOGIC_METRIC_SERVICE_MBEANNAME_MANAGED_SERVER =
            "oracle.dms:type=Spy,*";

    public static final String METRIC_SERVICE_MBEANNAME          =
            "oracle.as.management.services:name=MetricService";

    public static final String ORIG_METRICSERVICE_MBEANNAME      =
            "OracleAS_Admin_Services:name=MetricService";

    public static final String MAS_JMX_SERVICE                   = "masserver";

    public static final String WEBLOGIC_ID                       = "WebLogic";
    public static final String WEBSPHERE_ID                      = "WebSphere";
    public static final String JBOSS_ID                          = "JBoss";

    public static final String defaultAdmlMap =
            "<argument type=\"java.util.Map\"><value/></argument>";

    /**
    * Returns the trimmed value of a request property, failing when it is absent.
    */

    public String getProperty( String name )
            throws MissingParameterException
    {
        String s = m_request.getProperty( name );

        if ( null == s )
            throw new MissingParameterException( FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
                    "Error: Property '" + name + "' cannot be null" );

        return s.trim();
    }

    public static Map getTargetConnectorMap(){
    	return m_targetConnectorMap;
    }
    
    public String getProperty( String name, String defVal )
    {
        String s = m_request.getProperty( name, defVal );
        s = ( null == s ) ? null : s.trim();

        return s;
    }

    // To get the additional credential parameter details
    public String[] getArrayCredProperty( String prefix )
    {
        String numKeysString = ( String ) m_request.get( "numADDITIONALCREDPARAM" );
        String firstKeyValueString = ( String ) m_request.get( "ADDITIONALCREDPARAM1" );
        if (( firstKeyValueString == null ) &&
                ( numKeysString == null ) )
            return null;
        int numKeys = -1;
        if ( numKeysString != null )
        {
            try
            {
                numKeys = Integer.parseInt( numKeysString.trim() );

                if (numKeys < 0)
                {
                    m_logger.debug("numADDITIONALCREDPARAM = " + numKeys
                    + " cannot be less than zero." );
                    numKeys = 0;
                }
            }
            catch ( Exception ex )
            {
                m_logger.debug( "Encountered exception when attempting " +
                        "to get numADDITIONALCREDPARAM", ex );
            }
        }
        if ( numKeys == 0 )
            return null;
        m_logger.debug("numADDITIONALCREDPARAM is being set to " + numKeys );
        ArrayList<String> retProperties = new ArrayList<String>();
        retProperties.add( firstKeyValueString );
        int i = 1;
        String key = null;
        String keyValue = null;
        while ( true )
        {
            i++;
            key = ( String ) prefix + i;
            keyValue = ( String ) m_request.get( key );
            if ( keyValue == null )
            {
                if (( numKeys > 0 ) && ( i <= numKeys ) )
                {
                    retProperties.add( null );
                    continue;
                }
                else
                {
                    if (( numKeys > 0 ) && ( i <= numKeys ) )
                    {
                        for ( int k = 0; k <= ( numKeys - i ); k++ )
                            retProperties.add( null );
                    }
                    String[] retArray = new String[retProperties.size()];
                    retArray = retProperties.toArray( retArray );
                    return retArray;
                }
            }
            retProperties.add( keyValue );
        }
    }

    public JMXContext( Properties req, FetchletContext context, TargetID targetID,
            Logger logger )
    throws Exception
    {
    	this( req, context, targetID, logger, null);
    }
    
    public JMXContext( Properties req, FetchletContext context, TargetID targetID,
            Logger logger , Map<String, Credential> credentials)
                throws Exception
    {
    	
        m_request = req;
        m_logger = logger;
        m_context = context;
        m_credentialSet=credentials;

        String metricServiceProp = getProperty( "MetricService", null );

        if (( null != metricServiceProp ) &&
                ( metricServiceProp.equalsIgnoreCase( "t" ) ||
                        metricServiceProp.equalsIgnoreCase( "true" ) ) )
            m_isMetricService = true;
        
        if (!m_timeoutSet){
        	m_timeoutSet =true;
        	String to = System.getProperty("com.oracle.emd.fetchlet.jmx.connectTimeout");
        	String sto = System.getProperty("com.oracle.emd.fetchlet.jmx.connectSetupTimeout");
            if (to != null){
            	try {
            		m_connectTimeout = Integer.parseInt(to);
            	} catch (Exception ex){
            		m_connectTimeout = DEFAULT_CONN_TIMEOUT;
            		m_logger.warn("Using default JMX connect timeout of " + DEFAULT_CONN_TIMEOUT + " secs due to error processing value specified. ", ex);
            	}
            }
            if (sto != null){
            	try {
            		m_connectSetupTimeout = Integer.parseInt(sto);
            	} catch (Exception ex){
            		m_connectSetupTimeout = DEFAULT_CONN_SETUP_TIMEOUT;
            		m_logger.warn("Using default JMX connection setup timeout of " + DEFAULT_CONN_SETUP_TIMEOUT + " secs due to error processing value specified. ", ex);
            	}
            }
            if (m_logger.isDebugEnabled())
            	m_logger.debug("Using JMX connect timeout of " + m_connectTimeout + " secs and connection setup timeout of " + m_connectSetupTimeout + " secs.");
        }
        
        // used for logging only
        m_metricName = context.getEnvironment().getProperty("METRIC_NAME", null);
        
        m_targetID = targetID;
        m_targetType = targetID.getTypeName();
        m_serviceURL = getProperty( "serviceURL", null);
        m_valueWhenDown		= getProperty( "valueWhenDown", null );
        m_valueWhenNoMBean      = getProperty( "valueWhenNoMBean", null );
        m_locationList		= getProperty( "LocationList", null );
        m_locationProp		= getProperty( "LocationProperty", "Location");
        m_collectFromAnyMBean   = getProperty( "collectFromAnyMBean", null );
        m_collectFromAnyLoc     = getProperty( "collectFromAnyLocation", null );
        m_protocol 			= getProperty("protocol", "rmi");
        m_jeeHome			= getProperty("JEEHome", null);
        m_service			= getProperty("service", "jmxrmi");
        m_arrayDelimiter	= getProperty("arrayColDelimiter",null);
        String metricSourceProp  = getProperty( "MetricSource", null );
        m_autoRowID         = getProperty( "autoRowID", null );
        String m_expeditedResponseStr	= getProperty("expeditedResponse","false");
        if(m_expeditedResponseStr != null && m_expeditedResponseStr.trim().equalsIgnoreCase("true")){
        	m_expeditedResponse = true;
        }
        m_needsMonitorMBean  = getProperty("needsMonitorMBean","false");
        m_expeditedResponseTargetKey				= getProperty("expeditedResponseTargetKey",null);
        m_expeditedResponseTargetKeyVal		    = getProperty("expeditedResponseTargetKeyVal", null);
        m_expeditedResponseStatusKey				= getProperty("expeditedResponseStatusKey",null);
        if(m_expeditedResponse && m_logger.isDebugEnabled()){
        	m_logger.debug("Running dynamic property  expeditedResponse");
        	m_logger.debug("m_serviceURL is"+ m_serviceURL);
        }
        m_queryExp =  getProperty("queryExp",null) ;
        String propagateIOExProp  = getProperty( "propagateIOException", null );
        if((propagateIOExProp != null ) && propagateIOExProp.equalsIgnoreCase("true"))
        	m_propagateIOEx=true;

        if ( metricSourceProp == null )
        {

            // Set a default MetricSource ( just for WLS for now ), based on the
            // protocol, service or service URL.

            if (( "t3".equals( m_protocol ) ||
                    "t3s".equals( m_protocol ) ||
                    ( null != m_service && m_service.indexOf( "weblogic.management.mbeanservers" ) >= 0 ) ||
                    ( m_serviceURL != null && ( m_serviceURL.indexOf( "t3://" ) >= 0 || m_serviceURL.indexOf( "t3s://" ) >= 0 ||
                    		m_serviceURL.indexOf( "weblogic.management.mbeanservers" ) >= 0 ) ) ) )
            {
                metricSourceProp = WEBLOGIC_ID;
            }
        }
         else if ( metricSourceProp.toLowerCase().indexOf( "weblogic" ) >= 0 )
        {
            metricSourceProp = WEBLOGIC_ID;
        }
        else if ( metricSourceProp.toLowerCase().indexOf( "websphere" ) >= 0 )
        {
            metricSourceProp = WEBSPHERE_ID;
        }
        else if ( metricSourceProp.toLowerCase().indexOf( "jboss" ) >= 0 )
        {
            metricSourceProp = JBOSS_ID;
        }
        m_metricSource 		= metricSourceProp;
        m_bulkMBean 		= getProperty( "useBulkMBean", null );
        
        m_columnOrder = getProperty("columnOrder");
        String[] colNames  = StringToStringArray(m_columnOrder,";");

        if ( m_isMetricService )
        {
            StringBuilder sb =  new StringBuilder();

            m_service = getProperty("service",MAS_JMX_SERVICE);
            m_operation = getProperty( "operation", "getTablesInOpenType" );
            setMetricServiceMBeanName();
              
            // Convert the columnOrder entries to operation/Rows/column entries
            String colPreFix = m_operation + "/Rows/";

            for ( int p =  0; p <  colNames.length; p++ )
            {
                sb.append( colPreFix + colNames[p] );
                if ( p < ( colNames.length - 1 ))
                    sb.append(";");
            }

            m_columnOrder = sb.toString();

            // Get the MetricService operation argument string
            String dmsTable = getProperty( "metric" );

            String admlString = getProperty("admlString", null);
            String admlMap = getProperty("admlMap", defaultAdmlMap );

            String topologyNodeID = getProperty("topologyNodeID", null);

            if ( topologyNodeID == null )
                topologyNodeID = getProperty( "ServerNames", null );

            // Append the numbered ServerNames_N properties ( at most 20 ) to topologyNodeID

            String serverNamesExtension = getProperty( "ServerNames_1", null );

            if ( serverNamesExtension != null )
            {
                if ( m_logger.isDebugEnabled() )
                    m_logger.debug( "Found ServerNames extension: " + serverNamesExtension );
                int numServerNames = 20;

                StringBuffer sbt = null;

                if ( topologyNodeID != null )
                    sbt = new StringBuffer( topologyNodeID );
                else sbt = new StringBuffer();
                int i = 1;

                while ( i <= numServerNames )
                {
                    String thisPropName = "ServerNames_" + i;
                    String thisServerNames = getProperty( thisPropName, null );
                    if ( thisServerNames != null )
                    {
                        if ( sbt.length() > 0 )
                            sbt.append( "," );
                        sbt.append( thisServerNames );
                        if ( i >= numServerNames )
                            m_logger.warn( "More than " +
                                    numServerNames +
                                    " ServerNames QueryDescriptor properties defined. " +
                                    "Using the first " + numServerNames + " as the " +
                                    "consolidated property: " + topologyNodeID );
                        i++;
                    }
                    else
                    {
                        if ( m_logger.isDebugEnabled() )
                            m_logger.debug( thisPropName + " QueryDescriptor property is null." );
                        break;
                    }
                }
                topologyNodeID = sbt.toString();
                if ( m_logger.isDebugEnabled() )
                    m_logger.debug( "Consolidated topologyNodeID from ServerNames " +
                            "properties is:  " + topologyNodeID );
            }

            String useCacheProp = getProperty("useCache", null);
            String aggServerProp = getProperty("aggServer", null);

            m_argumentstr = getMetricServiceArgumentString( m_operation, dmsTable,
                    topologyNodeID,
                    admlMap, admlString, useCacheProp, aggServerProp);
        }
        else
        {
            m_metric = getProperty("metric");
            m_service = getProperty("service", "jmxrmi");
            m_operation = getProperty("operation",null);
            m_argumentstr = getProperty("arguments",null);
        }

        String s = getProperty( "identityCol", null );
        Boolean bc = Boolean.valueOf( getProperty( "nestedView", "false" ) );
        
        m_sslTrustStore = getProperty( "SSLTrustStore", null );
        m_useSSL = getProperty( "useSSL", "false" );
        if(m_serviceURL != null && m_serviceURL.indexOf("jmxmp") >= 0){
        	m_useSSL = "true";	
        	m_isJMXMP = true;
        }
        
        m_sslTrustStorePassword = getProperty( "SSLTrustStorePassword", null );
        Integer port = new Integer( getProperty( "Port", "8888" ) );
        m_port = port.toString();
        m_machineName = getProperty( "MachineName", "localhost" );
        m_userName = getProperty( "UserName", null );
        m_userNamePrefix = getProperty( "UserNamePrefix", null );
        m_password = getProperty( "password", null );
        
        // Retrieve the credentials from the credential set
        
        m_userCredSetName = getProperty( "UserCredential", null );
        if(m_userCredSetName != null ) {
        	if(m_logger.isDebugEnabled()) 
        		m_logger.debug("Got cred set name " + m_userCredSetName);
        	Credential reqdCred = null;
        	if(m_credentialSet != null) {
        		reqdCred=m_credentialSet.get(m_userCredSetName);
        	}
        	if((reqdCred != null)) {
        		String uName=m_userName;
        		String pwd=m_password;
        		Properties credProps = reqdCred.getProperties();
        		if(credProps != null) {
        			if(m_logger.isDebugEnabled()) {
        				m_logger.debug("Got credProps for size: " + credProps.size());
        				m_logger.debug("CredName and type are: " + 
        						reqdCred.getCredentialName() + ":" +reqdCred.getCredentialType());
        				m_logger.debug("CredProps has keys: " + credProps.stringPropertyNames());
        			}
        			m_userName = credProps.getProperty("UserName");
        			if(m_userName == null) {
        				m_userName = credProps.getProperty(uName);
        			}
        			m_password = credProps.getProperty("password");
        			if(m_password == null) {
        				m_password = credProps.getProperty(pwd);
        			}
        		}
        	} else {
        		if(m_logger.isDebugEnabled()) 
        			m_logger.debug("Property UserCredential is " + m_userCredSetName +
        					" but no credentials are available. Please check if " +
        					"a CredentialRef QueryDescriptor property is being specified for this metric ");
        	} 	
        }
        

        m_lookupClass 		= getProperty( "lookupClass", null );
        m_hasTransientColumns 	= Boolean.valueOf( getProperty( "hasTransientColumns", "true" ) );
        m_lookupProperties  = getProperty( "lookupProperties", null );
        m_postProcessClass	= getProperty("postProcessClass", null);
        m_customProcessClass = getProperty( "customProcessClass", null );
        m_additionalCP		= getProperty("additionalClassPath",null);
        m_additionalConnParams	= getProperty("additionalConnectionParams", null);
        
        // get additional credentials
        m_additionalConnCreds 	= getArrayCredProperty("ADDITIONALCREDPARAM");
        m_postProcessPropertyKeys = getProperty( "postProcessProperties", null );

        if (( null != m_lookupClass ) &&
                ( m_lookupClass.length() > 0 ) &&
                ( 0 != m_lookupClass.compareToIgnoreCase( "oracle.sysman.emd.fetchlets.JMX.generic.JMXNOPLookUp" ) ) )
        {
            Properties p = new Properties();
            p.put( "MachineName", m_machineName );
            p.put( "Port", m_port );
            p.put( "UserName", m_userName );
            p.put( "UserNamePrefix", m_userNamePrefix );
            p.put( "password", m_password );

            // Also put in any properties whose key names are listed in the
            // comma-delimited lookupProperties property.

            if ( m_lookupProperties != null )
            {
                String[] p_keys = StringToStringArray( m_lookupProperties, "," );
                for ( int i = 0; i < p_keys.length; i++ )
                {
                    p.put( p_keys[i], getProperty( p_keys[i], null ) );
                }
            }

            Class<?> cl = Class.forName( m_lookupClass );
            Object lookup = cl.newInstance();
            Object[] resolveArgs = new Object[1];
            resolveArgs[0] = p;
            Class<?>[] resolveTypes = new Class[1];
            resolveTypes[0] = Class.forName( "java.util.Properties" );
            Properties r = ( Properties ) cl.getMethod( "resolveProperties", resolveTypes ).invoke( lookup, resolveArgs );
            m_machineName = r.getProperty( "MachineName", m_machineName );
            m_port = r.getProperty( "Port", m_port );
            m_userName = r.getProperty( "UserName", m_userName );
            m_userNamePrefix = r.getProperty( "UserNamePrefix", m_userNamePrefix );
            m_password = r.getProperty( "password", m_password );

            // The protocol/service can be substituted in as well
            m_protocol		= r.getProperty("protocol", m_protocol);
            m_service		= r.getProperty("service", m_service );
            m_sslTrustStore 		= r.getProperty( "SSLTrustStore", m_sslTrustStore );
            m_sslTrustStorePassword 	= r.getProperty( "SSLTrustStorePassword", m_sslTrustStorePassword );
            m_metric = r.getProperty( "metric", m_metric );
            m_operation		= r.getProperty("operation", m_operation);
            m_columnOrder	= r.getProperty("columnOrder", m_columnOrder);
            m_argumentstr  = r.getProperty("arguments", m_argumentstr);

            s 		= r.getProperty("identityCol", s);
            bc 		= Boolean.valueOf(r.getProperty("nestedView", bc.toString() ) );
            m_postProcessClass		= r.getProperty("postProcessClass", m_postProcessClass);
            m_customProcessClass	= r.getProperty("customProcessClass", m_customProcessClass);
            m_postProcessPropertyKeys	= r.getProperty("postProcessProperties", m_postProcessPropertyKeys);
        }
        
        m_nestedView = bc;
        m_identityCol = ( null != s ) && ( 0 != s.compareToIgnoreCase( "none" ) )
                ? ( ( 0 == s.compareToIgnoreCase( "canonical" ) ) ? IDENTITY_CANONICAL : IDENTITY_KEYED )
                        : IDENTITY_NONE;
        
        
        setColumnDefs(m_columnOrder);
        
        // Metrics using a BulkMBean get the bulk MBean post processor
        
        if (m_bulkMBean != null)  {
        	m_postProcessClass  = "oracle.sysman.gcagent.addon.fetchlet.jmx.BulkMBeanPostProcessor";
     
        }

        if ( m_postProcessPropertyKeys != null )
        {
            m_postProcessProperties = new Properties();
            String[] p_keys = StringToStringArray( m_postProcessPropertyKeys, "," );
            for ( int i = 0; i < p_keys.length; i++ )
            {
                m_postProcessProperties.put( p_keys[i], getProperty( p_keys[i], null ) );
            }
        }
        else if ( m_postProcessClass!= null )
        {
            m_postProcessProperties = req;
        }
        // Create Argument values and signatures from the argument String
        if ( m_argumentstr != null )
        {
            ArgumentParser fap = new ArgumentParser( m_argumentstr );
            m_arguments = fap.getArguments();
            m_signatures = fap.getSignatures();
        }
        else
        { 
        	m_arguments = null;
        	m_signatures = null;
            
        }
        
        
       
        // If this metric is configured with a BulkMBean, create the matching
        // argument string and reset the "metric" value to the Bulk MBean.
        
        if (m_bulkMBean != null)  {
        	String newArgumentString = constructArgumentStringForBulkMBean();
        	
        	m_metric = m_bulkMBean;
        	
        	
        	// Now reset both the arguments and signatures
        	ArgumentParser bmap = new ArgumentParser( newArgumentString );
            m_arguments = bmap.getArguments();
            m_signatures = bmap.getSignatures();
            
        }

    }// end JMXContext constructor 
    
    // Private method to construct the operation argument string for the bulk mbean
    
    private String constructArgumentStringForBulkMBean() {
    	
    	/* e.g.
    	 
    	<argument type="javax.management.ObjectName"><value>...</value></argument>
    	<argument type="java.lang.String"><value>getAttribute</value></argument>
    	<argument type="[Ljava.lang.Object;"><value></value></argument>
    	<argument type="[Ljava.lang.String;"><value>...</value></argument>
    	   
    	*/
    	
    	  StringBuilder sb = new StringBuilder();
    	  
    	  sb.append("<arguments>");
    	  sb.append("  <argument type=\"javax.management.ObjectName\">");
    	  sb.append("<value>");
    	  sb.append(m_metric);
    	  sb.append("</value>");
    	  sb.append("  </argument>");
    	  
    	 if ( m_operation == null) {
    	  sb.append("<argument type=\"[Ljava.lang.String;\">");
    	  
    	  // Build the attribute list from the columnOrder property names
    	  try 
    	  {
    		String[] att= m_columnOrder.split(";");
    		String[] keys= new String[att.length];
    		Map<String, Object> attMap= new HashMap<String, Object>();
        	for(int i = 0 ; i < att.length ; i++)
        	{
        		// columnOrder entries are delimited by / 
        	keys = att[i].trim().split("/");
        	attMap.put(keys[0], null);
        	}
        	
        	Set set = attMap.keySet();
    	    Object [] objs = set.toArray();
    	    String[] names = new String[objs.length];
    	    
    	    for (int i = 0; i < objs.length; ++i) 
    	    {
    	      names[i] = (String) objs[i];
    	      sb.append("<value>");
    	      sb.append(names[i]);
    	      sb.append("</value>");
    	    } 
    	  }
    	  catch (Exception ex){
    		  if(m_logger.isDebugEnabled())
		              m_logger.debug("Exception constructing Bulk MBean argument string for getAttributes ",ex ); 
    		  
    	  }
    	  
    	  
    	  sb.append("  </argument>");
    	  
    	  m_operation =  "getAttributes";// for bulk mbeans
    	  
    	  
    	 }
    	 else{
    	  
    	  sb.append("  <argument type=\"java.lang.String\">");
    	  sb.append("<value>");
    	  sb.append(m_operation);
    	  sb.append("</value>");
    	  sb.append("  </argument>");
    	  sb.append("  <argument type=\"[Ljava.lang.Object;\">");
    	  if(m_signatures == null) { 
    	  sb.append("<value/>");
    	  sb.append("  </argument>");
    	  sb.append("  <argument type=\"[Ljava.lang.String;\">");  
    	  sb.append("<value/>");
    	  sb.append("  </argument>");
    	  } else {
    	  
    		for(int p = 0; p < m_signatures.length; p++) {
    	  sb.append(ArgumentParser.printArgumentValueString(m_signatures[p], m_arguments[p]));
    		}
    	  sb.append("  </argument>");
    	  sb.append("  <argument type=\"[Ljava.lang.String;\">");  
    	  for(int p = 0; p < m_signatures.length; p++)	{
    		  sb.append("<value>"+m_signatures[p]+"</value>");
    	  }
    	
    	  sb.append("  </argument>");
    	  }
    	  m_operation =  "invoke";
    	 }
    	  
    	  sb.append("</arguments>");
    	  if(m_logger.isDebugEnabled())
              m_logger.debug("Bulk MBean argument string is :" + sb.toString());
    	  return sb.toString();
    	
    }
    // Creates the column definitions from the columnOrder.
    public void setColumnDefs(String columnOrder){
        String[] colNames  = StringToStringArray(columnOrder,";");
        m_colDefs = new JMXColumn[colNames.length];
        for (int i=0; i < m_colDefs.length; i++){
        	try {
        		m_colDefs[i] = new JMXColumn(colNames[i], m_logger, this);
        	} catch (Exception ex){
        		if(m_logger.isDebugEnabled())
                    m_logger.debug("Exception when creating column definition for column " + colNames[i],ex ); 
        	}
        }
        
    }
    
    public JMXColumn[] getColumnDefs(){
    	return m_colDefs;
    }

    // Public utility methods
    public MBeanServerConnection getServer()
    {
        return m_server;
    }

    public String getLocationProperty()
    {
        return m_locationProp;

    }
    
    // Public boolean method to check if needs expedited action
    public boolean getIsExpeditedResponse(){
    	return m_expeditedResponse;    
    }
    // check property setting to know if the global setting to emit events are on
    public boolean getIsResponseDetectorEnabledTarget(){
    	return m_isResponseDetectorEnabledTarget;
    }
    
    public String getLocationList()
    {
        return m_locationList;
    }

    public String getCollectFromAnyMBean()
    {
        return m_collectFromAnyMBean;
    }

    public String getCollectFromAnyLoc()
    {
        return m_collectFromAnyLoc;
    }
    
    public String getValueWhenDown()
    {
        return m_valueWhenDown;
    }

    public String getValueWhenNoMBean()
    {
        return m_valueWhenNoMBean;
    }

    public int getIdentity()
    {
        return m_identityCol;
    }

    public boolean isNestedView()
    {
        return m_nestedView;
    }

    public String getMetric()
    {
        return m_metric;
    }

    public String getColumnOrder()
    {
        return m_columnOrder;
    }
    
    public String getHostname(){
    	return m_machineName;
    }
    public String getService(){
    	return m_service;
    }
    public JMXServiceURL getServiceURL() {
    	return url;
    }
    public String getArrayDelimiter() {
    	return m_arrayDelimiter;
    }
    
    public String getQualifiedMetricName() {
    	return m_targetType + ":" + m_metricName;
    }
    public String getProtocol() {
    	return m_protocol;
    }
    public String getJEEHome(){
    	return m_jeeHome;
    }
    public String getAutoRowID(){
    	return m_autoRowID;
    }
    public String getQueryExp(){
    	return m_queryExp;
    }
    
    public String getPort(){
    	return m_port;
    }
    
    public boolean hasTransientColumns()
    {
        return m_hasTransientColumns;
    }
    public Logger getLogger(){
    	return m_logger;
    }
    //Operation related methods
    public boolean isOperation(){
	    return (null != m_operation);
    }
    public String getOperation(){
    	return m_operation;
    }
    public Object[] getArguments(){
    	return m_arguments;
    }
    public String[] getSignatures(){
    	return m_signatures;
    }
    
    //Post process class name
    public String getPostProcessClass(){
    	return m_postProcessClass;
    }
    public String getCustomProcessClass()
    {
        return m_customProcessClass;
    }
    
    public String getAdditionalClassPath(){
    	return m_additionalCP;
    }
    
    public String getAdditionalConnParams(){
    	return m_additionalConnParams;
    }
    
    public String[] getAdditionalConnCreds(){
    	return m_additionalConnCreds;
    }

    public Properties getpostProcessProperties()
    {
        return m_postProcessProperties;
    }

    public MBeanServerConnection connect()
    throws Exception, IOException, MalformedURLException
    {
    	Map<String, Object> envMap = new HashMap<String, Object>();
    	envMap.put("jmx.remote.x.request.waiting.timeout", new Long(m_connectSetupTimeout * 1000));
    	MBeanServerConnection mconn = null;
    	
        if ( m_metricSource != null )
        {
        	if ( m_metricSource.equalsIgnoreCase( "OC4J" ) )
                {
                envMap.put("jmx.remote.protocol.provider.pkgs",
                        "oracle.oc4j.admin.jmx.remote");

                String initialContextFactory =
                        "com.evermind.server.ApplicationClientInitialContextFactory";
                envMap.put("java.naming.factory.initial", initialContextFactory);
            }
            else if ( m_metricSource.equalsIgnoreCase( WEBLOGIC_ID ) )
            {
                envMap.put("jmx.remote.protocol.provider.pkgs",
                   "weblogic.management.remote");

                envMap.put("java.naming.security.principal",m_userName);
                envMap.put("java.naming.security.credentials",m_password);
            }
        }

        // Process additional connection params ( key=value pairs separated by ";" ) -- these
        // can be used to override the pre-set env values above.
        if (m_additionalConnParams != null )
        {
            String[] props = m_additionalConnParams.split(";");
            for (int i = 0; i < props.length; i++)
            {
                String[] keyVal = props[i].split("=");
                if (keyVal.length > 1)
                {
                    envMap.put(keyVal[0], keyVal[1]);
                }
            }
        }

        // Establish a JMX connection
        mconn = connectJVM(envMap);
        
        return mconn;
        
    }// connect

    public MBeanServerConnection connectJVM(Map<String,Object> envMap)
    throws Exception, IOException, MalformedURLException
    {

        String urlPath = "/jndi/" + getProtocol() + "://" + getHostname() + ":" + getPort() + "/" + getService();
        
        Map<String, Object> env = envMap;
        
        if ( env == null )
        	env= new HashMap<String,Object>();
        String[] additionalCreds =  getAdditionalConnCreds();
        if (additionalCreds != null && m_logger.isDebugEnabled())
        {
        	m_logger.debug("Num of additional conn creds are " + additionalCreds.length);
        }
        String credentials[]=null;
        if(additionalCreds != null)
        {
        	credentials = new String[2+additionalCreds.length];
        }
        else
        {	
        	credentials = new String[2]; 
        }
        if (m_userNamePrefix != null)
        {
        	credentials[0] = m_userNamePrefix + "\u0001" + m_userName; // this is username.
        }
        else
        	credentials[0] = m_userName;
        credentials[1] = m_password;
        if(additionalCreds != null )
        {
        	for(int i = 0; i < additionalCreds.length; i++ )
        	{
        		credentials[2+i]=additionalCreds[i];
        	}
        }
        env.put( JMXConnector.CREDENTIALS, credentials );
        m_credKeyString = createCredKeyString(credentials);
     
        	if (WEBLOGIC_ID.equalsIgnoreCase(m_metricSource)){
        		if ("iiops".equals(m_protocol) ||
        				"t3s".equals(m_protocol) ||
        				(m_serviceURL != null && (m_serviceURL.indexOf( "iiops://" ) >= 0 || m_serviceURL.indexOf( "t3s://" ) >= 0))){	 
     
        			// Set the WebLogic SSL client properties unless already set
        			if (System.getProperty("weblogic.security.TrustKeyStore") == null)
        				System.setProperty("weblogic.security.TrustKeyStore", "CustomTrust");
        			if (System.getProperty("weblogic.security.SSL.enforceConstraints") == null)
        				System.setProperty("weblogic.security.SSL.enforceConstraints", "off");
     
        			if (System.getProperty("weblogic.security.CustomTrustKeyStoreFileName") == null){
     
        				// Fall back to the agent monitoring trust store
        				if (m_sslTrustStore == null){
        					m_sslTrustStore = MonTrustUtil.getAgentMonTrustJKSLocation();
        					if (m_logger.isDebugEnabled())
        						m_logger.debug("Setting default JKS truststore to : " + m_sslTrustStore);
        				}
     
        				System.setProperty("weblogic.security.CustomTrustKeyStoreFileName", m_sslTrustStore);  // here we assume JKS store for now
     
        				// This ensures that the agent monitoring JVM uses the agent jks store 
        				MonTrustUtil.setDefaultTrustEnvironment();
     
        			}
     
        			if (m_sslTrustStorePassword != null)
        				System.setProperty("weblogic.security.CustomTrustKeyStorePassPhrase", m_sslTrustStorePassword);
        		}
        	} 
         // all other target types and protocols
        	else if (m_useSSL.equalsIgnoreCase("true") || null != m_sslTrustStore) {
            String useSSLRegistry = getProperty("useSSLRegistry", "false");
            if (useSSLRegistry.equalsIgnoreCase("true"))
            env.put("com.sun.jndi.rmi.factory.socket",  new SslRMIClientSocketFactory());
            
            if ( null == m_sslTrustStore ||
                 m_sslTrustStore.trim().equals("AgentTrust.jks") )
            {
                    // Fall back to the agent monitoring trust store
                    m_sslTrustStore=MonTrustUtil.getAgentMonTrustJKSLocation();
                    if(m_logger.isDebugEnabled())
                        m_logger.debug("Setting default JKS truststore to : " + m_sslTrustStore);
            }
     
            // file name of the trust store
            env.put("javax.net.ssl.trustStore", m_sslTrustStore);
     
            // This ensures that the agent monitoring JVM uses the agent jks store
            MonTrustUtil.setDefaultTrustEnvironment();
     	
            if (m_sslTrustStorePassword != null) {
            	env.put("javax.net.ssl.trustStorePassword", m_sslTrustStorePassword);
            	System.setProperty("javax.net.ssl.trustStorePassword",m_sslTrustStorePassword);
            }
            	
            if(m_isJMXMP && m_additionalConnParams == null){
            	env.put("jmx.remote.profiles", "TLS SASL/PLAIN");
            }
        }

        url = null;
        if(m_logger.isDebugEnabled())
        {

            m_logger.debug("Service and protocol are: " + getService() + getProtocol() );
             
        }
        // Format the service URL from fields unless given directly
        if ( m_serviceURL == null )
        {
                
                if ( getProtocol() != null && !getProtocol().equals("iiop")  && WEBLOGIC_ID.equalsIgnoreCase(m_metricSource)){
                	url =
                    new JMXServiceURL(getProtocol(),
                            getHostname(),
                            Integer.parseInt(getPort()),
                            "/jndi/" + getService());
                }
                else if ( getProtocol() != null && getProtocol().equals("iiop") && WEBLOGIC_ID.equalsIgnoreCase(m_metricSource)){
                	url =
                    new JMXServiceURL("rmi",
                    				"",
                    				0,
                    				urlPath);
                }
                else
                url =
                    new JMXServiceURL(getProtocol(),
                    				"",
                    				0,
                    				urlPath);
        }
        else {
        	url = new JMXServiceURL(m_serviceURL);
            
        }
        if(m_logger.isDebugEnabled()){
             m_logger.debug("\nCreate an RMI connector client and " + "connect it to the RMI connector server: " + url);
                
        }

        // Check for a cached JMXConnector
        m_jmxc = m_JMXConnectorCache.get( url.toString() + m_credKeyString );
        boolean gotFromCache = false;
        if ( m_jmxc != null )
        {
            try
            {
                //check if it is connected
                m_server = m_jmxc.getMBeanServerConnection();
            }
            catch ( Exception e )
            {
                // fail to get server from this connector, remove it from cache,
                // and establish a new one.
                removeConnectorFromCache();
                m_jmxc = null;
            } 
        }

        // expedited response without target response detection does not connect
        if (m_expeditedResponse  && !m_isResponseDetectorEnabledTarget){
          	  return null;    
        }
        
        if ( m_jmxc == null )
        {
            m_jmxc = createJMXConnectorInCache( url, env, m_credKeyString );
        }
        else {
        	gotFromCache = true;
            if(m_logger.isDebugEnabled())
                    m_logger.debug("returning JVMJMXConnector from cache for serviceURL" + url);
        }
        	
        // Register for connection notifications once per target
        
        if(m_isResponseDetectorEnabled && m_jmxc != null && m_targetID != null){
        	
        	String targetIDStr = m_targetID.toString();
        	
        	if(m_targetConnectorMap.get(targetIDStr) == null){
        		
        		synchronized(m_targetConnectorMap){
        			if((m_targetConnectorMap.get(targetIDStr) == null)){
        				
        			   	if(m_logger.isDebugEnabled()){
        		        	m_logger.debug("Before put for " + targetIDStr + " size of map is " + m_targetConnectorMap.size());
        		        	m_logger.debug("MetricName is " + m_metricName + " and connector fromCache : " + gotFromCache);
        		        }
        		           try {
        		            // Do nothing, to check if exception arises
        		            m_jmxc.getConnectionId();
        		            m_targetConnectorMap.put(targetIDStr, m_jmxc);
        		            if(m_logger.isDebugEnabled())
        			        	m_logger.debug("After  put for " + targetIDStr + " size of map is " + m_targetConnectorMap.size());
        		            
        		            NotificationFilter filter = null;
        		            m_jmxc.addConnectionNotificationListener(m_connNotifListener, 
        		            		filter, new JMXFetchletNotifHandback(m_targetID, m_context,
        		            				null,
        		            				null,
        		            				null));
        		            
        		            
        		            if(m_logger.isDebugEnabled())
        		            	m_logger.debug(" Added connection notification listener for target " + m_targetID );
        		           } catch (Exception exx){
        		            m_logger.debug("Exception on register of connectionNotificationListener for target " + targetIDStr,exx ); 
        		        	}
        		        
        			}
        		}
        	}
        
        	// For expedited response, register the listener for notifications from the mbeans.
        	if(m_isResponseDetectorEnabledTarget && m_expeditedResponse){
            	if(m_logger.isDebugEnabled())
            		m_logger.debug("In expedited handling");
            	
            	if(m_jmxc != null){

            		MBeanServerConnection mbsc = m_jmxc.getMBeanServerConnection();
            		String watchedAttr = null;
            		try {
            			AttributeChangeNotificationFilter nf = new AttributeChangeNotificationFilter();
        		
            			if ( m_expeditedResponseStatusKey == null){
            				watchedAttr = m_columnOrder;
            			} else {
            				watchedAttr = null; // reset 
            			}

            			if (watchedAttr != null) { // listen for notifs only on the mbeans we monitor
            				nf.enableAttribute(watchedAttr);
            			}
            			// Removing previously added listener for attribute
            			try {
            				mbsc.removeNotificationListener(new ObjectName(m_metric),m_connNotifListener);
            			} catch (Exception eex){
            				m_logger.debug("Got exception removing old notif listener for attribute " + watchedAttr + " on target " + m_targetID );
            			}

            			// adds a mbean change listener on the attribute for the mbean from the specified ObjectName.
            			try {

            				if(m_logger.isDebugEnabled()){
            					m_logger.debug("Adding ATTRIBUTE CHANGE notif listener for attribute " + watchedAttr + " on target " + m_targetID + " on mbean " + m_metric);
            				}
            				if (watchedAttr != null){	

            					mbsc.addNotificationListener(
            							new ObjectName(m_metric),
            							m_connNotifListener,
            							nf,
            							new JMXFetchletNotifHandback(m_targetID, 
            									m_context,
            									m_expeditedResponseTargetKey,
            									m_expeditedResponseTargetKeyVal,
            									m_expeditedResponseStatusKey));

            					if (m_logger.isDebugEnabled())
            						m_logger.debug("Added ATTRIBUTE CHANGE notif listener for attribute " + watchedAttr + " on target "  + m_targetID + " on mbean " + m_metric); 

            				} 
            				else {
            					if(m_logger.isDebugEnabled()){
            						m_logger.debug("No attribute filter");
            					}
            					mbsc.addNotificationListener(
            							new ObjectName("oracle.as.management.mbeans.opmn:name=instance1,type=opmn"),
            							m_connNotifListener,
            							null,
            							new JMXFetchletNotifHandback(m_targetID, 
            									m_context,
            									m_expeditedResponseTargetKey,
            									m_expeditedResponseTargetKeyVal,
            									m_expeditedResponseStatusKey));

            					if (m_logger.isDebugEnabled())
            						m_logger.debug("Added generic notif listener for attribute " + watchedAttr + " on target "  + m_targetID 
            								+ " on mbean  oracle.as.management.mbeans.register:type=register"); 
            				}

            			} catch (Exception ex){
            				if(m_logger.isDebugEnabled()){
            					m_logger.debug("Exception on adding ATTRIBUTE CHANGE notif listener for attribute " + watchedAttr + " on target " + m_targetID + " on mbean " + m_metric, ex);
            				}
            			}
            		}
            		catch (Exception eee){
            			if(m_logger.isDebugEnabled()){
            				m_logger.debug("Exception creating attribute change notification filter for  " + watchedAttr + " on target " + m_targetID + " on mbean " + m_metric, eee);
            			}
            		}
            	}
            }
        }
    

        if ( ( m_server == null ) && ( m_jmxc != null ) )
        {
            // Get an MBeanServerConnection
            m_server = m_jmxc.getMBeanServerConnection();
            if ( m_logger.isDebugEnabled() && ( m_server  != null ) )
                m_logger.debug( "Connected to " +
                        m_server.toString() );
        }

        return m_server;
    } // end connectJVM

    public void removeConnectorFromCache()
    {
        try
        {
            if ( m_logger.isDebugEnabled() ) {
                m_logger.debug( "Request to close JMX Connector to connector server: " + m_serviceURL +
                        " when collecting metric " + this.getQualifiedMetricName());
            }

            if(url == null){
            	return;
            }
            JMXConnector mconn =  m_JMXConnectorCache.get( url.toString() + m_credKeyString );
            
            // Ensure the connector is no longer valid before we close
            try 
            {
              // Do nothing, to check if exception arises
              mconn.getConnectionId();
              if ( m_logger.isDebugEnabled() )
                  m_logger.debug( "Not closing JMX Connector to connector server: " 
                		  + m_serviceURL + " since connection seems okay." );
            return;
            }
            catch (Exception exx)
            {
            	mconn = m_JMXConnectorCache.remove( url.toString() + m_credKeyString );
            	if ( m_logger.isDebugEnabled() )
            		m_logger.debug( "Closing JMX Connector to connector server: " + m_serviceURL );
            	removeCachedMetricServiceMBeanName( url.toString());
                if ( m_logger.isDebugEnabled() )
                    m_logger.debug( "Removed cached  Metric Service MBean for " + m_serviceURL );
            	m_jmxc = null;
            	m_server = null;
            	if(mconn != null){
            		mconn.close();
            		m_logger.warn( "Closed JMX Connector to server: " + m_serviceURL );
            	}
            	return;
            }
        }
        catch ( Exception exe )
        {
            if ( m_logger.isDebugEnabled() )
                m_logger.debug( "Exception closing JMX Connector to connector server: " + m_serviceURL );
        }
    }

    // Private methods

    private JMXConnector connectWithTimeOut( JMXServiceURL url, Map<String, Object> env, String creds)
    throws Exception
    {
        boolean gotLock = false;
        JMXConnector jmxc = null;
		ReentrantLock lock = m_JMXPerTargetLock.get(url.toString());
        try {
        	if(lock == null){
        		synchronized(m_JMXPerTargetLock){
        			lock =  m_JMXPerTargetLock.get(url.toString());
        			if(lock == null){
                	    lock = new ReentrantLock(true);
                	    m_JMXPerTargetLock.put(url.toString(), lock);
        			}
        		}
        	}
        
        	gotLock = lock.tryLock(m_connectTimeout, TimeUnit.SECONDS);

		
        	if (gotLock == false){
        		jmxc = m_JMXConnectorCache.get(url.toString() + creds);
        		if (jmxc == null){
        			throw new IOException("Failed attempting connection on serviceURL " + url);
        		}
        	} else {
        		jmxc = m_JMXConnectorCache.get(url.toString() + creds);
        		if (jmxc == null){
        			long t1 = System.currentTimeMillis();
        			long t2 = t1;
        			try {
        				jmxc = JMXConnectorFactory.connect(url, env);
        				t2 = System.currentTimeMillis(); 
        				if(t2 - t1 > 10000){
        					m_logger.warn( "JMXConnectorFactory.connect SUCCESSFUL to " + url + " after " + (t2 - t1) + " msec." );
        				}
        				if(jmxc != null){
        					m_JMXConnectorCache.put( url.toString() + creds, jmxc );
        					if (m_isResponseDetectorEnabled) {
        						try {
        							MBeanServerConnection myserver = jmxc.getMBeanServerConnection();
        							NotificationFilterSupport myFilter = new NotificationFilterSupport();
        							myFilter.disableAllTypes();
        							myserver.addNotificationListener(
        									new ObjectName("JMImplementation:type=MBeanServerDelegate"),
        									m_connNotifListener, 
        									myFilter,
        									new JMXFetchletNotifHandback(m_targetID, m_context, null, null, null));
        						} catch (Exception exx){
        							m_logger.debug("Exception adding notification listener on MBeanServerDelegate for target " +  m_targetID);
        						}
        					}
        				}


        			} catch (Exception cex){
        				t2 = System.currentTimeMillis();
        				if(t2 - t1 > 10000){
        					m_logger.warn("JMXConnectorFactory.connect to "
        							+ url + " FAILED after " + (t2 - t1)
        							+ " msecs from Thread " + Thread.currentThread() + " with exception " +  cex);
        				}
        				if (cex instanceof IOException)
        					throw JMXExceptionUtil.filterWLSIOException((IOException) cex);
        				else
        					throw cex; // our handling applies to only IOEx for now
        			}
        		}
        	}
        } finally {
        	if (gotLock) {
        		lock.unlock();
        	}
        }
        return jmxc;
    }

    private JMXConnector createJMXConnectorInCache( JMXServiceURL url, Map<String, Object> env, String credString ) throws Exception
    {
        JMXConnector jmxc = m_JMXConnectorCache.get( url.toString() + credString );

        if ( jmxc != null )
            return jmxc;
        if ( m_logger.isDebugEnabled() )
        {
            // keep passwords out of the log
            Map<String, Object> debugMap = new HashMap<String, Object>(env);
            debugMap.remove("java.naming.security.credentials");
            debugMap.remove("javax.net.ssl.trustStorePassword");
            m_logger.debug("Connecting  for serviceURL " + url + " with map " + debugMap);
        }
        
        jmxc = connectWithTimeOut( url, env, credString );
        
        if ( m_logger.isDebugEnabled() )
            m_logger.debug("Created JVMJMXConnector for serviceURL" + url);
        
        return jmxc;
    }

    public static String[] StringToStringArray( String str, String separator )
    {
        if ( str != null )
            return str.split( separator );
        return null;
    }
    public static String[] escapedStringToStringArray(String str, String separator, String escapeChar) {
		if (escapeChar != null && str.indexOf(escapeChar) > 0) {
			StringTokenizer st = new StringTokenizer(str, separator, true);
			String thisSubString = null;
			StringBuilder prevSubString = new StringBuilder();
			ArrayList<String> retArray = new ArrayList<String>();
			boolean prevIsSeparator = false;

			while (st.hasMoreTokens()) {
				thisSubString = st.nextToken();

				if (thisSubString.equals(separator)) {
					if (prevIsSeparator) {
						// write the previous buildup sub-string as is as a
						// separate array element
						retArray.add(prevSubString.toString());
						prevSubString = new StringBuilder();
					}
					prevIsSeparator = true;
				} else {
					prevIsSeparator = false;
					if (thisSubString.endsWith(escapeChar)) {
						// Replace the escapeChar with the separator
						if (st.hasMoreTokens()) {
							prevSubString.append(thisSubString.substring(0,
									thisSubString.length() - 1)
									+ separator);
						}

						else {
							prevSubString.append(thisSubString);
						}
					} else {
						if (prevSubString.length() > 0) {
							retArray.add(prevSubString.toString()
									+ thisSubString);
							prevSubString = new StringBuilder();
						} else
							retArray.add(thisSubString);
					}

				}
			}
			if (prevSubString.length() > 0)
				retArray.add(prevSubString.toString());
			String[] ret = new String[retArray.size()];
			retArray.toArray(ret);
			return ret;
		} else
			return str.split(separator);
	}

    public String getMetricServiceArgumentString( String operationName, String dmsTable,
            String topologyNodeID,
            String admlMap, String admlString,
            String useCache, String aggServer )
    {
        StringBuilder argString = new StringBuilder();
        
        argString.append("<arguments>");
        if ( operationName.equals( "queryTablesInOpenType" ) )
        {
            argString.append("<argument type=\"java.lang.String\">");
            argString.append("<value>");
            if ( admlString != null )
            {
                argString.append("<![CDATA[");
                argString.append(admlString);
                argString.append("]]>");
            }
            argString.append("</value>");
            argString.append("</argument>");
        }
        argString.append("<argument type=\"[Ljava.lang.String;\">");
        argString.append("<value>");
        argString.append(dmsTable);
        argString.append("</value>");
        argString.append("</argument>");
        // Start Index should always be 0
        argString.append("<argument type=\"long\">");
        argString.append("<value>0</value>");
        argString.append("</argument>");

        // Max rows also 0
        argString.append("<argument type=\"long\">");
        argString.append("<value>0</value>");
        argString.append("</argument>");
        argString.append(admlMap);
        argString.append("<argument type=\"[Ljava.lang.String;\">");
        if ( topologyNodeID != null )
        {
            String[] topoIds = topologyNodeID.split(",");
            for ( int p = 0; p < topoIds.length; p++ )
            {
                argString.append("<value>");
                argString.append(topoIds[p].trim());
                argString.append("</value>");
            }
        }
        else
        {
            argString.append("<value>");
            argString.append("</value>");
        }
        argString.append("</argument>");

        // Query options map: row query type, plus optional cache and aggregate server settings
        argString.append("<argument type=\"java.util.Map\">");
        argString.append("<value>");
        argString.append("<item>");
        argString.append("<key>oracle.dms.jmx.querytype</key>");
        argString.append("<value type=\"java.lang.String\">rows</value>");
        argString.append("</item>");
        if ( useCache != null )
        {
            argString.append("<item>");
            argString.append("<key>oracle.dms.jmx.usecache</key>");
            argString.append("<value type=\"java.lang.String\">");
            argString.append(useCache);
            argString.append("</value></item>");
        }
        if ( aggServer != null )
        {
            argString.append("<item>");
            argString.append("<key>oracle.dms.jmx.aggregateservers</key>");
            argString.append("<value type=\"java.lang.String\">");
            argString.append(aggServer);
            argString.append("</value></item>");
        }

        argString.append("</value>");
        argString.append("</argument>");

        argString.append("</arguments>");

        return  argString.toString();
    }

    public boolean isMetricService()
    {
        return m_isMetricService;
    }

    public boolean getPropagateIOException()
    {
        return m_propagateIOEx;
    }
    
    
    public String getCachedMetricServiceMBean(String m_serviceURL){
	
    	String metricServiceMBean=null;
    	if(m_serviceURL != null){
    		
    		metricServiceMBean=m_metricServiceMBeanCache.get(m_serviceURL);
    			
    	}    	
    	return metricServiceMBean;
    }
    public String removeCachedMetricServiceMBeanName(String m_serviceURL) {

    	String metricServiceMBean=null;
    	
    	if(m_serviceURL != null){
    		
    		metricServiceMBean=m_metricServiceMBeanCache.remove(m_serviceURL);
    		if(m_logger.isDebugEnabled() && metricServiceMBean != null)
    			m_logger.debug("Removed cached MetricService MBeanName " + metricServiceMBean + " for serviceURL="+m_serviceURL);
    		
    	}    	
    	return metricServiceMBean;
    	
    }
    
    public void cacheMetricServiceMBean(String m_serviceURL, String mbeanName) {

    	if((m_serviceURL != null) && (mbeanName != null)){
    	 Object oldVal = ((ConcurrentHashMap<String, String>) m_metricServiceMBeanCache).putIfAbsent(m_serviceURL, mbeanName);	
         if(m_logger.isDebugEnabled() && oldVal == null)
        	 m_logger.debug("Cached MetricService MBean " + 
     			   mbeanName + " for serviceURL " + m_serviceURL);
    	}	
    }
    
    public void setMetricServiceMBeanName(){
    	 
    	m_metric = getCachedMetricServiceMBean(m_serviceURL);
    
    	if(m_metric == null) {

        	if ( m_metricSource.equalsIgnoreCase( WEBLOGIC_ID ))
        	{
        		if( (m_serviceURL != null && m_serviceURL.indexOf( "mbeanservers.domainruntime" ) > 0) || 
        				(m_service != null && m_service.indexOf( "mbeanservers.domainruntime" ) > 0) ) {
        			// Domain runtime: use the AggreSpy MBean
        			m_metric = WEBLOGIC_METRIC_SERVICE_MBEANNAME;
        		} else {
        			m_metric=WEBLOGIC_METRIC_SERVICE_MBEANNAME_MANAGED_SERVER;
        		}
        	}
        	else
        	{     			
        			m_metric = METRIC_SERVICE_MBEANNAME;
        	}
        
        }
        	
    }
    
    // Joins the credentials with "+" to form a cache key
    private static String createCredKeyString(String[] creds) 
    {
        StringBuffer sb = new StringBuffer();
        if (creds != null)
        {
            for(int i=0; i < creds.length; i++)
            {
                sb.append(creds[i]);
                // add the delimiter
                if (i < creds.length - 1)
                    sb.append("+");
            }
        }
        return sb.toString();
    }
}
