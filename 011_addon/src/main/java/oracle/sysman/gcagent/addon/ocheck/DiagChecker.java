/*
 * Runs the diagnostic checks of a target: every check file (*.xml, root DiagnosticChecks) under
 * the scripts directory, except those under the exclude directory, in name order. A check runs
 * when the platform and the target version match it: its query's fetchlet is run through the
 * ExecuteFetchlet with the request's properties plus the query's own (and diagScriptsDir, so that
 * scripts find their modules there). A check that fails is reported in the result and the others
 * go on. stopChecks ends the run after the check in progress, which it interrupts.
 */
package oracle.sysman.gcagent.addon.ocheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.ExecuteFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck.DiagnosticCheck;
import oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck.DiagnosticChecks;
import oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck.PlatformChoice;
import oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck.Property;
import oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck.VerRange;

public class DiagChecker
{
	/**
	 * Set by stopChecks, possibly from another thread; volatile so that the loop in evalChecks
	 * sees it before its next check.
	 */
	private volatile boolean	  m_stopped;
	/**
	 * The runner of the current run, kept so that stopChecks can interrupt the check in progress;
	 * null until evalChecks is first called.
	 */
	private volatile ExecuteFetchlet m_executeFetchlet;
	/**
	 * Entries look like "cpu=12ms, disk=40ms". A StringBuffer is used because evalChecks and
	 * stopChecks both append to it.
	 */
	private final StringBuffer	  m_timings	= new StringBuffer();
	/** The binding of the check files, made at the first file read. */
	private static volatile JAXBContext s_jaxbContext;

	public CollectionResult evalChecks(String diagDir, String diagExcludeDir, Properties request,
									   CollectionFactory factory, ExecuteFetchlet executeFetchlet,
									   ResultOperations ops) throws DiagCheckerException, DiagParserException
	{
		// A missing path, or one that is not a directory, fails the whole run before any file is
		// read.
		if (diagDir == null || !new File(diagDir).isDirectory())
			throw new DiagCheckerException("No diagnostic scripts directory: " + diagDir, null);
		m_executeFetchlet = executeFetchlet;
		List<File> files = new ArrayList<File>();
		findCheckFiles(new File(diagDir), diagExcludeDir == null ? null : new File(diagExcludeDir), files);
		// Sorted by File's own ordering of path names, so checks in subdirectories run in path
		// order and the order is the same from run to run.
		Collections.sort(files);

		CollectionResult result = factory.newTableCollectionResult();
		for (File file : files)
		{
			// A file that cannot be parsed throws DiagParserException out of evalChecks and ends
			// the run, unlike a failing check, which is recorded and passed over.
			for (DiagnosticCheck check : parse(file).getDiagnosticCheck())
			{
				// Tested before each check, so a stop takes effect between checks and the rows
				// gathered so far are returned.
				if (m_stopped)
					return result;
				if (!appliesTo(check, request))
					continue;
				Properties props = new Properties();
				// Request values go in first, so diagScriptsDir and the query's own properties
				// override request entries of the same name. A null query value becomes "" because
				// Properties rejects null values.
				props.putAll(request);
				props.setProperty("diagScriptsDir", diagDir);
				for (Property p : check.getQueryDescriptor().getProperty())
					props.setProperty(p.getName(), p.getValue() == null ? "" : p.getValue());
				// The time covers the fetchlet run and the adding of its rows or its error.
				long start = System.currentTimeMillis();
				try
				{
					ops.addCheckResult(result, factory, check.getName(),
									   executeFetchlet.executeFetchlet(check.getQueryDescriptor().getFetchletId(), props));
				}
				catch (FetchletException e)
				{
					ops.addCheckError(result, factory, check.getName(), e.getMessage());
				}
				m_timings.append(m_timings.length() > 0 ? ", " : "").append(check.getName()).append('=')
						 .append(System.currentTimeMillis() - start).append("ms");
			}
		}
		return result;
	}

	private static void findCheckFiles(File dir, File excludeDir, List<File> files)
	{
		// listFiles gives null for an unreadable directory or an I/O error, which is treated as an
		// empty one.
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File f : children)
		{
			// Absolute paths are compared, so relative and absolute forms of the exclude directory
			// both match; an excluded directory is not descended into.
			if (excludeDir != null && f.getAbsoluteFile().equals(excludeDir.getAbsoluteFile()))
				continue;
			if (f.isDirectory())
				findCheckFiles(f, excludeDir, files);
			else if (f.getName().endsWith(".xml"))
				files.add(f);
		}
	}

	private static DiagnosticChecks parse(File file) throws DiagParserException
	{
		try
		{
			XMLInputFactory xif = XMLInputFactory.newInstance();
			// The reader is set so that a check file's DTD and external entities are not
			// processed.
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			// The context is built lazily and shared; two threads racing here may each build one,
			// and either serves. A new Unmarshaller is made per file.
			JAXBContext context = s_jaxbContext;
			if (context == null)
				s_jaxbContext = context = JAXBContext.newInstance(DiagnosticChecks.class);
			try (java.io.InputStream in = new java.io.FileInputStream(file))
			{
				return (DiagnosticChecks) context.createUnmarshaller().unmarshal(xif.createXMLStreamReader(in));
			}
		}
		catch (JAXBException | javax.xml.stream.XMLStreamException | java.io.IOException | ClassCastException e)
		{
			throw new DiagParserException("Cannot read diagnostic checks from " + file, e);
		}
	}

	private static boolean appliesTo(DiagnosticCheck check, Properties request)
	{
		// The platform matches when os.name starts with any choice's name, so a choice of
		// "Windows" matches "Windows 10".
		if (check.getPlatformCheck() != null && !check.getPlatformCheck().getPlatformChoice().isEmpty())
		{
			boolean platform = false;
			for (PlatformChoice p : check.getPlatformCheck().getPlatformChoice())
				platform |= System.getProperty("os.name").startsWith(p.getName());
			if (!platform)
				return false;
		}
		if (check.getVersionCheck() != null && !check.getVersionCheck().getVerRange().isEmpty())
		{
			// The check names the request property that holds the version; without that property
			// the check is skipped.
			String version = request.getProperty(check.getVersionCheck().getProperty());
			if (version == null)
				return false;
			for (VerRange r : check.getVersionCheck().getVerRange())
			{
				if ((r.getMin() == null || compareVersions(version, r.getMin()) >= 0)
					&& (r.getMax() == null || compareVersions(version, r.getMax()) <= 0))
					return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Compares dotted versions part by part as numbers (10.2.0.4 after 9.2).
	 */
	private static int compareVersions(String a, String b)
	{
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++)
		{
			// Every non-digit becomes 0, so "10g" reads as 100. Missing parts count as 0, so 9.2
			// equals 9.2.0.
			long p = (i < x.length) ? Long.parseLong(x[i].replaceAll("\\D", "0")) : 0;
			long q = (i < y.length) ? Long.parseLong(y[i].replaceAll("\\D", "0")) : 0;
			if (p != q)
				return Long.compare(p, q);
		}
		return 0;
	}

	public void stopChecks()
	{
		m_stopped = true;
		// Read once into a local, so the null test and the call see the same runner.
		ExecuteFetchlet running = m_executeFetchlet;
		try
		{
			if (running != null)
				running.interruptFetchlet();
		}
		catch (FetchletException e)
		{
			// A failed interrupt is noted in the timing text instead of being thrown.
			m_timings.append(" (interrupt failed: ").append(e.getMessage()).append(')');
		}
	}

	public String getTimingDataStr()
	{
		return m_timings.toString();
	}
}
