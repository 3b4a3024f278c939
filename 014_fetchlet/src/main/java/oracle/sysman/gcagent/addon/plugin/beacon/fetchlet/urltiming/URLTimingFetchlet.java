/*
 * Plays a scripted HTTP transaction for the agent's data collection framework and reports its
 * timings as a collection result. getMetric builds a Request from the target properties, sets up
 * socket factories, then calls getMetricEx once per attempt, retrying while an attempt completes
 * without internal error but reports the transaction as down. getMetricEx walks each playable step
 * through fetchStep, which fetches the page with fetch, scans it with scanDocument, follows HTTP
 * and meta redirects through handleRedirect, recurses into frames and loads contained elements
 * with fetchElement. Per-step PageStat objects are folded into a TxnStat, and values captured from
 * forms, links and pattern matches are stored as Context variables for later steps. The interrupt
 * flag set by interruptFetchlet is read only between attempts.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import HTTPClient.ModuleException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.InterruptableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.internal.CancellationChecker;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;

/**
 * URLTimingFetchlet class file.
 *
 * Plays the steps of a URL transaction described by the request properties
 * and returns the timing metrics as a collection result.
 */
public class URLTimingFetchlet implements InterruptableFetchlet
{
	/**
	 * Written by interruptFetchlet and read by the retry loop in getMetric, which may run on
	 * another thread, hence volatile. It is tested only at the top of each attempt, so an attempt
	 * already playing runs to its end.
	 */
	private volatile boolean isInterruptedByAgent = false;
	
	/* class constants */
	public static final int HTTP_OK = 200;
	public static final int NO_CONTENT = 204;
	public static final int	HTTP_REDIRECT = 302;
	public static final int HTTP_PERMANENT_REDIRECT = 301;
	public static final int HTTP_SEE_OTHER = 303;
	public static final int HTTP_TEMP_REDIRECT = 307;
	/**
	 * Pseudo HTTP status that checkForFailure writes into an ElementStat when a failure string
	 * matches; the status description is then HTTP_EXT_VAL_FAILURE_STR, a colon and the quoted
	 * match, trimmed to 256 characters.
	 */
	public static final int HTTP_EXT_VAL_FAILURE = 902;
	public static final String HTTP_EXT_VAL_FAILURE_STR = "Failure string matched";
	public static final int HOST = 1024;
	public static final int	STEPS = 100;
	public static final int ELEMENTS_PER_PAGE = 100;
	/**
	 * getSlmMessageIdHeader caps the reported step index at one below this value, so a step index
	 * of 250 is sent as sid=199.
	 */
	public static final int PAGES_PER_TRANS = 200;
	public static final int STATUS_DESC = 512;
	public static final int	MAX_STEP_ID_LENGTH = 3;
	/**
	 * FAIL, SUCCESS and STOP are the return codes passed between fetch, fetchStep, fetchElement
	 * and scanDocument. STOP means the page was judged down (network error, timeout or failure
	 * string) while the run itself worked, so playback stops without an exception; FAIL means an
	 * internal error and ends the attempt with an exception in getMetricEx.
	 */
	public static final int FAIL = -1;
	public static final int SUCCESS = 0;
	public static final int STOP = 1;
	/**
	 * UP and DOWN are the status values stored in ElementStat and PageStat. UP shares the value 1
	 * with STOP, so comparing a status against STOP, as getMetric does, is the same as comparing
	 * it against UP.
	 */
	public static final int UP = 1;
	public static final int DOWN = 0;
	public static final int MAX_ERROR_STRING = 1024;
	public static final int MAX_URL_LEN = 824;
	public static final String UTF8 = "utf-8";
	
	/* logging categories */
	public static final String CATEGORY_NAME = "fetchlets.URLTiming";
	public static final String REQ_CATEGORY_NAME = "fetchlets.URLTiming_request";
	public static final String RES_CATEGORY_NAME = "fetchlets.URLTiming_result";
	public static final String HTML_CATEGORY_NAME = "fetchlets.URLTiming_html";
	
	/* static strings */
	public static final String COLON_DELIM = ":";
	public static final String COMMA_DELIM = ",";
	/**
	 * REG_TXT and REG_EX pick literal or regular-expression matching for success and failure
	 * strings, with REG_TXT filled in when no modes are given. URL_ENCODE, RAW_TXT,
	 * CHAR_REF_DECODE and CHAR_REF_DECODE_AND_URL_ENCODE pick how checkForVariableMatches
	 * transforms a captured value, with URL_ENCODE as the fill-in mode there.
	 */
	public static final String REG_TXT = "regularText";
	public static final String REG_EX = "regex";
	public static final String URL_ENCODE = "urlEncode";
	public static final String RAW_TXT = "rawText";
	public static final String CHAR_REF_DECODE = "charRefDecode";
	public static final String CHAR_REF_DECODE_AND_URL_ENCODE = "charRefUrlEncode";
	
	/* properties object parameter names */
	private static final String INTERNET_CERT_LOC = "internetCertLoc";
	
	/* static patterns */
	private static final String HTML_C_T_TOKEN = "html";
	/**
	 * parseContentType tests these tokens with contains, in the order html, image, javascript,
	 * css, xml, then text, so the first hit wins: "application/xhtml+xml" is classed as HTML and
	 * "text/css" as a stylesheet, while "text/plain" falls through to OTHER but is still marked as
	 * text.
	 */
	private static final String IMAGE_C_T_TOKEN = "image";
	private static final String JS_C_T_TOKEN = "javascript";
	private static final String CSS_C_T_TOKEN = "css";
	private static final String TEXT_C_T_TOKEN = "text";
	private static final String XML_C_T_TOKEN = "xml";
	
	/**
	 * Read from redirect responses in fetch and combined with the request URL by
	 * HTMLParser.makeURL to give the URL that fetchStep or fetchElement follows next.
	 */
	private static final String LOCATION_HEADER = "Location";
	/**
	 * Name of the request header added in fetch when the context enables it; its value is built by
	 * getSlmMessageIdHeader.
	 */
	private static final String SLM_MESSAGE_ID_HEADER = "x-oracle-slm-message-id";
	private static final String NO_CACHE = "no-cache";
	
	/** Content-Type header name */
	private static final String CONTENT_TYPE = "content-type";
	/** The form encoding type for posting data. */
	private static final String APPLICATION_URLENCODED = "urlencoded";
	
	/**
	 * fetchStep increments the depth before testing it, and the top-level call starts at 0, so
	 * nesting levels 1 to 24 run and level 25 throws. Frames, iframes, HTTP redirects and meta
	 * redirects all share this one counter.
	 */
	private static final int MAX_RECURRSION_DEPTH = 25;
	/**
	 * Per-element cap in fetchElement; the counter is pre-incremented, so 25 redirects are
	 * followed and the 26th makes the element fail.
	 */
	private static final int MAX_REDIRECTS = 25;
	/**
	 * Chunk size handed to ConnectionUtility.readElement when the body is drained without being
	 * kept for scanning.
	 */
	private static final int READ_CHUNK_SIZE = 4096;
	
	/**
	 * Values of the redirectType argument of handleRedirect, which tags the new step with the
	 * REDIRECT or META_REDIRECT request mode.
	 */
	private static final int HANDLE_HTTP_REDIRECT = 0;
	private static final int HANDLE_META_REDIRECT = 1;
	
	/** "matchGroup" count that is allowed to reference into match result. */
	private static final int MAX_MATCH_GROUP_COUNT = 9;
	
	/**
	 * Shared class logger used by the instance methods and the static debug helper.
	 */
	private static final Logger g_logger = LoggerFactory
        .getLogger(URLTimingFetchlet.class);
	
	/**
	 * Returns a fixed result of one row with a single numeric column of 100.0; it sends no request
	 * and ignores every argument except the factory.
	 */
	public CollectionResult getMetricTest( Properties request,
    				ArrayList<Fetchlet.ColumnDesc> columnDesc, CollectionFactory factory,
    				/* agent passes the Environment component */
    				FetchletContext context,
    				/* agent passes the TargetId */
    				TargetID targetid,
    				/* agent passes credentials for this target */
    				Map<String, Credential> credentials)
	throws FetchletException
	{
		Logger logger = LoggerFactory.getLogger(URLTimingFetchlet.class);
		logger.debug("Entry into new URLTimingFetchlet");
		
		CollectionResult result = factory.newRawCollectionResult();
		CollectionRow resultRow = factory.newCollectionRow( );
		CollectionNumericValue timingNum = new CollectionNumericValue( 100.0 );
		resultRow.addCollectionRowColumn( timingNum );
		result.addCollectionRow( resultRow );
		return result;
	}
	
	/**
     * Entry point for the data collection framework.
     * <p/>
     * Plays the transaction described by the request properties, retrying it
     * while it runs without error but reports the transaction as down.
     *
     * @param request -- Properties object containing the properties of a single target.
     * @param columnDesc -- not used
     * @param factory -- creates the {@link CollectionResult} returned by this method.
     * @param context -- gives access to the agent environment.
     * @param targetid -- target ID of the target being fetched.
     * @param credentials -- credentials of the target being fetched (not used).
     *
     * @return the collection result of the last run.
     * @throws FetchletException when the fetchlet fails.
     */
    public CollectionResult getMetric( Properties request,
    				ArrayList<Fetchlet.ColumnDesc> columnDesc, CollectionFactory factory,
    				/* agent passes the Environment component */
    				FetchletContext context,			
    				/* agent passes the TargetId */
    				TargetID targetid,			
    				/* agent passes credentials for this target */
    				Map<String, Credential> credentials) throws
    													 FetchletException {
        debug("Entry into new URLTimingFetchlet");
        /**
         * create request object and pass in the Properties object to init the request object
         * print out the request object
         */
		String errorMsg = null;
		
        // A request that cannot be initialised ends the collection before any socket setup or
        // network activity.
        Request req = new Request();
        if (req.init(request) == FAIL) {
            errorMsg = "getMetric: cannot initialize the Request object.";
            throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, errorMsg);
        }
        
        req.print();
        
        // The loop below runs at most numRetries + 1 attempts, so a value of 2 allows up to three
        // attempts; a negative value runs none and returns null.
        int numRetries = req.getNumRetires();
        int retryInterval = req.getRetryInterval();
        
        /**
         * initialize the execution
         */
        GetMetricExResult gmeRes = null;
        
        CollectionResult result = null;
        int status = 0;
        int errorCode = 0;
        // Both directories are handed to the DiagnosticLog created in each attempt; getScriptsDir
        // yields null when the request has no scriptsDir property.
        String fetchletStateDir = getFetchletStateDir(context);
        String scriptsDir = getScriptsDir(request);
        int totalRetries = 0;
        
        try{
        	// Socket factories are prepared once per collection, before any attempt, from the
        	// internetCertLoc request property, which is null when absent.
        	ConnectionUtility.initSocketFactories(getInternetCertLoc(request));
        }catch(Exception e){
			errorMsg = "getMetric: Error initializing socket factories";
			throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, errorMsg, e);
		}
        
        // An interrupt only prevents the next attempt; if the flag is already set on entry, no
        // attempt runs and the method returns null.
        while(numRetries >= 0 && !isInterruptedByAgent){
        	// getMetricEx throws FetchletException on internal errors, which leaves this method at
        	// once without further retries.
        	gmeRes = getMetricEx(req, fetchletStateDir, scriptsDir, factory);
        	status = gmeRes.getStatus();
        	errorCode = gmeRes.getResult();
        	result = gmeRes.getMetricResult();
        	
        	/* retry only while the run has no error and the transaction is down */
        	if(errorCode != SUCCESS || status != DOWN){
        		break;
        	}
        	
        	// Trace with numRetries 1: the first attempt is down, numRetries becomes 0 and
        	// totalRetries 1, the thread sleeps and a second attempt runs; if it is down too,
        	// numRetries drops to -1, no sleep follows and the loop ends with the second attempt's
        	// result.
        	numRetries--;
        	totalRetries++;
        	
        	if(numRetries >= 0){
        		try {            
        			
        			debug(String.format("getMetric: before sleep new Date().getTime = %d.", new Date().getTime()));
        						
        			// The retry interval is taken as milliseconds, as Thread.sleep expects.
        			Thread.sleep(retryInterval);
        			
		            
		        } catch(InterruptedException e) {
		            // When the sleep is interrupted the agent's cancellation check runs; if it
		            // returns normally, the next attempt proceeds at once.
		            CancellationChecker.checkCancellation();
		        }
		        debug(String.format("getMetric: retrying ... number %d. time now is new Date().getTime = %d.", totalRetries, new Date().getTime()));
        	}
        }
        
        // STOP equals UP, so this logs only when a retried transaction finally came up.
        if(totalRetries > 0 && status == STOP){
        	debug(String.format("getMetric: success after %d retries.", totalRetries));
        }
                	
        // Result of the last attempt run, which is still a down result when the retries ran out.
        return result;
    }
    
    /**
     * Only 301, 302, 303 and 307 count as redirects; any other 3xx code, such as 304, is treated
     * as a normal response by the callers.
     */
    public static boolean isRedirect(int httpStatusCode) {
    	boolean isRedirect = false;

    	switch (httpStatusCode) {
    	
    	case HTTP_REDIRECT:
    	case HTTP_PERMANENT_REDIRECT:
    	case HTTP_SEE_OTHER:
    	case HTTP_TEMP_REDIRECT:
    		isRedirect = true;
    		break;
    	default:
    		break;
    	}
    	return isRedirect;
    }
    
    /**
     * Null when the request has no scriptsDir property.
     */
    private String getScriptsDir(Properties request){
    	return request.getProperty("scriptsDir");
    }
    
	private String getFetchletStateDir(FetchletContext context){
		
		// Read from the agent environment exposed through the fetchlet context.
		return context.getEnvironment().getProperty("FETCHLET_STATE_DIR");
	}
	
	private String getInternetCertLoc(Properties request){
		return request.getProperty(INTERNET_CERT_LOC);
	}
	
	/**
	 * Carries one attempt's outcome from getMetricEx to getMetric: an error code, the transaction
	 * status that drives the retry decision, and the collection result to return.
	 */
	private static class GetMetricExResult{
		int result;
		int status;
		CollectionResult metricResult;
		
		public GetMetricExResult(int result, int status,
				CollectionResult metricResult) {
			super();
			this.result = result;
			this.status = status;
			this.metricResult = metricResult;
		}

		private int getResult() {
			return result;
		}

		private void setResult(int result) {
			this.result = result;
		}

		private int getStatus() {
			return status;
		}

		private void setStatus(int status) {
			this.status = status;
		}

		private CollectionResult getMetricResult() {
			return metricResult;
		}

		private void setMetricResult(CollectionResult metricResult) {
			this.metricResult = metricResult;
		}
		
	}
	
	/**
	 * Plays the whole transaction once with a new Context and TxnStat, adding one PageStat per
	 * playable step, and returns the built result with the transaction status. Every internal
	 * failure ends the diagnostic log, deletes the context and throws, so a caller only ever sees
	 * a completed attempt; a page that is down is recorded as a status, not thrown.
	 */
	private GetMetricExResult getMetricEx(Request req, String fetchletStateDir, String scriptsDir, CollectionFactory factory) throws FetchletException{
        
		/**
		 * context object
		 */
		GetMetricExResult resultObj = new GetMetricExResult(0,0,null);
		Context ctx = null;
		CollectionResult metricResult = null;
		
		int errorCode = 0;
		
		/**
		 * transaction
		 */
		TxnStat transStat = null;
        	        
        /**
         * load constants
         */
        ctx = new Context(req);
        // Constants are written into the context variables before any step is played, so they are
        // in place when the first step's URL and post data are assembled.
        if (loadConstants(req, ctx) == FAIL) {
        	resultObj.setResult(FAIL);
        	// transStat is still null here, so only the diagnostic log and context are cleaned up
        	// before the exception.
        	cleanUpGetMetricEx(ctx, resultObj, transStat, metricResult);
        	throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
        			"getMetricEx: could not load execution constants.");
        }
          
        transStat = new TxnStat();
        
        /**
         * add transaction-level success strings.
         */
        if (req.getSuccessList() != null) {
            /*add transaction-level success strings to the transaction statistic handling object.*/
        	transStat.getSuccessStringList().addAll(req.getSuccessList());
            
        	// The transaction-level success strings and their modes go into the TxnStat lists; if
        	// modes are missing, checkForSuccessStrings later treats every string as literal text.
        	if (req.getSuccessModeList() != null) {
                transStat.getSuccessStringModeList().addAll(req.getSuccessModeList());
            } else {
            	g_logger.debug("getMetricEx: success string list from request object lacks accompanying mode list.");
            }
        }
        
        
        // Each step's total time is compared with this value after its metrics are computed.
        int timeout = ctx.getTimeout();
        
        
        /*
        	Initialize diagnostic logging service
        */
        ctx.setDiagnosticLog(new DiagnosticLog(req.getRunId(), fetchletStateDir, scriptsDir));
        try{
        	ctx.getDiagnosticLog().start(req.getKeyPart1(), req.getKeyPart2());
        }catch(IOException e){
        	g_logger.error("Unable to write diagnostic log.", e);
        }
        
        /*
         * Loop through steps
         */
        int ndx = 0;
        StepDefinition step = null;
        String url = null;
        PageStat stepStat = null;
        int ret = SUCCESS;
        
        debug("getMetricEx:", req.getServiceName(), COLON_DELIM, req.getKeyPart1(), "  Number of Steps >>" + req.getTransDef().getNumSteps());
        // Steps whose request mode is not playable are skipped entirely and produce no PageStat.
        for (ndx = 0; ndx < req.getTransDef().getNumSteps(); ndx++) {
        	step = req.getTransDef().getSteps()[ndx];
        	debug("getMetricEx:", req.getServiceName(), COLON_DELIM+req.getKeyPart1(), "  Step Name >>"+ step.getStepName(), " Step URL >>", step.getURL());
        	
        	/* only playable steps are fetched */
        	if (Request.modeIsPlayable(step.getRequestMode())) {   
                // The URL is resolved now, after earlier steps may have rewritten this step's URL
                // through substituteLinks or filled variables it refers to.
                url = ctx.getURL(step);
                // A null parent marks this PageStat as a top-level page; frames and redirects
                // below it get this one as parent.
                stepStat = new PageStat(url, null);
                stepStat.setRequestStep(step);
                
                /* add page-level success strings to pageStat. */                
                if (step.getSuccessList() != null) {
                    stepStat.getPageSuccessStrings().addAll(step.getSuccessList());
                    
                    if (step.getSuccessModeList() != null) {
                        stepStat.getPageSuccessStringModes().addAll(step.getSuccessModeList());
                    } else {
                        g_logger.debug("getMetricEx: success string list from step object lacks accompanying mode list.");
                    }
                }
                
                /* copy transaction-level list to stepStat */
                stepStat.setTxnSuccessStrings(transStat.getSuccessStringList());
                stepStat.setTxnSuccessStringModes(transStat.getSuccessStringModeList());
                
                // The forms list is filled by HTMLParser while the page and its frames and
                // redirects are scanned, and is consumed by substHiddenParams after the step.
                boolean processForms = true;
                
                /** array that all forms on the page would be recorded in**/
                ArrayList<HTMLForm> forms = new ArrayList<HTMLForm>();
                
                /*recursively process document and its contained elements*/
                debug("getMetricEx: before calling fetchStep ", req.getServiceName(), COLON_DELIM,
                		req.getKeyPart1(), "  Step Name >>", step.getStepName(), " Step URL>>", step.getURL());
                
                // Depth starts at 0 and fetchStep raises it to 1 for the top-level page.
                ret = fetchStep(ctx, step, stepStat, 0 , processForms, forms);
                
                // FAIL here means an internal error and ends the attempt; a page that is merely
                // down comes back as SUCCESS or STOP and is recorded below.
                if (ret == FAIL) {
                	resultObj.setResult(FAIL);
                	cleanUpGetMetricEx(ctx, resultObj, transStat, metricResult);
                    String errorMsg = String.format("getMetricEx: error fetching step. url = %s", url);
                    logMessage(ctx.getDiagnosticLog(), step, url, errorMsg);
                    throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, errorMsg);
                }
                
                /*compute metric stats for step*/
                stepStat.computeMetrics(step, req.getNumThreads());
                
                /*make sure total time is less than the timeout value*/
                if (stepStat.getStatus() == 1 && stepStat.getTotalTime() > timeout) {
                    /*we only care if it would have succeeded, otherwise we're already a failure*/
                    
                    String errorString = String.format("Total time %d exceeded the timeout %d. url = %s", stepStat.getTotalTime(), timeout, url);
                    // Only a step that would have been up is turned down for slowness; for
                    // example, with a timeout of 3000 a step taking 4500 becomes DOWN with a
                    // description naming both times.
                    logMessage(ctx.getDiagnosticLog(), step, url, errorString);
                    stepStat.setStatus(0);  /* DOWN */
                    stepStat.setStatusDesc(errorString);
                }
                
                /*add page stats to transaction stats*/
                if (transStat.addPageStat(stepStat) == FAIL) {
                    // A PageStat that cannot be added to the transaction ends the attempt with the
                    // same cleanup as other internal errors.
                    resultObj.setResult(FAIL);
                    cleanUpGetMetricEx(ctx, resultObj, transStat, metricResult);
                    String errorMsg = String.format("getMetricEx: error adding page stat. url = %s", url);
                    logMessage(ctx.getDiagnosticLog(), step, url, errorMsg);
                    throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, errorMsg);
                }
                
                /*check if failure occurred and if we should advance to next step (status comparison 9 stops at a failing step)*/
                if (ret == STOP || (stepStat.getStatus() == 0 && req.getStatusComp() == 9)) {
                	// STOP from fetchStep ends playback after recording the step; with status
                	// comparison 9 an ordinary down page ends it as well, and the remaining steps
                	// are not played.
                	String message = String.format("getMetricEx: skipping rest of the steps as failure detected. url = %s, stepName = %s", url, step.getStepName());
                	debug(message);
                	logMessage(ctx.getDiagnosticLog(), step, url, message);
                	break;
                }
                
                /*substitute hidden form parameters for string variables in subsequent steps*/
                if (forms != null) {
                    // Hidden form values seen on this step are stored for later steps before the
                    // next step is played; a new forms list is created for each step, so values
                    // from one step never mix with another's.
                    if (substHiddenParams(req, ndx, forms, ctx) == FAIL) {
                    	resultObj.setResult(FAIL);
                    	cleanUpGetMetricEx(ctx, resultObj, transStat, metricResult);
                        String errorMsg = String.format("getMetricEx: failed during hidden param substitution. url = %s", url);
                        logMessage(ctx.getDiagnosticLog(), step, url, errorMsg);
                        throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, errorMsg);
                    }
                    forms = null;
                }
            }

        }
        
        /*
		All steps processed
         */
		if (transStat.computeMetrics(req.getStatusComp(), req.getKeyPart1()) == FAIL) {
		    // The diagnostic message uses the last step examined by the loop above.
		    resultObj.setResult(FAIL);
			String errorMsg = "getMetricEx: error computing results to metrics.";
			logMessage(ctx.getDiagnosticLog(), step, ctx.getURL(step), errorMsg);
			cleanUpGetMetricEx(ctx, resultObj, transStat, metricResult);
            throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, errorMsg);
		}
		
        // Writes the transaction statistics to the debug log under the TXN label.
        transStat.print("TXN",null);
        
        /** 
         * Create the result
         */
        try{
        	// The collection result is built from the finished TxnStat and the request, which
        	// holds the keys and metric settings.
        	resultObj.setMetricResult(transStat.buildMetricResult(req, factory));
		} catch (TxnStat.MetricConversionException e) {
			resultObj.setResult(FAIL);
			String errorMsg = "getMetricEx: error producing collection result object.";
			logMessage(ctx.getDiagnosticLog(), step, url, errorMsg);
			cleanUpGetMetricEx(ctx, resultObj, transStat, metricResult);
			throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, errorMsg);
		}
		metricResult = resultObj.getMetricResult();
        
        
		// Ends the diagnostic log, deletes the context and copies the transaction status into
		// resultObj, which is what getMetric reads to decide on a retry.
		cleanUpGetMetricEx(ctx, resultObj, transStat, metricResult);
		
		// On this path the result is SUCCESS; every failing path above throws instead of
		// returning.
		resultObj.setResult(errorCode);
		return resultObj;
	}
	
	/**
	 * Diagnostic write errors are only logged, so a broken diagnostic log never changes the
	 * outcome of a fetch.
	 */
	private void logMessage(DiagnosticLog dLog, StepDefinition step, String url, String errorMessage){
		try{
			dLog.logMessage(step, url, errorMessage);
		}catch(IOException e){
			g_logger.error("Unable to write output message.", e);
		}
	}
	
	/**
	 * Shared exit step of getMetricEx: closes the diagnostic log before deleting the context, then
	 * copies the transaction status (when a TxnStat exists) and the given metric result into the
	 * outcome object.
	 */
	private void cleanUpGetMetricEx(Context ctx, GetMetricExResult gmeRes, TxnStat transStat, CollectionResult metricResult){
		if(ctx != null){
			try{
				ctx.getDiagnosticLog().end();
			}
			catch (IOException e) {
				g_logger.error("cleanUpGetMetricEx: could not write to diagnostic log.", e);
			} 
			ctx.delete();
		}
		if(transStat != null){
			gmeRes.setStatus(transStat.getStatus());
		}
		gmeRes.setMetricResult(metricResult);
	}
	
	/**
	 * Fetches one page and everything on it, returning SUCCESS, STOP or FAIL. The order is fetch,
	 * scan for failure and success strings, then either follow an HTTP redirect or process the
	 * page's links and contained elements, recursing for frames and meta redirects. Only FAIL from
	 * nested work is passed upward; a STOP inside a frame or element ends the element loop but the
	 * page still returns SUCCESS.
	 */
	private int fetchStep(Context ctx, StepDefinition step, PageStat pageStat, int depth, boolean processForms, ArrayList<HTMLForm> forms) throws FetchletException {
       
		String errorString = null;
		// The incremented value is what handleRedirect and the frame recursion pass on, so each
		// nesting level adds exactly one.
		depth++;
		String url = ctx.getURL(step);
		
		debug("fetchStep:", ctx.getRequest().getServiceName(), COLON_DELIM, ctx.getRequest().getKeyPart1(), " Step Name >>", step.getStepName(), " Step URL >>", url, " depth >> "+depth);
        
		// Exceeding the depth throws rather than returning FAIL, which ends the whole attempt.
		if (depth >= MAX_RECURRSION_DEPTH) {	/* control recursion depth */
            errorString = String.format("fetchStep: Too many redirects or content to deep. url = %s", url);
            try{
            	ctx.getDiagnosticLog().logMessage(step, ctx.getURL(step), errorString);
            }catch(IOException e){
            	g_logger.error("fetchStep: could not write to diagnostic log.", e);
            }
        	throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, errorString);
        }
        
        // The base page's ElementStat receives the response data of this fetch.
        ElementStat elementStat = pageStat.getBasePage();
        FetchResult fetchRes = null;
        int ret = SUCCESS;
        HTTPDoc document;
        
        // constructHTTP is true, so fetch keeps the body and builds a document whenever the
        // content type is scannable.
        fetchRes = fetch(ctx, step, elementStat, true);
		ret = fetchRes.getResult(); 
		document = fetchRes.getDocument();
		
		if (ret == FAIL) {
		    errorString = String.format("fetchStep: error fetching url %s", url);
		    try{
            	ctx.getDiagnosticLog().logMessage(step, ctx.getURL(step), errorString);
		    }catch(IOException e){
		    	g_logger.error("fetchStep: could not write to diagnostic log.", e);
		    }
		    
		    // A fetch FAIL is an internal error and is passed up for the caller to turn into an
		    // exception.
		    return FAIL;
		} else if (ret == STOP) {
			// STOP from fetch means the page is down (send, read or connect timeout problems) and
			// it is not scanned.
			return ret;
		}
		
		/*the document must be scanned (even if not HTML the document is scanned for literal success strings)*/
        ret = scanDocument(ctx, document, step, elementStat, pageStat, forms);

        // scanDocument returns STOP when a failure string matched; it is returned unchanged so
        // playback stops after this step.
        if (ret != SUCCESS) {
        	errorString = String.format("fetchStep: cannot understand document. url = %s", url);
        	try{
        		ctx.getDiagnosticLog().logMessage(step, ctx.getURL(step), errorString);
        	}catch(IOException e){
        		g_logger.error("fetchStep: could not write to diagnostic log.", e);
        	}
        	return ret;
        }
        
        /*check for "HTTP Redirect"*/
        if (isRedirect(elementStat.getHTTPStatus())) {
        	// The skip setting is read from the request, so it applies to every step of the
        	// transaction.
        	Request req = ctx.getRequest();
        	
        	/* redirects are not followed when the request asks to skip them */
        	if(req.isSkipRedirects()){
        		// With redirects skipped, the redirect response itself stands as the page result.
        		return ret;
        	}
        
            debug("fetchStep:", req.getServiceName(), COLON_DELIM, req.getKeyPart1(), " Step Name >>", step.getStepName(), " Step URL >>", url, " redirect Url is ", elementStat.getHttpRedirectUrl());
            // The redirect target is fetched instead of processing links and elements of the
            // redirect response, and its result is this page's result.
            return handleRedirect(ctx, step, elementStat.getHttpRedirectUrl(), pageStat, HANDLE_HTTP_REDIRECT, depth, processForms, forms);
        } else {
        	/*check if anchors/links need substitution*/
        	ArrayList<HTMLElement> links = null;
        	
        	// Link substitution only runs for HTML documents that produced a link list.
        	if (elementStat.getType() == ElementStat.Type.HTML && (links=document.getDocumentLinks()) != null) {	
            	ret = substituteLinks(ctx, ctx.getRequest(), links, step.getStepIndex());
            	
            	if (ret == FAIL) { 
            		errorString = String.format("fetchStep: error substituting links. url = %s", url);
            	    try{
                        ctx.getDiagnosticLog().logMessage(step, ctx.getURL(step), errorString);
            	    }catch(IOException e){
            	    	g_logger.error("fetchStep: could not write to diagnostic log.", e);
            	    }
            	    
                	return ret; 
                }
            }
        	
        	/*check elements on the page for additional requests*/
        	StepDefinition elementStep = null;
        	ArrayList<HTMLElement> elements = null;
        	PageStat containedPageStat = null;
        	
        	// Contained elements are only taken from HTML documents; any non-SUCCESS handling
        	// below breaks out of the loop, leaving later elements unfetched.
        	if (elementStat.getType() == ElementStat.Type.HTML && (elements=document.getDocumentElements()) != null) {
        		int errorCode = SUCCESS;
                //for each element, fetch it's document, and if there are no errors, add the element to the document's element list
        		for(HTMLElement element:elements){       			
        			// The element step is derived from the current step and the element's URL; its
        			// type is copied from the parsed element.
        			elementStep = new StepDefinition(step, element.getURL());
        			elementStep.setType(element.getType());
        			
        			/*check whether it is an HTML meta redirect (element type 55)*/
        			if (55 == element.getType()) {  			
        				if (elementStat.getHTTPStatus() == HTTP_OK) {
                        	/*a meta refresh on an OK page is treated as a redirect*/
                        	elementStat.setHTTPStatus(HTTP_REDIRECT);
                        }
                        
        				debug("fetchStep:", ctx.getRequest().getServiceName(), COLON_DELIM, ctx.getRequest().getKeyPart1(), 
        						" Step Name >>", step.getStepName(), " Step URL >>", url, " element URL >>", element.getURL(), " is meta redirect ");
                       
        				// handleRedirect returns only SUCCESS or FAIL, so a down page after a meta
        				// refresh does not break the loop, while an internal failure does.
        				ret = handleRedirect(ctx, step, element.getURL(), pageStat, HANDLE_META_REDIRECT, depth, processForms, forms);
                        /* handleRedirect will return a failure on the page, so we flag the txn*/
                        if (ret != SUCCESS) {
                        	errorCode = ret;
                            break;                        	
                        }
                    } else if (52 == element.getType() || 66 == element.getType()) {
                    	/*frame and iframe handling*/
                        debug("fetchStep:", ctx.getRequest().getServiceName(), COLON_DELIM, ctx.getRequest().getKeyPart1(), " Step Name >>", step.getStepName(), " Step URL >>", url, " element URL >>", element.getURL(), " is FRAME");
                        debug("fetchStep: calling fetchStep for IFRAME requets.Depth is >>"+depth);
                        // The frame gets its own PageStat with the current page as parent; it is
                        // removed again below if the frame fetch fails.
                        containedPageStat = new PageStat(ctx.getURL(elementStep), pageStat);
                        ret = fetchStep(ctx, elementStep, containedPageStat, depth, processForms, forms);
                        
                        if (ret == FAIL) {
                        	pageStat.removeContainedPageStat(containedPageStat);
                        	errorCode = ret;
                            break;
                        } else {
                            containedPageStat = null;
                            // A STOP inside a frame ends the element loop but leaves errorCode
                            // unchanged, so this page still returns SUCCESS.
                            if(ret == STOP){
                            	break;
                            }
 
                        }
                    } else if (51 == element.getType() || 56 == element.getType() || 60 == element.getType() || 69 == element.getType()) {
                    	/*content elements that are fetched into the page*/
                    	ret = fetchElement(ctx, elementStep, pageStat);
                    	// Only FAIL from an element ends the loop with an error; STOP from an
                    	// element's scan is not acted on here.
                    	if(ret == FAIL){
                    		errorCode = ret;
                            break;
                    		
                    	}
                    }else {g_logger.debug(String.format("fetchStep: Parser returned element of unknown type (%d) at url = %s. not fetching.", element.getType(), element.getURL()));
                    }
        		}
        		// Only FAIL is propagated; every other outcome of the element loop returns
        		// SUCCESS.
        		if(errorCode == FAIL){
        			return errorCode;
        		}else{
        			return SUCCESS;
        		}
        	}
        }
         
        // Reached for non-HTML pages and HTML pages without a contained-element list.
        return SUCCESS;
    }
	
	/**
	 * Fetches one contained element and follows its HTTP redirects in a loop, adding one
	 * ElementStat per hop to pageStat. Returns FAIL on fetch failure or too many redirects, STOP
	 * when a scan matched a failure string, otherwise SUCCESS. A single redirectStep object is
	 * reused for every hop.
	 */
	private int fetchElement(Context ctx, StepDefinition elementStep, PageStat pageStat) throws FetchletException{
		int ret = SUCCESS;
		int errorCode = SUCCESS;
		
		FetchResult fetchRes = null;
		ElementStat containedElementStat = null;
		HTTPDoc document;
		StepDefinition step = elementStep;
		StepDefinition redirectStep = new StepDefinition(null, null);
		Request request = ctx.getRequest();
		
		
		
		boolean hasMoreDirects = false;
		int numRedirects = 0;
		
		do{
			// Each hop gets a fresh ElementStat, so a redirect chain appears as several element
			// entries in the page.
			containedElementStat = new ElementStat(ctx.getURL(step));
			
			/* validation mode 2 and above also scans the contained elements */
			if(request.getStringValidationMode() >= 2){
				// Only in validation mode 2 and above is the element's body kept, so its text can
				// be scanned for failure and success strings.
				fetchRes = fetch(ctx, step, containedElementStat, true);
				debug("fetchElement: scan document.");
			}else{
				// Without constructHTTP, fetch returns no document and the scan below is skipped.
				fetchRes = fetch(ctx, step, containedElementStat, false);
			}
            
            // A failed fetch leaves the loop without adding the element's stat to the page.
            if(fetchRes.getResult() == FAIL){
            	g_logger.error(String.format("fetchElement: failed to fetch element. url %s", ctx.getURL(step)));
            	errorCode = FAIL;
            	break;
            }
            hasMoreDirects = false;
            if (isRedirect(containedElementStat.getHTTPStatus()) && containedElementStat.getHttpRedirectUrl() != null) {
            	// The count is pre-incremented, so the 26th redirect of one element fails it.
            	if(++numRedirects > MAX_REDIRECTS){
            		g_logger.error(String.format("fetchElement: Too many redirects for element. url = %s, num redirects = %d.", ctx.getURL(elementStep), numRedirects));
            		errorCode = FAIL;
            		break;
            	}
            	hasMoreDirects = true;
            	
            	debug("fetchElement:", ctx.getRequest().getServiceName(), COLON_DELIM, ctx.getRequest().getKeyPart1(), " Step Name >>", step.getStepName(), " Redirect URL >>", containedElementStat.getHttpRedirectUrl(), " Step URL >>", step.getURL());
                // The shared redirectStep is rewritten for each hop and becomes the step for the
                // next fetch.
                redirectStep.setURL(containedElementStat.getHttpRedirectUrl());
                // Redirects of contained elements are always followed with GET, whatever the
                // original method was.
                redirectStep.setMethod(0);	/* GET */
                redirectStep.setParent(step.getParent());	//parent pointer is at the parent step of the original element step
                step = redirectStep;
            	
            }
            
            // The scan uses elementStep, the original element step, for its failure lists and
            // diagnostic entries, and passes no forms list.
            if(fetchRes.getResult() == SUCCESS && fetchRes.getDocument() != null){
            	document = fetchRes.getDocument();
            	ret = scanDocument(ctx, document, elementStep, containedElementStat, pageStat, null);
            	if(ret == FAIL){
            		String url = null;
            		
            		url = document.getDocumentURL();
                	throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, String.format("fetchElement: cannot understand document at url %s", url));
            	}
            }
            // The stat is added even when the element is down, so failed elements still count in
            // the page's timings.
            pageStat.addElementStat(containedElementStat);
            containedElementStat = null;
            // A failure string found in the element ends the redirect loop and is reported to
            // fetchStep.
            if(ret == STOP){
            	errorCode = STOP;
            	break;
            }
		}while(hasMoreDirects);
		
        // The reused redirect step's parent link is cleared before returning.
        redirectStep.setParent(null);
		return errorCode;
	}	
	
	/**
	 * Result code of one fetch plus the document built from the body; the document stays null
	 * unless the body was kept and is scannable.
	 */
	private static class FetchResult{
		/**SUCCESS, FAIL or STOP**/
		private int result;
		private HTTPDoc document;
		
		public FetchResult(int result, HTTPDoc document) {
			super();
			this.result = result;
			this.document = document;
		}

		public int getResult() {
			return result;
		}

		public HTTPDoc getDocument() {
			return document;
		}

		public void setResult(int result) {
			this.result = result;
		}

		public void setDocument(HTTPDoc document) {
			this.document = document;
		}
	}
	
	/**
	 * Performs one HTTP exchange for a step and fills elementStat with status, timings, sizes,
	 * type and redirect target. Order: assemble URL, cache lookup, URL parsing, headers,
	 * connection setup, authentication, send, connect timing, status, Location, content type,
	 * cache control, body reads, diagnostics, document. Unusable URLs throw; network and read
	 * problems mark the element down and return STOP; internal header or setup problems return
	 * FAIL. fetchCleanUp runs on every exit so the response is released and the cache is updated.
	 */
	private FetchResult fetch(Context ctx, StepDefinition step, ElementStat elementStat, boolean constructHTTP) throws FetchletException {
		FetchResult ret = new FetchResult(SUCCESS, null);
		Request request = ctx.getRequest();
		
		String url = ctx.getURL(step);
		boolean cacheable = false;
		
		/*respId will be passed as null to fetchCleanUp if failed earlier*/
		String respId = null;
		
		// respId is still null, so fetchCleanUp only applies its caching rule before the
		// exception.
		if (url == null) {
			fetchCleanUp(respId, url, cacheable, elementStat, ctx);
			throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, 
					String.format("Unable to assemble URL at step %s", step.getStepName()));
		}
		
		// Post data is resolved from the unencoded step before the URL is encoded, and is encoded
		// separately further down when the headers call for it.
		String postData = ctx.getPostData(step);
		// The same encoded URL is the key for both the cache lookup here and addToCache in
		// fetchCleanUp, so a repeated element hits the cache.
		url = StringData.urlEncodeSafety(url);
		
		
		/*check if it is already cached*/
		if (ctx.isCached(url)) {
		    // A cache hit counts as an up 200 response without any network traffic; no timings are
		    // set and no document is returned, so nothing is scanned.
		    elementStat.setStatus(1);
		    elementStat.setHTTPStatus(200);
		    elementStat.setHTTPStatusDesc("Cache hit");
		    elementStat.setCacheHit(true);
		    return ret;  /*success*/
		}
		
		/*split out our url*/
		String host = null;
		int port = -1;
		String uri = null;
		String query = null;
		String frag = null;
		String protocol = null;
		URL urlObj;
		try{
			urlObj = new URL(url);
			uri = urlObj.getFile();
			host = urlObj.getHost();
			port = urlObj.getPort();
			query = urlObj.getQuery();
			frag = urlObj.getRef();
			protocol = urlObj.getProtocol();
		}catch(MalformedURLException e){
			fetchCleanUp(respId, url, cacheable, elementStat, ctx);
			throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, String.format("fetch: invalid url = %s", url), e);
		}
		
		if(!("https".equalsIgnoreCase(protocol) || "http".equalsIgnoreCase(protocol))){
			fetchCleanUp(respId, url, cacheable, elementStat, ctx);
			throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, 
					String.format("fetch: invalid protocol. Only http and https are supported. url = %s", url));
		}
		
		if(port == -1){
			debug(String.format("fetch: port not specified. using default port %d. url = %s.", getDefaultPort(protocol, port), url));
			port = getDefaultPort(protocol, port);
		}
		if (host == null) {
			fetchCleanUp(respId, url, cacheable, elementStat, ctx);
			throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, 
					String.format("fetch: Missing hostname. url = %s", url));
		}
		
		/* method 0 is GET, 2 is HEAD, anything else is POST */
		int method = step.getMethod();
    	// Method code 0 maps to GET, 2 to HEAD and anything else to POST.
    	String methodStr = null;
    	
    	if(method == 0){
    		methodStr = "GET";
    	}else if(method == 2){
                    methodStr = "HEAD";
    	}else{
    		methodStr = "POST";
    	}
    	
		// The proxy decision is made per host from the context's proxy settings and its bypass
		// list.
		ProxyInfo proxyInfo = ctx.getProxyInfo();
		boolean useProxy = isProxyRequired(host, proxyInfo);
		
		/*begin setting up headers*/
		ArrayList<HTTPHeader> headers = new ArrayList<HTTPHeader>();
		// Default and merged headers are built first so the SLM message ID header is set on top of
		// them.
		if (getHeaders(ctx, step, useProxy, headers) == FAIL) {
			fetchCleanUp(respId, url, cacheable, elementStat, ctx);
			throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, 
					String.format("fetch: Error obtaining header information. url = %s", url));
        }
		
		/* 
			SLM message ID header support
		*/
		HTTPHeader slmMessageIdHeader = null;
		
        // The SLM message ID header is added only when the context enables it.
        if(ctx.enableSlmMessageIdHeader()){
            slmMessageIdHeader = getSlmMessageIdHeader(ctx, step);
            if(slmMessageIdHeader != null){
                slmMessageIdHeader.setHeaderInList(headers);
            }            
        }
		
		/*open the connection to the host*/
		String connectionId = null;
		boolean isNew;
		// The context hands out a connection per protocol, host and port and reports whether it
		// was just created.
		Context.ConnectionData connData = ctx.getConnection(protocol, host, port);
		
		connectionId = connData.getConnectionId();
		isNew = connData.isNew();
		
		// Timeouts, proxy and initial cookies are applied only to a new connection; a connection
		// handed out again keeps the settings from its first use.
		if (connectionId != null && isNew) {   
			if (setTimeouts(ctx, connectionId) == FAIL) {
				fetchCleanUp(respId, url, cacheable, elementStat, ctx);
				g_logger.error("Could not set connection timeout.");
            	return new FetchResult(FAIL, null);
            }
			
			if (ctx.useProxy() && setProxy(ctx, connectionId, useProxy, proxyInfo) == FAIL) {
				fetchCleanUp(respId, url, cacheable, elementStat, ctx);
                g_logger.error("Could not set proxy.");
            	return new FetchResult(FAIL, null);
		    }
			
			/*set initial cookies*/
			if (step.getInitialCookies() != null && ctx.setInitialCookies(host, step.getInitialCookies()) == FAIL) {
				fetchCleanUp(respId, url, cacheable, elementStat, ctx);
				g_logger.error("Error setting initial cookies.");
				return new FetchResult(FAIL, null);
			}
			
		}
		
		/*set auth info, send request and record response*/
		String encodedPostData = null;
		if(connectionId != null){
			/* Set the authentication */
			
			if (ctx.setAuthInfo(host, port, uri, step.getAuthenticationInfo()) == FAIL) {    /*could be null, which is ok*/
				fetchCleanUp(respId, url, cacheable, elementStat, ctx);
                g_logger.error("Error setting auth information.");
            	return new FetchResult(FAIL, null);
            }
			
			/* Request it*/
			/*Measure the time it takes to get the response. */
			elementStat.setSTime(new Date().getTime());
			
			// Post data is URL-encoded only when a Content-Type header containing "urlencoded" is
			// present.
			if (postData != null && headers != null && requiresPostDataEncoding(headers)) {
				encodedPostData = StringData.urlEncodeSafety(postData);
			}
			try{
			// The returned response id is the handle for every later read of status, headers and
			// body, and must be released through fetchCleanUp.
			respId = ConnectionUtility.sendRequest(connectionId, uri, methodStr, (encodedPostData != null ? encodedPostData : postData), headers);
			} catch(IOException e){
				// A send failure marks the element down with the exception's message and returns
				// STOP, so the transaction is reported down rather than failing internally.
				setStatusDown(elementStat, e, null);
				fetchCleanUp(respId, url, cacheable, elementStat, ctx);
				g_logger.info(String.format("fetch: Error sending request. host = %s, port = %s, uri = %s", host, port, uri), e);
                return new FetchResult(STOP, null);
			}catch (ModuleException e) {
				setStatusDown(elementStat, e, null);
				fetchCleanUp(respId, url, cacheable, elementStat, ctx);
				g_logger.info(String.format("fetch: Error sending request. host = %s, port = %s, uri = %s", host, port, uri), e);
                return new FetchResult(STOP, null);
			}
			
			
		}if (connectionId == null) {	
			/*no connection could be obtained for the host*/
            setStatusDown(elementStat, null, "Connection failed.");
            // With no connection id the element is down with the description "Connection failed."
            // and playback stops.
            fetchCleanUp(respId, url, cacheable, elementStat, ctx);
            
            return new FetchResult(STOP, null);
		}
		
	    // All timing and body handling below requires a response id; without one the method
	    // returns SUCCESS with no document.
	    Date endConnectTime = null;
	    int numConn = 0;
		
		/*record time taken to connect and check if it didn't exceed the timeout*/
		if (respId != null) {
			endConnectTime = new Date();			
			// Connection time runs from just before the send to the moment the response id is
			// available; with a start of 1000 and now 1250 it is 250 ms.
			elementStat.setConnectionTime((int)(endConnectTime.getTime() - elementStat.getSTime()));
			
			// When no new connections are reported the connection time is set to zero, so a reused
			// connection adds no connect time.
			numConn = ConnectionUtility.getNumConnections(respId);
			elementStat.setNumConnections(numConn);
			
			/* check if timeout exceeded */
			if (numConn > 0) {
				int connTimeout = 0;
				
				connTimeout = ctx.getConnectionTimeout();
				debug(String.format("fetch: connect time = %d . timeout = %d.", elementStat.getConnectionTime(), connTimeout));
				
				// With a connection timeout of 200 and a measured 250 ms, the element is marked
				// down and STOP is returned before the status is read.
				if (elementStat.getConnectionTime() > connTimeout) {
					String errString = "fetch: connection establishment timed out.";
				    setStatusDown(elementStat, null, errString);
				    
				    fetchCleanUp(respId, url, cacheable, elementStat, ctx);
					
					return new FetchResult(STOP, null);
				}
			} else {
				/* no new connection was made */
				elementStat.setConnectionTime(0);
			}
			
			/* get the response code*/
			int respCode = 0;
			String respText = null;
			
			/*response code and text*/
			try{
				respCode = ConnectionUtility.getResponseCode(respId);
			}catch (IOException e) {
				setStatusDown(elementStat, e, null);
				fetchCleanUp(respId, url, cacheable, elementStat, ctx);
				g_logger.error(String.format("fetch: Error getting responde code. url = %s", url), e);
                return new FetchResult(STOP, null);
			}catch(ModuleException e){
				setStatusDown(elementStat, e, null);
				fetchCleanUp(respId, url, cacheable, elementStat, ctx);
				g_logger.error(String.format("fetch: Error getting responde code. url = %s", url), e);
                return new FetchResult(STOP, null);
			}
		    
		    // The raw status code is stored before validation, so rejected codes still appear in
		    // the statistics.
		    elementStat.setHTTPStatus(respCode);
		    
		    try{
		    	respText = ConnectionUtility.getResponseCodeDescription(respId, 256);
		    }catch (IOException e) {
				fetchCleanUp(respId, url, cacheable, elementStat, ctx);
				g_logger.error(String.format("fetch: Error getting responde code description. url = %s", url), e);
                return new FetchResult(FAIL, null);
			}catch(ModuleException e){
				fetchCleanUp(respId, url, cacheable, elementStat, ctx);
				g_logger.error(String.format("fetch: Error getting responde code description. url = %s", url), e);
                return new FetchResult(FAIL, null);
			}
		    
		    
		    debug(String.format("fetch: url = %s. respCode = %d. respDesc = %s .", url, respCode, respText));
		    
		    /*make sure the httpStatus code is one we expect from real user behavior. treat all others as failures*/
		    int intRet = validateResponseCode(ctx, respCode);
		    
		    // 1 means accepted: 200, 204, a redirect, or a code inside one of the request's
		    // ignored ranges; accepted responses are also scanned for session parameters in their
		    // URL.
		    if (intRet == 1) {
		        elementStat.setStatus(1);  /*assume URL will succeed*/
		        elementStat.setHTTPStatusDesc(respText);
		      
		        /*scan the link for session parameters*/
		        scanLinkForSessionParams(url, request, ctx); 
		    
		    } else {
		        // A rejected code marks the element down with the server's status text as its
		        // description, but the body is still read and timed.
		        setStatusDown(elementStat, null, respText);
		    } 
		    
		    /* parse the getLocation header if it's a redirect */		    
		    if (isRedirect(respCode)) {
		        String redirectURL = null;
		        
		        try{
		        	redirectURL = ConnectionUtility.getHeader(respId, LOCATION_HEADER);
		        }catch (IOException e) {
		        	fetchCleanUp(respId, url, cacheable, elementStat, ctx);
		        	g_logger.error(String.format("fetch: Error getting location_header. url = %s", url), e);
                    return new FetchResult(FAIL, null);
				}catch(ModuleException e){
					fetchCleanUp(respId, url, cacheable, elementStat, ctx);
					g_logger.error(String.format("fetch: Error getting location_header. url = %s", url), e);
                    return new FetchResult(FAIL, null);
				}
		        // The Location value is combined with the request URL and stored as the target
		        // that fetchStep or fetchElement follows.
		        elementStat.setHttpRedirectUrl(HTMLParser.makeURL(url, redirectURL));
		    }
			
		    /* Get content type */
		    ParseContentTypeResult parseContentTypeResult = parseContentType(elementStat, respId); 
		    
		    String charset;
		    
		    // A header read error while getting the content type returns FAIL with no document.
		    if (parseContentTypeResult.getResult() != SUCCESS) {
		    	fetchCleanUp(respId, url, cacheable, elementStat, ctx);
		    	return new FetchResult(parseContentTypeResult.getResult(), null);
		    }
		    
		    charset = parseContentTypeResult.getCharset();
		    
		    
		    // An unsupported charset is only warned about; the name is still passed to StringData
		    // when the document is built.
		    if (charset != null && !StringData.isSupportedCharset(charset)) {
		    	g_logger.warn(String.format("fetch: unknown character set: %s for url %s", charset, url));
		    }
		    
		    /* determine whether the document is cacheable based on cache control headers (if requested) */
		    if (ctx.useCache()) {	
		    	// Cache headers are read only when the context uses the cache; otherwise cacheable
		    	// stays false and nothing is added to the cache.
		    	GetCacheControlResult gccRes = getCacheControl(ctx, respId);
		    	
		    	// A read failure of the cache headers returns that negative code with no document.
		    	if(gccRes.getResult() < 0){
		    		g_logger.error(String.format("fetch: failed at reading cache control for url %s", url));
		    		fetchCleanUp(respId, url, cacheable, elementStat, ctx);
		    		ret.setResult(gccRes.getResult());
		    		return ret;
		    	}
		    	cacheable = gccRes.isCacheable();
		    }
		    /* Read the document into a StringData object, if it's a text document and it's not too big */
		    byte firstByte = -1;
		    
		    ConnectionUtility.ReadBytesResult rbResult;
		    
		    try {
		    	// The first byte is read on its own so the time to first byte can be measured
		    	// apart from the rest of the body.
		    	rbResult = ConnectionUtility.readBytes(respId, 1, firstByte);
			} catch (IOException e) {
				String msg = "fetcth: Read failed.";
				g_logger.error(msg, e);
				setStatusDown(elementStat, null, msg);
				fetchCleanUp(respId, url, cacheable, elementStat, ctx);
				return new FetchResult(STOP, null);
			}catch(ModuleException e){
				String msg = "fetcth: Read failed.";
				g_logger.error(msg, e);
				setStatusDown(elementStat, null, msg);
				fetchCleanUp(respId, url, cacheable, elementStat, ctx);
				return new FetchResult(STOP, null);
			}
			
			if(rbResult.getResult() == FAIL){
				String msg = "fetcth: Read failed.";
				setStatusDown(elementStat, null, msg);
				fetchCleanUp(respId, url, cacheable, elementStat, ctx);
				return new FetchResult(STOP, null);
			}
			
		    Date firstByteTime = new Date(); 	/*time stamp for reading first byte*/
		    // Time to first byte is measured from the end of connection setup; if that ended at
		    // 1250 and the byte arrived at 1400, it is 150 ms.
		    elementStat.setFirstByte((int)(firstByteTime.getTime() - endConnectTime.getTime()));
		    
		    
		    if(rbResult.getBytesRead() > 0){
		    	// The first byte read is passed on to the full read below; it stays -1 when
		    	// nothing was read.
		    	firstByte = rbResult.getRawBytes()[0];
		    }
		    
		    int bodySize = 0;
		    bodySize += rbResult.getBytesRead();
		    
		    
		    ConnectionUtility.ReadBytesResult fullReadResult = null;
		    
		    // The body is kept, up to the request's maximum download size, when it will be scanned
		    // or when a diagnostic run id is set; otherwise it is drained and discarded.
		    if ((constructHTTP && isScannable(elementStat)) || ctx.getDiagnosticLog().getRunId() != null) {	/* only read text if needed for scanning later */
		    	
		        int maxDownloadSize = request.getMaxDownloadSize();
		        
		        try{
		        				        	
		        	fullReadResult = ConnectionUtility.readBytes(respId, maxDownloadSize, firstByte);
		        }catch(IOException e){
		        	String msg = "fetch: Read failed.";
		        	g_logger.error(msg, e);
		        	setStatusDown(elementStat, null, msg);
		        	fetchCleanUp(respId, url, cacheable, elementStat, ctx);
			        return new FetchResult(STOP, null);
		        }catch(ModuleException e){
		        	String msg = "fetch: Read failed.";
		        	g_logger.error(msg, e);
		        	setStatusDown(elementStat, null, msg);
		        	fetchCleanUp(respId, url, cacheable, elementStat, ctx);
			        return new FetchResult(STOP, null);
		        }
		        if(fullReadResult.getResult() == FAIL){
		        	String msg = "fetch: Read failed.";
		        	setStatusDown(elementStat, null, msg);
		        	fetchCleanUp(respId, url, cacheable, elementStat, ctx);
			        return new FetchResult(STOP, null);
		        }
		        // The full read's count replaces the running size rather than being added to it.
		        bodySize = fullReadResult.getBytesRead();
		        
		    } else {	/*we're not doing any content scanning or parsing, just absorb input stream */
		        int bytesRead = 0;
		        try{
		        	// The drained byte count is added to the size of the first-byte read.
		        	bytesRead = ConnectionUtility.readElement(respId, READ_CHUNK_SIZE);
		        	bodySize += bytesRead;
		        }catch(IOException e){
		        	g_logger.error(String.format("fetch: Error reading element. url = %s", url), e);
		        	setStatusDown(elementStat, e, null);
		        	fetchCleanUp(respId, url, cacheable, elementStat, ctx);
			        return new FetchResult(STOP, null);
		        }catch(ModuleException e){
		        	g_logger.error(String.format("fetch: Error reading element. url = %s", url), e);
		        	setStatusDown(elementStat, e, null);
		        	fetchCleanUp(respId, url, cacheable, elementStat, ctx);
			        return new FetchResult(STOP, null);
		        }
		    	
		    }
		    
		    /*	timing numbers */
		    elementStat.setETime(new Date().getTime());	
		    // Total time runs from the send to the end of the read, body time from the first byte
		    // to the end; with a start of 1000, first byte at 1400 and end at 1900 they are 900
		    // and 500 ms.
		    elementStat.setTime((int)(elementStat.getETime() - elementStat.getSTime()));
		    elementStat.setBodyTime((int)(elementStat.getETime() - firstByteTime.getTime()));
		    elementStat.setBytes(bodySize);
		    
            /* Get response headers */
            
			if (ctx.getDiagnosticLog().getRunId() != null) {
			    // Response headers are collected only for the diagnostic log.
			    ArrayList<HTTPHeader> responseHeaders = new ArrayList<HTTPHeader>();
			    String responseHeaderString;
			    
			    intRet = 0;
			    
			    try{
			    	
			    	responseHeaderString = ConnectionUtility.getResponseHeaders(respId);
			    	// Header read or parse problems are only warned about; the diagnostic entry is
			    	// still written with whatever headers were parsed.
			    	intRet = Request.parseHeaderString(responseHeaderString, responseHeaders);
			    }catch(IOException e){
			    	g_logger.warn("fetch: error getting response headers.", e);
			    } catch (ModuleException e) {
			    	g_logger.warn("fetch: error getting response headers.", e);
				}
			    
	            try{
	            	 // A run id is set here, so the branch above kept the body and fullReadResult
	            	 // is not null.
	            	 ctx.getDiagnosticLog().log(step, host, uri, methodStr, (encodedPostData != null ? encodedPostData : postData), headers, fullReadResult.getRawBytes(), responseHeaders, elementStat);	
	            }catch(IOException e){
	            	g_logger.warn("fetch: error logging diagnostic log.", e);
	            }
			   
			}
		    
		    
		    
		    HTTPDoc document = null;		    
		    
		    /*
		    	Construct document object.
		    */
		    if (constructHTTP) {
                // A document is built only when this call wants one and the content is scannable
                // with bytes read; the charset from the Content-Type header may be null.
                if(isScannable(elementStat) && fullReadResult != null && fullReadResult.getRawBytes() != null){
                    document = new HTTPDoc();
	                document.setDocumentURL(url);
	                
	                StringData buffer = new StringData(fullReadResult.getRawBytes(), (charset!=null?charset: null));   
	                document.setDocumentText(buffer);
	                ret.setDocument(document);
                }
		    }
		    
		} // if(respId != null)

		/*cleanup and return */
		fetchCleanUp(respId, url, cacheable, elementStat, ctx);
		return ret;
	}
	
	/**
	 * Maps an unspecified port (-1) to 443 for https and 80 for http; any given port, or an
	 * unknown protocol, is returned unchanged.
	 */
	private int getDefaultPort(String protocol, int port){
		int resultPort = port;
		
		if(port == -1){
			if("https".equalsIgnoreCase(protocol)){
				resultPort = 443;
			}else if("http".equalsIgnoreCase(protocol)){
				resultPort = 80;
			}
		}
		return resultPort;
	}
	
	/**
	 * Releases the response first, then adds the URL to the cache only when the response was not a
	 * redirect, was up, was allowed by the cache headers and is not HTML.
	 */
	private void fetchCleanUp(String respId, String url, boolean cacheable, ElementStat elementStat, Context ctx){
		if(respId != null){
			ConnectionUtility.removeResponse(respId);
		}
		/*cache the url if it is no redirect, succeeded and is cacheable*/
    	if (! isRedirect(elementStat.getHTTPStatus()) &&
    			elementStat.getStatus()==1 && cacheable && isCacheable(elementStat) && url != null) {
    		ctx.addToCache(url);
    	}
	}
	
	/**
	 * Marks an element down and resets its description, preferring the exception's message over
	 * the context message; with neither, the description stays null. Returns FAIL only for a null
	 * stat.
	 */
	private int setStatusDown(ElementStat eStat, Exception inException, String contextMsg) {
        
		String message = null;
        
		if (eStat == null) {
			return FAIL;
		}
		
		eStat.setStatus(DOWN);
		eStat.setHTTPStatusDesc(null);
        
		if (inException != null) {
			message = inException.getMessage();
		}
		// An exception with no message falls back to the context message.
		if (message != null) {
			eStat.setHTTPStatusDesc(message);
		} else if (contextMsg != null) {
			eStat.setHTTPStatusDesc(contextMsg);
		}
        
		return SUCCESS;
    }
	
	/**
	 * Any element whose type is not HTML, including OTHER, counts as cacheable; HTML pages are
	 * never added to the cache.
	 */
	private boolean isCacheable(ElementStat elementStat) {
		if (elementStat == null) {
			return false;
		}
		if (elementStat.getType() != ElementStat.Type.HTML) {
			return true; 	/* assume it's an element (e.g. img, image, or stylesheet)*/
		}
        
		return false;
    }
	
	/**
	 * Fetches a redirect target as a child page of the redirecting one: a new step and PageStat
	 * are built from the redirect URL and played through fetchStep with the current depth, which
	 * fetchStep raises by one. FAIL removes the child PageStat and is returned; SUCCESS and STOP
	 * both come back as SUCCESS.
	 */
	private int handleRedirect(Context ctx, StepDefinition step, String redirectURL, PageStat pageStat, int redirectType, int depth, boolean processForms, ArrayList<HTMLForm> forms) throws FetchletException {
        
		if (redirectURL == null) {
			g_logger.warn("handleRedirect: redirectURL is null.");
			throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, "Bad Redirect URL.");
        }
		
		StepDefinition redirectStep = new StepDefinition(step, redirectURL);
		PageStat redirectPageStat = new PageStat(ctx.getURL(redirectStep), pageStat);
		
		// The request mode marks the child step as an HTTP or a meta redirect; any other
		// redirectType leaves the mode it inherited from the parent step.
		if (HANDLE_HTTP_REDIRECT == redirectType) {
			redirectStep.setRequestMode(Request.RequestMode.REDIRECT);
		} else if (HANDLE_META_REDIRECT == redirectType) {
			redirectStep.setRequestMode(Request.RequestMode.META_REDIRECT);
		}
        /* recursion that fetches the redirect URL */
		if (fetchStep(ctx, redirectStep, redirectPageStat, depth, processForms, forms) == FAIL) {
			// The failed child's statistics are removed so they are not counted in the parent
			// page.
			pageStat.removeContainedPageStat(redirectPageStat);
            return FAIL;
		}
		
		return SUCCESS;
	}
	
	/**
	 * Outcome of reading the cache headers: a SUCCESS or FAIL code plus whether the response may
	 * be cached.
	 */
	private static class GetCacheControlResult{
		/**SUCCESS or FAIL**/
		private int result;
		private boolean cacheable;
		
		public GetCacheControlResult(int result, boolean cacheable) {
			super();
			this.result = result;
			this.cacheable = cacheable;
		}

		public int getResult() {
			return result;
		}

		public boolean isCacheable() {
			return cacheable;
		}
	}

	private GetCacheControlResult getCacheControl(Context ctx, String respId)  {
		
		if(ctx == null || respId ==null){
	    	return new GetCacheControlResult(FAIL, false);
	    }
		
		boolean cacheable = true;
		
		String cacheControl;
		try{
			cacheControl = ConnectionUtility.getHeader(respId, "Cache-Control");
		}catch(IOException e){
			g_logger.error("getCacheControl: error getting Cache-Control header.", e);
			return new GetCacheControlResult(FAIL, cacheable);
		}catch (ModuleException e) {
			g_logger.error("getCacheControl: error getting Cache-Control header.", e);
			return new GetCacheControlResult(FAIL, cacheable);
		}
		
		// Only an exact no-cache value matches, so a Cache-Control list such as "private,
		// no-cache" leaves the response cacheable.
		if (cacheControl != null && NO_CACHE.equalsIgnoreCase(cacheControl)) {
		    cacheable = false;
		    return new GetCacheControlResult(SUCCESS, cacheable);
		}
		
		String pragma;
		try{
			
			pragma = ConnectionUtility.getHeader(respId, "Pragma");
		}catch(IOException e){
			g_logger.error("getCacheControl: error getting Pragma header.", e);
			return new GetCacheControlResult(FAIL, cacheable);
		}catch (ModuleException e) {
			g_logger.error("getCacheControl: error getting Pragma header.", e);
			return new GetCacheControlResult(FAIL, cacheable);
		}
		
		if (pragma != null && NO_CACHE.equalsIgnoreCase(pragma)) {
		    cacheable = false;
		    return new GetCacheControlResult(SUCCESS, cacheable);
		}
		
		return new GetCacheControlResult(SUCCESS, cacheable);
	}
	
	/**
	 * Outcome of content-type parsing: a SUCCESS or FAIL code plus the charset named in the
	 * header, which may be null.
	 */
	private static class ParseContentTypeResult{
		/**result == SUCCESS or result == FAIL**/
		private int result;
		
		private String charset;

		public ParseContentTypeResult(int result, String charset) {
			super();
			this.result = result;
			this.charset = charset;
		}

		public int getResult() {
			return result;
		}

		public String getCharset() {
			return charset;
		}
		
	}
	
	/**
	 * Classifies the response from its Content-Type header, setting the element type and whether
	 * it is text, and returns the header's charset. Only a header read error gives FAIL.
	 */
	private ParseContentTypeResult parseContentType(ElementStat elementStat, String respId) {
        
		String contentType = null;
		String charset = null;
		
		try{
			contentType = ConnectionUtility.getHeader(respId, "Content-Type");
		}catch(IOException e){
			g_logger.error("parseContentType: error occured.", e);
			return new ParseContentTypeResult(FAIL, null);
		}catch(ModuleException e){
			g_logger.error("parseContentType: error occured.", e);
			return new ParseContentTypeResult(FAIL, null);
		}
		
		// With no Content-Type the element is OTHER and not text; isScannable still accepts OTHER,
		// so such a body is kept and scanned when a document is wanted.
		if (contentType == null) {
			debug("parseContentType: content type is unspecified.");
			elementStat.setType(ElementStat.Type.OTHER);
			elementStat.setIsText(false);
			return new ParseContentTypeResult(SUCCESS, null);
        }
		
		// Token order matters: "text/html" is HTML, "image/png" is IMAGE, "application/javascript"
		// is SCRIPT, "text/xml" is XML, and "text/plain" is OTHER marked as text.
		if (contentType.contains(HTML_C_T_TOKEN)) {
		    elementStat.setType(ElementStat.Type.HTML);
		    elementStat.setIsText(true);
		} else if (contentType.contains(IMAGE_C_T_TOKEN)) {
		    elementStat.setType(ElementStat.Type.IMAGE);
		    elementStat.setIsText(false);
		} else if (contentType.contains(JS_C_T_TOKEN)) {
		    elementStat.setType(ElementStat.Type.SCRIPT);
		    elementStat.setIsText(true);
		} else if (contentType.contains(CSS_C_T_TOKEN)) {
		    elementStat.setType(ElementStat.Type.STYLESHEET);  
		    elementStat.setIsText(true);
		} else if (contentType.contains(XML_C_T_TOKEN)) {
		    elementStat.setType(ElementStat.Type.XML);
		    elementStat.setIsText(true);
		    
		} else {  	/*an "unknown" MIME type*/
		    debug(String.format("parsedContentType: content type : %s unknown.", contentType));
		    
		    /* User will want to perform text string comparisons on some unknown MIME types, so scan text docs*/
		    if (contentType.contains(TEXT_C_T_TOKEN)) {
		        elementStat.setIsText(true);
		    } else {
		        elementStat.setIsText(false);
		    }
		    
		    elementStat.setType(ElementStat.Type.OTHER);
		}
		
		// The charset is taken from the same header value by HTMLParser, for every content type.
		charset = HTMLParser.parseCharsetFromHeader(contentType);
		
		return new ParseContentTypeResult(SUCCESS, charset);
    }
	
	/**
	 * Points a new connection at the proxy when one is required, also registering the proxy's
	 * authentication with the context, or clears the proxy otherwise. Returns FAIL only for a null
	 * connection id.
	 */
	private int setProxy(Context ctx, String connectionId, boolean useProxy, ProxyInfo proxyInfo) {
	
		if (connectionId == null) {
			return FAIL;
		}
		
		if (useProxy && proxyInfo != null) {
			if (proxyInfo.getHost() == null) {
				debug("setProxy: WARNING: host in proxyInfo is null.");
			} else {
				debug(String.format("setProxy: %s => %s:%d [auth: realm = %s, user = %s].", connectionId,
                        proxyInfo.getHost(),
                        proxyInfo.getHTTPPort(),
                        proxyInfo.getAuthenticationInfo().getRealm(),
                        proxyInfo.getAuthenticationInfo().getUser()));
			}
			
			// The proxy host and HTTP port are applied even when the host is null; the null case
			// above only changes the debug message.
			ConnectionUtility.setProxy(connectionId, proxyInfo.getHost(), proxyInfo.getHTTPPort());
			
			ctx.setAuthInfo(proxyInfo.getHost(), proxyInfo.getHTTPPort(), proxyInfo.getAuthenticationInfo());
			
		} else {	/*no proxy is used for this connection */
			ConnectionUtility.setProxy(connectionId, null, 0);
			
			debug(String.format("setProxy: connection %s => null proxy.", connectionId));
        }
		
		return SUCCESS;
    }
	
	/**
	 * Decides per host whether to go through the proxy: no host or no proxy settings means no
	 * proxy, and a missing bypass list means every host uses it.
	 */
	private boolean isProxyRequired(String host, ProxyInfo proxyInfo) {
        
		boolean isRequired = false;
		
		if (host == null || proxyInfo == null) {
			return false;   /*no proxy specified*/
        }
		
		ArrayList<String> dontProxyFor = proxyInfo.getIgnoreProxyFor(); 
		
		// A null bypass list sends every host through the proxy.
		if (dontProxyFor == null) {
		    return true;	/*no domain names are defined to go around proxy*/
		}
		
		for(String domain:dontProxyFor){
			// Bypass entries match by substring: host app.intra with entry intra goes direct, and
			// so does any host containing that text anywhere.
			if (domain != null && host.contains(domain)) {
			    return false;
			}
		}
		
		isRequired = true;
		return isRequired;
    }
	
	/**
	 * 
	 * @param host
	 * @param domain
	 * @return true --> cookie domain match with the host.
	 * 		   false --> does not match.
	 */
	public static boolean doesDomainMatch(String host, String domain){
		if(host.equals(domain) || host.endsWith("."+domain) || (host.endsWith(domain) && domain.startsWith("."))){
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the default request headers in order: Keep-Alive 300, then Proxy-Connection or
	 * Connection set to keep-alive, then the request-level headers merged in, then the step-level
	 * headers merged in. Returns FAIL for a null list or a failed merge.
	 */
	private int getHeaders(Context ctx, StepDefinition step, boolean useProxy, ArrayList<HTTPHeader> headers) {
	    
	    /*URL with default HTTPHeaders*/
	    int ret = SUCCESS;
	    
	    HTTPHeader keepAliveConstant = null;
	    
	    HTTPHeader proxyConnectionConstant = null;
	    
	    HTTPHeader connectionConstant = null;
	    
	    Request request = ctx.getRequest();
	    
		if (headers == null) {
			g_logger.error("getHeaders: headers null.");
			return FAIL;
		}
		
		// The three header objects are local and start null, so each is always created fresh for
		// every call.
		if (keepAliveConstant == null) {
			keepAliveConstant = new HTTPHeader();
			keepAliveConstant.setHeaderEntry("Keep-Alive", "300");
		}
		
		if (proxyConnectionConstant == null) {
			proxyConnectionConstant = new HTTPHeader();
			proxyConnectionConstant.setHeaderEntry("Proxy-Connection", "keep-alive");
		}
		
		if (connectionConstant == null) {
			connectionConstant = new HTTPHeader();
			connectionConstant.setHeaderEntry("Connection", "keep-alive");
		}
		
		keepAliveConstant.setHeaderInList(headers);
		
		/* plain http through a proxy uses the Proxy-Connection header */
		if(useProxy && "http:".equalsIgnoreCase(ctx.getURL(step).substring(0,5))){
			// Proxy-Connection is used only for plain http through a proxy, chosen from the first
			// five characters of the step URL; https through a proxy, and any direct request, get
			// Connection instead.
			proxyConnectionConstant.setHeaderInList(headers);
		}
		else{
			connectionConstant.setHeaderInList(headers);
		}
		
		/* merge with the request-level headers if we have any (could be null) */
	    if (request.getHeaders() != null) {
	        // Request-level headers are merged before step-level ones, so a step can add to or
	        // adjust the transaction's headers.
	        ret = HTTPHeader.mergeVectors(headers, request.getHeaders());
	        if (ret != SUCCESS) {
	            g_logger.error("getHeaders: failed to merge vectors from request.getHeaders() to headers.");
	            return FAIL;
	        }
	    }
	    
	    /* merge with the step-level headers if we have any (could be null) */
	    if (step.getHeaders() != null) {
	        // A failed step-level merge returns FAIL, which fetch turns into an exception.
	        ret = HTTPHeader.mergeVectors(headers, step.getHeaders());
	        if (ret != SUCCESS) {
	            g_logger.error("getHeaders: failed to merge vectors from step.getHeaders() to headers.");
	        
	            return FAIL;
	        }
	    }
		return SUCCESS;     
 	}
	
	/**
	 * Scans a document for failure strings and returns STOP on the first match, marking the
	 * element down with HTTP_EXT_VAL_FAILURE and the matched text. A null document or list, or a
	 * mode list whose size differs from the string list, skips the check and returns SUCCESS.
	 */
	private int checkForFailure(HTTPDoc document, ArrayList<StringData> list, ArrayList<StringData> modeList, ElementStat elementStat) {
        
		int ret=0;
		if (document == null || list == null) {
		    debug(String.format("checkForFailure: null input. document = %s, list = %s.", document, list));
		    return SUCCESS;
		}
        
		StringData bufString = document.getDocumentText();
		String buffer = bufString.getText();
		String bufCharset = bufString.getCharset();
		
		String pattern;
		String mode;
		Pattern p = null;
		Matcher m = null;
		StringData matchString;
		String match; 	/*match gets set to the failure string data text*/
		String truncMatch = null;
		int i;
		
		boolean nullModes = false;
		
		// An empty or missing mode list is replaced by a temporary list of REG_TXT entries, one
		// per string, so every string is matched as literal text.
		if (nullModes = (modeList == null || modeList.size() == 0)) {
		    debug("checkForFailure: modeList is null or zero length");
		    modeList = new ArrayList<StringData>();
		    
		    if (populateModeList(modeList, REG_TXT, list.size()) != SUCCESS) {
		        g_logger.error("checkForFailure: Could not allocate memory for mode specification string.");
		        if (modeList != null) {
		            modeList.clear();
				}
			}
		} else if (list.size() != modeList.size()) {
		    // Mismatched list sizes make modes ambiguous, so the whole check is skipped and the
		    // page is treated as passing it.
		    g_logger.error(String.format("checkForFailure: modeList size not equal to list size. list size %d, modeList size %d", list.size(), modeList.size()));
		    return SUCCESS;
		}
		
		StringData patternString;
		StringData modeString;
		
		for (i = 0; i < list.size(); i++) {
			/*get the mode-specific pattern string */
			patternString = list.get(i);
			/* get the mode */
			modeString = modeList.get(i);
			mode = modeString.getText();
            
			pattern = null;
			truncMatch = null;
			
			// Regex mode uses find, so the expression may match anywhere in the document; an
			// expression that does not compile is skipped.
			if (REG_EX.equals(mode)) {
			    pattern = patternString.getText();
			    try {
			        p = Pattern.compile(pattern);
			    } catch (PatternSyntaxException e) {
			        g_logger.error(String.format("checkForFailure: failure encountered compiling regular expression : %s",pattern));
			        continue;
			    }
			    m = p.matcher(buffer);
			    if (m.find()) {
			        // The matched text is converted from the buffer's charset to UTF-8 before it
			        // is trimmed to 256 characters for the status description.
			        matchString = StringData.changeCharsetText(m.group(), bufCharset, UTF8);
			        match = matchString.getText();
			        truncMatch = StringData.truncate(match, 256);
			      
			        elementStat.setStatus(DOWN);	
			        elementStat.setHTTPStatus(HTTP_EXT_VAL_FAILURE);
			        
			        StringBuilder desc = new StringBuilder();
			        desc.append(HTTP_EXT_VAL_FAILURE_STR);
			        desc.append(": \'");
			        desc.append(truncMatch);
			        desc.append("\'");
			        elementStat.setHTTPStatusDesc(desc.toString());
			        debug("checkForFailure: failure detected.");
			        ret = STOP;
			        break; /* we only need to detect one failure. */
			    }
			} else {
				/* pattern defaults to literal string if mode not regex */
				patternString = patternString.changeCharset(UTF8, bufCharset, true);
				// Literal patterns arrive in UTF-8 and are converted to the document's charset
				// before the substring test, so both sides use the same encoding.
				pattern = patternString.getText();
				
			    if (buffer.contains(pattern)) {
			        truncMatch = StringData.truncate(pattern, 256);
			      
			        elementStat.setStatus(DOWN);	
			        elementStat.setHTTPStatus(HTTP_EXT_VAL_FAILURE);
			      
			        StringBuilder desc = new StringBuilder();
			        desc.append(HTTP_EXT_VAL_FAILURE_STR);
			        desc.append(": \'");
			        desc.append(truncMatch);
			        desc.append("\'");
			        elementStat.setHTTPStatusDesc(desc.toString());
			        
			        debug("checkForFailure: failure detected.");
			        ret = STOP;
			        break; /* for time being we only care about detecting one failure.*/
			    }
			}
		}		
		
		// The temporary REG_TXT list is emptied after use; a caller's mode list is left as it was.
		if (nullModes && modeList != null) {
		    modeList.clear();
		}
		return ret;
    }
	
	/**
	 * Removes every success string found in the document from the given lists in place, together
	 * with its mode, so strings already found drop out and later pages only look for those still
	 * missing. Example: with [A, B, C] and a page containing B, the list becomes [A, C]. Null
	 * input or mismatched list sizes leave the lists unchanged.
	 */
	private void checkForSuccessStrings(HTTPDoc document, ArrayList<StringData> list, ArrayList<StringData> modeList, Context ctx) {
        
		if (document == null || list == null) {
		    debug(String.format("checkForSuccessStrings: null input. document = %s, list = %s", document, list));
			return;
		}
		
		StringData bufString = document.getDocumentText();
		String buffer = bufString.getText();
		String bufCharset = bufString.getCharset();
		
		StringData patternString;
		StringData modeString;
		String pattern;
		String mode;
		
		Pattern p = null;
		Matcher m = null;
		
		boolean nullModes = false;
		
		// As in checkForFailure, missing modes become a temporary REG_TXT list, so every string is
		// taken as literal text.
		if (nullModes = (modeList == null || modeList.size() == 0)) {
		    debug("checkForSuccessStrings: modeList is null or zero length.");
		    modeList = new ArrayList<StringData>();
		    
		    if (populateModeList(modeList, REG_TXT, list.size()) != SUCCESS) {
		        g_logger.error("checkForSuccessStrings: Could not allocate memoery for mode specification string.");
				
		        if (modeList != null) {
		            modeList.clear();
		        }
		    }
		} else if (list.size() != modeList.size()) {
		    g_logger.error(String.format("checkForSuccessStrings: list size not equal to mode list size. list size = %d, modeList size = %d.", list.size(), modeList.size()));
		    return;
		}
        
		// The index is advanced only when nothing is removed, because a removal shifts the next
		// entry into the current position.
		for (int i = 0; i < list.size(); ) {
           	/* we only care about matches of literal text or regex on this page*/
			patternString = list.get(i);
			modeString = modeList.get(i);
			mode = modeString.getText();
			
			if (REG_EX.equals(mode)) {
				pattern = patternString.getText();
			
			    try {
			        p = Pattern.compile(pattern);
			    } catch (PatternSyntaxException e) {
			        g_logger.error(String.format("checkForSuccessStrings: failure encountered compiling regular expression : %s",pattern));
			        ++i;		/*skip the invalid expression*/
			        continue;
			    }
				
				m = p.matcher(buffer);
			  
			  	/* We can remove this string from the list on first match. */
			    if (m.find()) {
			        // The string and its mode are removed together so both lists stay aligned by
			        // index.
			        list.remove(i);  	/* pop in-place (do not increment index)*/
			        modeList.remove(i);
			    } else {
			        ++i;		 	/*only increment on no match*/
			    }
			} else {
				/* pattern defaults to literal string if mode not regex */
				patternString = patternString.changeCharset(UTF8, bufCharset, true);
				pattern = patternString.getText();
				
			   if (buffer.contains(pattern)) {
			       list.remove(i);  	/* pop in-place (do not increment index)*/
			       modeList.remove(i);
			   } else {				
				   ++i;		 	/*only increment on no match*/
			   }
			}
		}
        
		if (nullModes && modeList != null) {
		    modeList.clear();
		}	
    }
	
	/**
	 * Applies the context's read and connection timeouts to a new connection; it always returns
	 * SUCCESS.
	 */
	private int setTimeouts(Context ctx, String connectionId) {
		
		ConnectionUtility.setTimeout(connectionId, ctx.getReadTimeout(), ctx.getConnectionTimeout());
		return SUCCESS;
   }
	
	 /**
	  * Records the current page's hidden form values for later steps in the same window, starting
	  * at the next step and stopping after the first one that targets a partial-page frame.
	  * Example: from step 2, step 3 in another window is skipped, step 4 is recorded, and step 5,
	  * targeting a partial-page frame, is recorded and ends the scan.
	  */
	 private int substHiddenParams(Request req, int currentStepIndex, ArrayList<HTMLForm> forms, Context ctx) {
      
		int numSteps = req.getTransDef().getNumSteps();
		StepDefinition currentStep = req.getTransDef().getSteps()[currentStepIndex];
		HTMLForm hintForm = currentStep.getHiddenInputHintForm();
		int currentWindowId = currentStep.getWindowId();
		
		ndx:
		for (int ndx = currentStepIndex + 1; ndx < numSteps; ndx++) {
		       
			StepDefinition step = req.getTransDef().getSteps()[ndx];
		    
		    int windowId = step.getWindowId();
		    
		    // Only playable steps in the same window as the current step receive values.
		    if (Request.modeIsPlayable(step.getRequestMode()) && windowId == currentWindowId) {
		        recordFormValues(hintForm, forms, ctx, ndx);
		        // A step that targets a partial-page frame is the last one filled from this page's
		        // forms.
		        if (isPartialPage(req, step)) {
		        	break ndx;
		        }
		    }
		}
		
		return SUCCESS;
   }
	
	/**
	 * True when the step's target frame name equals, by text, one of the request's partial-page
	 * frame names; false when either side is missing.
	 */
	private boolean isPartialPage(Request req, StepDefinition step) {
		        
		String thisName = step.getTargetFrame();
		boolean ret = false;
		
		if (req.getPPRFrameNames() != null && thisName != null) {			
			for(StringData pprFrameName:req.getPPRFrameNames()){
			    if (pprFrameName != null && thisName.equals(pprFrameName.getText())) {
			        ret = true;				
			        break;
			    }
		    }
		}
		
		return ret;
    }
    
	/**
	 * Processes only forms whose document and parsed charsets are both known; field values are
	 * recorded only for the form whose name matches the hint form, while select values are
	 * recorded for every such form.
	 */
	private void recordFormValues(HTMLForm hintForm, ArrayList<HTMLForm> formList, Context ctx, int stepIndex) {

		String formName = null;
		String documentCharset = null;
		String parsedCharset = null;
		
		for(HTMLForm form:formList){		

			formName = form.getFormName();
		    documentCharset = form.getDocumentCharSet();
		    parsedCharset = form.getParsedCharSet();
		    
		    debug(String.format("recordFormValues: parsed form %s, documentCharset = %s, parsedCharset = %s", formName, documentCharset, parsedCharset));		    
		    
		    // Without both charsets the conversions in recordFormFields cannot be done, so the
		    // form is skipped.
		    if (documentCharset != null && parsedCharset != null) {
		    	form.print();
		    	
		    	// compareFormNames returning SUCCESS is taken as the form matching the step's hint
		    	// form.
		    	if (form.compareFormNames(hintForm) == SUCCESS) {
		        	recordFormFields(form, hintForm, documentCharset, parsedCharset, ctx, stepIndex);
        	    }
        	    
		        recordFormSelects(form, ctx, stepIndex);
		    }
		}
	}
    
	/**
	 * For each select of a form, looks up a value already stored for it under occurrence index 0
	 * and the target step, maps it through the select, URL-encodes it in UTF-8 and stores it back
	 * under the same variable name. Selects with no stored value, or whose mapped value is null,
	 * are skipped.
	 */
	private void recordFormSelects(HTMLForm form, Context ctx, int stepIndex) {
        
		debug("recordFormSelects: begin");
		
		ArrayList<FormSelect> selects = form.getSelects();		
		
		if (selects == null) {
			debug("recordFormSelects: end. there is no form select.");
			return;
        }
        
		String fieldName;
		String fieldValue;
		String vrefName;
		
		for(FormSelect select:selects){
			/*collect all the selected values and store in context for the indicating step*/
			if (select != null) {
			    fieldName = select.getName();
			    fieldValue = null;
			    // Select values always use occurrence index 0, so a form with two selects of the
			    // same name shares one variable per step.
			    vrefName = Request.generateInternalVRefName(fieldName, 0, stepIndex);
			    
			    fieldValue = ctx.getVariableValue(vrefName);
			    
			    if (fieldValue != null) {
			        // The stored value is passed through the select, and the result replaces it.
			        fieldValue = select.getValue(fieldValue);
			
			        /*must url encode here so the properly encoded value is inserted during post data substitution*/
			        if (fieldValue != null) {
			            fieldValue = StringData.urlEncode(fieldValue, UTF8);
					}
			    }
			    
			    fieldName = StringData.urlEncode(fieldName, UTF8);
    					
				// A name or value that could not be encoded leaves the variable as it was.
				if (fieldName == null || fieldValue == null) {
					continue;
                } else {
					if (ctx.setVariableValue(vrefName, fieldValue) == FAIL) {
			            g_logger.error(String.format("recordFormSelects: Unable to record value for %s at %s.", fieldName, vrefName));
			            continue;									
			        } else {
			            debug(String.format("recordFormSelects: store value for %s as %s at %s.", fieldName, fieldValue, vrefName));
			        }
                }
            }
		}       
		
		debug("recordFormSelects: end");
     }
    
	 /**
	  * For each field named in the hint form, reads the field's value from the parsed form,
	  * converts it from the parsed charset to the document charset, URL-encodes name and value in
	  * that charset, and stores the value under a variable built from the encoded name, occurrence
	  * index and step index. Fields without a value are skipped.
	  */
	 private void recordFormFields(HTMLForm form, HTMLForm hintForm, String documentCharset, String parsedCharset, Context ctx, int stepIndex) {
		
		if (hintForm == null) {
			return;
        }

		ArrayList<FormField> hintFields = hintForm.getFields();
		
		if (hintFields == null) {
			return;
        }
        
		int size = hintFields.size();
		
		if (size == 0) {
			return;
        }
        
		HashMap<String,Integer> fieldIndexMap = new HashMap<String,Integer>();

		String fieldName;
		String fieldValue;
		String value;
		StringData fieldNameParsedCharset;
		StringData fieldNameDocCharset;
		StringData fieldValueDocCharset;
		String vrefName;
		
		int fieldNameIndex;
        
		for (FormField hintField : hintFields) {
			if (hintField == null) {
				continue;
			}
			fieldName = hintField.getName();
			fieldValue = null;
	    
	    /*fieldNames come from the request in utf-8*/
	    fieldNameParsedCharset = StringData.changeCharsetText(fieldName, UTF8, parsedCharset);
	    
	    // The lookup name is converted from UTF-8, as stored in the request, into the parsed
	    // charset so it matches names taken from the page.
	    fieldName = fieldNameParsedCharset.getText();
	    
	    fieldNameIndex = 0;		    
	    
	    if (fieldName != null) {
		        if (!fieldIndexMap.containsKey(fieldName)) {
		            fieldIndexMap.put(fieldName, 0);
		        }
		        // The occurrence index comes from fieldIndexMap, which is seeded with 0 the first
		        // time a name is seen.
		        fieldNameIndex = fieldIndexMap.get(fieldName).intValue();
		        fieldIndexMap.put(fieldName, fieldNameIndex + 1);
		    }
		    
		    // getFieldValue picks the field by name and occurrence index within the form.
		    value = form.getFieldValue(fieldName, fieldNameIndex);

		    // Empty values are not recorded, so any earlier value for that variable is kept.
		    if (value != null && value.length() > 0) {
		    	/*convert the fieldName and the fieldValue to the document charset */
		    	
		    	fieldNameDocCharset = fieldNameParsedCharset.changeCharset(UTF8, documentCharset, true);
		    	fieldValueDocCharset = StringData.changeCharsetText(value, parsedCharset, documentCharset);
			    
			    // Name and value are encoded in the document's charset, matching how the page
			    // itself would submit the form.
			    fieldValue = StringData.urlEncode(fieldValueDocCharset.getText(), fieldValueDocCharset.getCharset());
				fieldName = StringData.urlEncode(fieldNameDocCharset.getText(), fieldNameDocCharset.getCharset());
					
				if (fieldName == null || fieldValue == null) {
					continue;
			    }
				
				// The variable name is built from the encoded field name, so later post-data
				// substitution finds it under the same encoded name.
				vrefName = Request.generateInternalVRefName(fieldName, fieldNameIndex, stepIndex);		               
								 
                if (ctx.setVariableValue(vrefName, fieldValue) == FAIL) {
                    g_logger.error(String.format("recordFormFields: Unable to record value for %s at %s.",  fieldName, vrefName));
                    continue;
                } else {
                    debug(String.format("recordFormFields: stored for %s as %s at %s.",  fieldName, fieldValue, vrefName));
                }
            } else {
                debug(String.format("recordFormFields: field %s has no value.",  fieldName));
            }
        }
	}
	
	 /**
	  * Returns 1 for accepted codes and 0 otherwise. 200, 204, 301, 302, 303 and 307 are always
	  * accepted; any other code is accepted only when it falls inside one of the request's ignored
	  * ranges.
	  */
	 public int validateResponseCode(Context ctx, int respCode) {
		if (respCode == HTTP_OK || respCode == NO_CONTENT || isRedirect(respCode)) {
			return 1;
		} else {
		    Request request = ctx.getRequest();
		    ArrayList<IntegerRange> errorCodes = request.getIgnoreHTTPErrorCodes();
		    
		    if (errorCodes == null) {
		        return 0;
		    } else {
		    	boolean isThisCodeInRange = false;
		        for(IntegerRange ir:errorCodes){
		        	
					// Range bounds are inclusive: a range of 400 to 404 accepts 404 but not 405.
					if (ir.getLowerBound() <= respCode && ir.getUpperBound() >= respCode) {
					    isThisCodeInRange = true;
					    break;
					}
		        }
		        if(isThisCodeInRange){
		        	return 1;
		        }
		        else{
		        	return 0;
		        }
			}
		}
	}
    
	 /**
	  * For each link on the page, replaces the URL of every later step that the request's URL map
	  * ties to that link, and scans the link for session parameters. Returns FAIL when the link
	  * list or URL map is missing or a session value cannot be stored.
	  */
	 private int substituteLinks(Context ctx, Request request, ArrayList<HTMLElement> links, int currentStepIndex) {
        
		g_logger.trace("substituteLinks: begin");
		
        ArrayList<StringData> sessionParams = request.getSessionParams();
        HashMap<URLData, ArrayList<StepDefinition>> urlStepMap = request.getUrlStepMap();
        
        if ((links == null) || (urlStepMap == null)) {  
            g_logger.error(String.format("substituteLinks: links or urlStepMap is null. links = %s, urlStepMap %s", links, urlStepMap));
            return FAIL;
        } 
        
        // Without session parameters the method returns before any link is examined, so no step
        // URL is replaced either.
        if (sessionParams == null) {
            g_logger.trace("substituteLinks: sessionParams is null.");
            return SUCCESS;
        }
        
        if (links.size() == 0) {
            g_logger.trace("substituteLinks: no links.");
            return SUCCESS;
        }
        
        URLData url = null;
        ArrayList<StepDefinition> steps = null;
        
        for(HTMLElement element:links) {
            
            g_logger.trace(String.format("substituteLinks: found link %s", element.getURL()));
            
            url = new URLData(element.getURL());
            
            // The map lookup goes through Request helpers, which take the request itself as an
            // argument.
            if (Request.urlStepMapContains(url, urlStepMap, request)) {
                /* only steps after the current one get the link's URL */
                steps = Request.urlStepMapGet(url, urlStepMap, request);
                
                // Only steps after the current one are changed, so steps already played keep the
                // URL they used.
                for(StepDefinition step:steps){
                	debug(String.format("substituteLinks: replacre URL for step %s with %s", step.getStepName(), element.getURL()));
                	// The replacement is the link's URL as written on the page, taken from its
                	// URLData.
                	if (step.getStepIndex() > currentStepIndex) {
                	    step.setURL(url.getUrl());
                	}
                }
            } else {
                g_logger.trace(String.format("substituteLinks: no replacement for %s", element.getURL()));
            }
            
            /*scan the link for session parameters*/
            if (scanLinkForSessionParams(element.getURL(), request, ctx) == FAIL) {
                return FAIL;
            }
        }
        return SUCCESS;
     }  
    
	 /**
	  * Extracts each configured session parameter's value from a link and stores it in a variable
	  * built with index 0 and step 0, so a later link carrying the same parameter overwrites the
	  * earlier value. Stops with FAIL on the first value that cannot be stored.
	  */
	 private int scanLinkForSessionParams(String link, Request request, Context ctx) {
		
	    String paramText = null;
	    String value = null;
	    String variableName = null;
	    
	    if (request.getSessionParams() == null) {
	        return SUCCESS;
	    }
	    
	    for(StringData param:request.getSessionParams()) {
	        paramText = param.getText();
	        // A parameter absent from the link yields null and leaves any stored value unchanged.
	        value = URLData.getParameterValue(link, paramText);
	    
            if (value != null) {
                // Index 0 and step 0 give one shared variable per parameter name rather than one
                // per step.
                variableName = Request.generateInternalVRefName(paramText, 0, 0);
                
                debug(String.format("scanLinkForSessionParams: record value for \"%s\"", paramText));
                
                if (ctx.setVariableValue(variableName, value) != SUCCESS) {
                    
                    return FAIL;
                }
            }
        }
	    return SUCCESS;
    }
	 
	 /*
	 	Support for user-specified results-to-metrics extraction
	*/
	
	 private void checkForVariableMatches(HTTPDoc document, ArrayList<Variable> variables, ArrayList<StringData> variablesModes, Context ctx) {
		// Captures variable values from the document: for each variable, its expression compiled
		// for the buffer's charset is searched once, the chosen group is converted to the document
		// charset, transformed according to its mode and stored under the variable's name. Missing
		// context or variables end the call silently; a missing document is logged.
		g_logger.trace("checkForVariableMatches: begin");
       
		/* check inputs */
		if (ctx == null || variables == null) {
		    return;
		}
		if (document == null) {
		    g_logger.error("checkForVariableMatches: document is null");
		    return;
		}
       
		StringData bufString = document.getDocumentText();
		String buffer = bufString.getText();
		
		/*The "charset" parameter should be the charset of the source we look in (e.g. the page)*/
		String documentCharset = document.getDocumentCharSet();
		String parsedCharset = bufString.getCharset();
		
		// Missing charsets default to UTF-8 for both the document and the parsed buffer.
		if (documentCharset == null) {
		    documentCharset = UTF8;
		}
		if (parsedCharset == null) {
		    parsedCharset = UTF8;
		}
       
		Variable var;
		String varName;
		String varMode;
		Pattern expr;
		Matcher m = null;
		StringData valueStr;
		String value;
		boolean nullModes = false;
		int groupCount;
       
		// Only a null mode list is filled in, here with URL_ENCODE; an empty but non-null list
		// counts as a size mismatch whenever variables exist and skips all matching.
		if (nullModes = variablesModes == null) {
		    debug("checkForVariableMatches: variableModes is null.");
		    variablesModes = new ArrayList<StringData>();
		    if (populateModeList(variablesModes, URL_ENCODE, variables.size()) != SUCCESS) {
		        g_logger.error("checkForVariableMatches: Could not allocate memory for mode specification string.");
		        if (variablesModes != null) {
		            variablesModes.clear();
				}
			}
		} else if (variablesModes.size() != variables.size()) {
		    g_logger.error(String.format("checkForVariableMatches: variablesModes size not equal to variables size. variables size = %d, variablesMode size = %d",variables.size(),variablesModes.size()));
		    return;
		}
       
		for (int i=0; i<variables.size(); i++) {
		    /*get the variable*/
		    var = variables.get(i);
		    /*get the mode*/
		    varMode = variablesModes.get(i).getText();
           
			debug(String.format("checkForVariableMatches: find match for \"%s\" \"%s\" (%s)",var.getName(), var.getExpr(), varMode));
		    
		    // An expression that cannot be compiled for this charset is logged and the variable is
		    // left unset.
		    expr = var.getCompiledExpr(parsedCharset);
	        
	        valueStr = null;
	        value = null;
	        
	        if (expr == null) {
	            g_logger.debug(String.format("checkForVariableMatches: expr could not be compiled. expr = %s", parsedCharset));
			} else {
				
			    m = expr.matcher(buffer);
			    
			    // Only the first match is used; the group taken is the highest one up to 9, so
			    // with three groups group 3 is stored and with none the whole match is.
			    if (m.find()) {
			        g_logger.debug("checkForVariableMatches: successful match.");
			        
			        groupCount = m.groupCount();
			        
			        // An expression with twelve groups uses group 9.
			        if (groupCount > MAX_MATCH_GROUP_COUNT) {
			            groupCount = MAX_MATCH_GROUP_COUNT;
			        }
			        
			        /*the match result is translated from the parsed charset to the document charset.*/
			        valueStr = StringData.changeCharsetText(m.group(groupCount), parsedCharset, documentCharset);  
			    
			        /* 
			        	make sure the value is safe for transmission.
			        */
			        if (RAW_TXT.equals(varMode)) {
				        /*
			        		user asked for no transformation at all
			        	*/
			            if (valueStr.getText() != null) {
			                // rawText stores the converted match as is, without decoding or
			                // encoding.
			                value = valueStr.getText();
			            }
			        } else if (CHAR_REF_DECODE.equals(varMode)) {
			            // Character references are decoded, then urlEncodeSafety is applied to the
			            // result.
			            value = StringData.charRefDecode(valueStr);
			        	
			            value = StringData.urlEncodeSafety(value);
			        } else if (CHAR_REF_DECODE_AND_URL_ENCODE.equals(varMode)) {
			            // Decodes character references, applies urlEncodeSafety, then URL-encodes
			            // the result in the value's charset.
			            value = StringData.charRefDecode(valueStr);
			            
			            value = StringData.urlEncodeSafety(value);
						if (value != null) {
							valueStr.setText(value);
							value = StringData.urlEncode(valueStr.getText(), valueStr.getCharset()); 
			            }
			        } else { /*Default action, always ensure only safe characters*/
			            // Any unrecognised mode, including urlEncode, URL-encodes the match in its
			            // charset.
			            value = StringData.urlEncode(valueStr.getText(), valueStr.getCharset());
			        }
			        
			        varName = var.getName();
			        
			        // A value that could not be produced, or a nameless variable, stops the whole
			        // call, so variables listed after it are not matched.
			        if (value == null || varName == null) {
			        	g_logger.warn("checkForVariableMatches: Unable to store value");
					    return;
					} else {
					    ctx.setVariableValue(varName, value);
					    g_logger.debug(String.format("checkForVariableMatches: store value \"%s\" for var \"%s\".", value, varName));
					}
			    } else {
			        debug("checkForVariableMatches: no match.");
			    }
			}
		}
       
	    if (nullModes && variablesModes != null) {
		    variablesModes.clear();
	    }	
	 }
    
	 /**
	  * Stores each request constant as a context variable by name. A null name or value, or a
	  * failed store, returns FAIL at once, leaving the constants already stored in place.
	  */
	 private int loadConstants(Request req, Context ctx) {
        
		g_logger.trace("loadConstants: begin");
		
		int ret;
		
        // A request without constants is not an error.
        ArrayList<NVPair> constants = req.getConstants();
        
        if (constants != null) {
        	String name = null;
            String value= null;
            
            for(NVPair constant:constants){
                
                name = constant.getName();
                if (name == null) {
                    g_logger.warn("loadConstants: name is null.");
                    return FAIL;
                }
                value = constant.getValue();
                if (value == null) {
                	g_logger.warn("loadCosntants: value is null.");
                    return FAIL;
                }
                
                // Constants are written before any step is played, so a variable captured later
                // under the same name replaces the constant.
                ret = ctx.setVariableValue(name, value);
                if (ret == FAIL) {
                	g_logger.warn("loadConstants: Context.setVariableValue failed.");
                    return FAIL;
                }
                
                g_logger.trace(String.format("loadConstants: constant is \"%s\".", name));
			}
		} else {
			g_logger.trace("loadConstants: no constants defined.");
		}
        
        return SUCCESS;
     }
	 
	 /**
     * Parses the fetched document and checks it for failure strings, success strings
     * and variable matches.
     *
     * @param ctx
     * @param document -- the fetched document
     * @param step -- step this document is associated with
     * @param elementStat -- ElementStat object associated with this fetch
     * @param pageStat -- PageStat object associated with this fetch
     * @param forms -- list the parsed forms are recorded in
     *
     * @return SUCCESS, or STOP when a failure string matched
     * @throws FetchletException 
     */
	 private int scanDocument(Context ctx, HTTPDoc document, StepDefinition step, ElementStat elementStat, PageStat pageStat, ArrayList<HTMLForm> forms) throws FetchletException {
	     
	     // Runs the checks for one fetched document in a fixed order: charset fixing, HTML parsing
	     // (which fills forms), page-level then transaction-level failure strings,
	     // transaction-level then page-level success strings, and finally transaction-level then
	     // step-level variable captures.
	     Request request = null;
	     int ret = SUCCESS;
	     String url = null;
	     
	     /* check inputs */
	     if (document == null || document.hasBuffer() == false) {
	         // no document or buffer
	         return SUCCESS;
	     }
	     
	     request = ctx.getRequest();
	     
	     url = document.getDocumentURL();
	     
	     // Documents in a charset that cannot be made usable end the attempt with an exception.
	     if (document.makeSafeCharset(ctx).getResult() != SUCCESS) {
	         /*apparently we don't support this source character set*/
	             throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, 
	            		  	String.format("Unrecognized character set in \"%s\"", url));
	     }
	     
	     // Only HTML is parsed, which is what fills the forms list and the document's links and
	     // elements used by fetchStep.
	     if (elementStat.getType() == ElementStat.Type.HTML && 
	     	HTMLParser.parse(document, forms, ctx, true) != SUCCESS) {
	         throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, 
	        		 String.format("Error parseing HTML for \"%s\"", url));
	     }        
	     
	     /*without character set info the document is taken as iso-8859-1*/
	     if (document.getDocumentCharSet() == null) {
	         StringData buffer = null;
	         buffer = document.getDocumentText();
	         
	         // The fallback charset is set on both the document and its text buffer so later
	         // charset conversions agree.
	         document.setDocumentCharSet("iso-8859-1");
	         buffer.setCharset("iso-8859-1");
	     }
	     
	     debug(String.format("Document character set: %s", document.getDocumentCharSet()));
	     
	     /* 
	     	Failure string matching here.
	     	page-level failure string checking occurs first
	     */
	     
	     debug("checkForFailure: page-level");
	     // Page-level failure strings are checked first; the first STOP is logged to the
	     // diagnostic log with the element's description and returned before any success strings
	     // are examined.
	     ret = checkForFailure(document, step.getFailureList(), step.getFailureModeList(), elementStat);
	     
	     // checkForFailure returns STOP (1) on a match; a matched page still keeps its timing
	     // statistics.
	     if (ret == FAIL || ret == STOP) {
	    	 try{
	    		 ctx.getDiagnosticLog().logMessage(step, ctx.getURL(step), elementStat.getHTTPStatusDesc());
	    	   }catch(IOException e){
	    		 g_logger.error("scanDocument: could not write to diagnostic log.", e);
	    	 }
	         return ret;
	     }
	     
	     debug("checkForFailure: txn-level");
	     // Transaction-level failure strings are checked only when no page-level one matched.
	     ret = checkForFailure(document, request.getFailureList(), request.getFailureModeList(), elementStat);
	     if (ret == FAIL || ret == STOP) {
	    	 try{
		    	  ctx.getDiagnosticLog().logMessage(step, ctx.getURL(step), elementStat.getHTTPStatusDesc());
	    	    }catch(IOException e){
	    	    	g_logger.error("scanDocument: could not write to diagnostic log.", e);
	    	 }
	         return ret;
	     }
	     
	     /* check for success strings */
	     /* check txn-level first */
	     g_logger.trace("checkForSuccessStrings: txn-level");
	     // Success strings are removed from their lists as they are found, so transaction-level
	     // strings can be satisfied by any page while page-level ones only by this page.
	     checkForSuccessStrings(document, pageStat.getTxnSuccessStrings(), pageStat.getTxnSuccessStringModes(), ctx);
	     
	     /* then page-level */
	     g_logger.trace("checkForSuccessStrings: page-level");
	     checkForSuccessStrings(document, pageStat.getPageSuccessStrings(), pageStat.getPageSuccessStringModes(), ctx);
	     
	     /* check for variable matches at txn and step level options */
	     checkForVariableMatches(document, request.getVariables(), request.getVariablesModes(), ctx);
	     // Step-level captures run after the transaction-level ones, so for a variable name used
	     // at both levels the step's value is stored last.
	     checkForVariableMatches(document, step.getVariables(), step.getVariablesModes(), ctx);
	     
	     return SUCCESS;
	 }
	 
	 /**
	  * Text types and OTHER are scannable; OTHER also covers a missing or unrecognised
	  * Content-Type such as application/octet-stream, so those bodies are kept when a document is
	  * wanted.
	  */
	 private boolean isScannable(ElementStat elementStat) {
	        if (elementStat != null && (elementStat.isText() || elementStat.getType() == ElementStat.Type.OTHER)) {
	            return true;
	        }
	        return false;
	    }

	 /**
	  * True when any header named Content-Type, matched ignoring case, has a value containing
	  * "urlencoded", such as application/x-www-form-urlencoded; the value test is case-sensitive.
	  */
	 private boolean requiresPostDataEncoding(ArrayList<HTTPHeader> headers) {

	     String headerName = null;
	     String headerValue = null;
	     
	     for(HTTPHeader header:headers){
	    	 headerName = header.getHeaderName();
	    	 headerValue = header.getHeaderValue();
	    	 // The first matching header decides; later headers are not examined.
	    	 if (CONTENT_TYPE.equalsIgnoreCase(headerName) && 
	    			 headerValue != null && headerValue.contains(APPLICATION_URLENCODED)) {
	    		 return true;
	    	 }
	     }
	     return false;
	 }
	 
	 /**
	  * Appends size new mode entries in UTF-8 to the list; returns FAIL only for a null list or
	  * mode, and a size of 0 adds nothing.
	  */
	 private int populateModeList(ArrayList<StringData> list, String mode, int size) {
	     
	     if (list == null || mode == null) {
	         return FAIL;
	     }
	     
	     StringData modeStr = null;
	     for (int i=0; i<size; i++) {
	         modeStr = new StringData(mode, UTF8);
	         list.add(modeStr);
	     }
	     return SUCCESS;
	 }
	 
	 /**
	  * Builds the SLM message ID header for a request. It walks up the parent chain to the
	  * top-level step, so redirect, frame and element requests carry that step's name and index,
	  * and produces a value such as bcn=B; svc=S; test=T; step=Login; sid=3, with key part 2 as
	  * bcn and key part 1 as test.
	  */
	 private HTTPHeader getSlmMessageIdHeader(Context ctx, StepDefinition step){

		HTTPHeader header = null;
		String headerValue = null;
	    Request request = ctx.getRequest();
	    
	    String testName = encodeSlmMessageIdHeaderValue(request.getKeyPart1());
	    if(testName == null){
	        testName = "";
	    }
	    String bcnName = encodeSlmMessageIdHeaderValue(request.getKeyPart2());
	    if(bcnName == null){
	        bcnName = "";
	    }
	    String serviceName = encodeSlmMessageIdHeaderValue(request.getServiceName());
	    if(serviceName == null){
	        serviceName = "";
	    }
	    
	    // Element, frame and redirect steps point to their parent step, so the walk ends at the
	    // step defined in the transaction.
	    StepDefinition ancestorStep = step;
	    
	    while(ancestorStep.getParent() != null){
	        ancestorStep = ancestorStep.getParent();
	    }
	    
	    String stepName = encodeSlmMessageIdHeaderValue(ancestorStep.getStepName());
	    if(stepName == null){
	        stepName = "";
	    }
	    
	    int stepId;
	    
	    // Indexes of PAGES_PER_TRANS or more are reported as PAGES_PER_TRANS - 1.
	    if(ancestorStep.getStepIndex() < PAGES_PER_TRANS){
	        stepId = ancestorStep.getStepIndex();
	    }
	    else{
	        stepId = PAGES_PER_TRANS-1;
	    }
	    
	    // Each part has already had its separator characters encoded, so the name=value; layout
	    // stays parseable.
	    headerValue = String.format("bcn=%s; svc=%s; test=%s; step=%s; sid=%d", bcnName, serviceName, testName, stepName, stepId);
	    
	    header = new HTTPHeader();
	    header.setHeaderEntry(SLM_MESSAGE_ID_HEADER, headerValue);
	    
	    return header;	    
	 }
	 
	 /**
	  * Percent-encodes only %, ; and =, the characters that would break the header's name=value;
	  * layout, and copies everything else unchanged; for example a=b;c becomes a%3Db%3Bc. Null
	  * input gives null.
	  */
	 private String encodeSlmMessageIdHeaderValue(String src){
	     if(src == null){
	         return null;
	     }
	     
	     String encoded = null;
	     
	     StringBuilder sb = new StringBuilder();
	     String hexset = "0123456789ABCDEF";
	     String encodingScheme = "UTF-8";
	     
	     for (char c : src.toCharArray()) {
	            // The % sign is encoded too, so an encoded value cannot be mistaken for text that
	            // was already percent-encoded.
	            if ((c == '%') || (c == ';') || (c == '=')) {
	                try {
	                    sb.append(URLEncoder.encode(String.valueOf(c), encodingScheme));
	                } catch (UnsupportedEncodingException e) {
	                    g_logger.error(String.format("\"%s\" encoding is not supported. This should never happen.", encodingScheme), e);
	                    // The fallback writes the same two-digit hex form by hand from the
	                    // character's value.
	                    sb.append('%');
	                    sb.append(hexset.charAt(c >> 4));
	                    sb.append(hexset.charAt(c & 0xf));
	                }
	                continue;
	            }
	            sb.append(c);
	        }
	        encoded = sb.toString();
	     
	     return encoded;
	 }
	 
	 /**
	  * Concatenates the pieces only when debug logging is enabled; arguments built with
	  * String.format by callers are still computed either way.
	  */
	 private static void debug(String... messages)
	    {
	 		if (g_logger.isDebugEnabled()) {
	            StringBuilder sb = new StringBuilder();
	            
	            for (String msg : messages) {
	            	sb.append(msg);
	            }
	            
	            g_logger.debug(sb.toString());
	        }
	    }

		/**
		 * Only sets the flag and reports success; a run already playing is not stopped, and
		 * getMetric sees the flag before its next attempt.
		 */
		public boolean interruptFetchlet() throws FetchletException {
			isInterruptedByAgent = true;
			return true;
		} 
}
