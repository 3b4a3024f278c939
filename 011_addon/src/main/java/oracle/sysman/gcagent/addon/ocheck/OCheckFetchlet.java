/*
 * Runs one batch of diagnostic checks for a single target and returns their combined collection
 * result to the agent. getMetric copies the target's type and name into the request properties,
 * marks the request as an ocheck run, hands the fetchlet executor to JythonFetchlet and decodes
 * the all-instance scope. It then builds a fresh DiagChecker and evaluates the checks found under
 * the configured script directory, excluding the configured exclude directory. The checker and the
 * target identity are kept in fields, so interruptFetchlet can stop the checker of the latest call
 * and name the target in its warning.
 */
package oracle.sysman.gcagent.addon.ocheck;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.AllInstanceScope;
import oracle.sysman.emSDK.agent.fetchlet.ExecuteFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.FetchletExecutor;
import oracle.sysman.emSDK.agent.fetchlet.InterruptableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.UnknownFetchletException;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.addon.fetchlet.jythonfetchlet.JythonFetchlet;

public class OCheckFetchlet extends FetchletExecutor implements
								InterruptableFetchlet
{

	/**
	 * Static, so it is shared by every instance; the isDebugEnabled guards below skip building
	 * debug strings when debug logging is off.
	 */
	private static Logger	s_log		  = LoggerFactory
												  .getLogger(OCheckFetchlet.class);

	// ocheck keys
	final static String		TARGET_TYPE	  = "TYPE";
	final static String		TARGET_NAME	  = "NAME";
	/**
	 * Name of the request property that AllInstanceScope.decodeAllInstanceScope decodes.
	 */
	final static String		PROP_ALLPROPS = "all_props";
	/**
	 * Read from the request as given; if the property is absent, getProperty returns null and that
	 * null is passed on to evalChecks.
	 */
	final static String		DIAGDIR		  = "DiagScriptsDir";
	final static String		DIAGEXCLDIR	  = "DiagExcludeDir";
	final static String		IS_OCHECK	  = "IS_OCHECK";

	/**
	 * Set by getMetric and read only by the warning in interruptFetchlet.
	 */
	private String			m_targetType  = null;
	private String			m_targetName  = null;

	/**
	 * Replaced on every getMetric call, so an interrupt reaches only the checker from the most
	 * recent call.
	 */
	private DiagChecker		m_diagChecker = null;


	@Override
	public CollectionResult getMetric(	Properties request,
										// property bag
										ArrayList<Fetchlet.ColumnDesc> columnDesc,
										// column name descriptors
										CollectionFactory factory,
										// factory for creating collection
										// results
										FetchletContext context,
										// this is the agent context
										TargetID targetID,
										Map<String, Credential> credentialMap,
										ExecuteFetchlet executeFetchlet) throws FetchletException,
																		UnknownFetchletException
	{

		// We need to allow all DiagChecks to get TargetID, so we pull it out
		// of the parameter list and inject it as the Properties.
		request.setProperty(TARGET_TYPE, targetID.getTypeName());
		// setProperty overwrites any TYPE or NAME value the caller already put in the request.
		request.setProperty(TARGET_NAME, targetID.getName());

		request.setProperty(IS_OCHECK, "TRUE");

		if (s_log.isDebugEnabled())
		{
			s_log.debug("OCheck getMetric for target [ "
						+ request.getProperty(TARGET_TYPE) + ", "
						+ request.getProperty(TARGET_NAME) + "]");

		}

		// These read back the values just injected, so they always equal targetID's type name and
		// name.
		m_targetType = request.getProperty(TARGET_TYPE);
		m_targetName = request.getProperty(TARGET_NAME);

		String diagDir = request.getProperty(DIAGDIR);
		String diagExcludeDir = request.getProperty(DIAGEXCLDIR);

		// Static setter, so the executor is shared through the class rather than this instance,
		// and it is set before any check is evaluated.
		JythonFetchlet.setFetchletExecutor(executeFetchlet);

		if (s_log.isDebugEnabled())
		{
			// Runs before the all-instance scope is decoded, so the values logged are the request
			// as it was received plus the injected keys.
			for (Enumeration e = request.propertyNames(); e
														  .hasMoreElements();)
			{
				String argName = (String) e.nextElement();
				String argValue = request.getProperty(argName);

				s_log.debug("OCheck fetchlet called with property {"
							+ argName + ", " + argValue + "}");
			}

		}

		// Decode the all-instance scope properties.
		AllInstanceScope.decodeAllInstanceScope(request, PROP_ALLPROPS);

		if (s_log.isDebugEnabled())
		{
			s_log.debug("diagExcludeDir: " + diagExcludeDir);
			s_log.debug("diagDir: " + diagDir);
		}

		CollectionResult result = null;

		// Create a checker and evaluate the checks.
		m_diagChecker = new DiagChecker();
		try
		{
			result = m_diagChecker.evalChecks(	diagDir,
												diagExcludeDir,
												request,
												factory,
												executeFetchlet,
												new ResultOperations());
		}
		catch (DiagCheckerException dce)
		{
			// Checker and parser failures are both rethrown as INTERNAL_EXCEPTION, keeping the
			// original message and cause.
			throw new FetchletException(
					FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
					dce.getMessage(),
					dce);
		}
		catch (DiagParserException dpe)
		{
			throw new FetchletException(
					FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
					dpe.getMessage(),
					dpe);
		}

		return result;

	}

	@Override
	public boolean interruptFetchlet() throws FetchletException
	{
		// With no checker yet there is nothing to stop, so it just reports success.
		if (m_diagChecker == null)
		{
			// this is allowed to fail safely if getMetric was never called
			// somehow
			return true;
		}
		// stop executing checks
		m_diagChecker.stopChecks();
		// Timing data is read after stopChecks, so it reflects the checks that ran before the
		// interrupt.
		String checkTimings = m_diagChecker.getTimingDataStr();

		s_log.warn("DiagChecks [" + m_targetName + "," + m_targetType
				   + "] interrupted after " + checkTimings);

		// Reports true in every case.
		return true;
	}
}
