/*
 * Builds a browsable HTML diagnostic log for one test run under fetchletStateDir/beaconLogs/runId,
 * then packs that directory into a zip beside it. Callers use start to create the directories and
 * write the page head, then log or logMessage once per fetched element, then end to write the
 * footer and build the archive. Every write reopens index.html in append mode, so the order of
 * these calls is the order of rows in the page. Each entry adds a clickable summary row plus a
 * hidden detail row with tabs, and response bodies are saved as numbered files in a contents
 * subdirectory. A null runId turns every public method into a no-op.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;

/**
 * One instance serves one run: index numbers the saved files and time sums the milliseconds spent
 * writing, both carried across calls.
 */
public class DiagnosticLog {

	/**
	 * Chunk size for copying the page template into index.html.
	 */
	private static int BUF_SIZE = 512;
	/**
	 * Length of each piece when printChoppedStr splits long name or value text into divs.
	 */
	private static int MAX_VALUE_LEN = 100;
	/**
	 * Paths longer than this are cut in the summary row, and that also turns on the URL tab in the
	 * details so the full path stays visible.
	 */
	private static int MAX_URL = 64;
	private static String FORM_URL_ENCODED = "application/x-www-form-urlencoded";
	private static String TEXT_XML = "text/xml";
	
	/**
	 * One row of the content-type table: MIME type, file extension for saved bodies, and 0/1 flags
	 * that choose a source iframe, an image tag or an XML iframe in the Response tab.
	 */
	private static class ContentType
	{
		private String type;
		private String exts;
		private int src;
		private int img;
		private int xml;
		
		private ContentType(String type, String exts, int src, int img, int xml )
		{
			this.type = type;
			this.exts = exts;
			this.src = src;
			this.img =img;
			this.xml = xml;
		}
	}; 
	
	/**
	 * Searched in order by exact match on the response Content-Type; the final all-null entry is
	 * the sentinel that ends the loop in printDetails, so it must stay last.
	 */
	private static final ContentType[] typeMappings =
	{
		new ContentType ("text/html",               "html", 1, 0, 0),
		new ContentType ("text/xml",                "xml",  0, 0, 1),
		new ContentType ("image/gif",               "gif",  0, 1, 0),
		new ContentType ("image/jpeg",              "jpg",  0, 1, 0),
		new ContentType ("image/pjpeg",             "jpg",  0, 1, 0),
		new ContentType ("image/png",               "png",  0, 1, 0),
		new ContentType ("text/css",                "css",  0, 0, 0),
		new ContentType ("application/x-javascript", "js",   1, 0, 0),
		new ContentType ("application/x-shockwave-flash", "swf", 0, 0, 0),
		new ContentType ("application/pdf",         "pdf",  0, 0, 0),
		new ContentType ("application/msword",      "doc",  0, 0, 0),
		new ContentType ("application/vnd.ms-excel", "xls",  0, 0, 0),
		new ContentType ("application/vnd.ms-powerpoint",
                                                     "ppt",  0, 0, 0),
		new ContentType ("application/x-tar",        "tar",  0, 0, 0),
		new ContentType ("application/zip",         "zip",  0, 0, 0),
		new ContentType ("application/hta",         "hta",  0, 0, 0),
		new ContentType ("application/octet-stream", "txt",  1, 0, 0),
		new ContentType ("application/postscript",  "ps",   0, 0, 0),
		new ContentType ("application/rtf",         "rtf",  0, 0, 0),
		new ContentType ("image/bmp",               "bmp",  0, 1, 0),
		new ContentType ("image/svg+xml",           "svg",  0, 1, 0),
		new ContentType ("image/tiff",              "tif",  0, 1, 0),
		new ContentType ("audio/basic",             "au",   0, 0, 0),
		new ContentType ("audio/mid",               "mid",  0, 0, 0),
		new ContentType ("audio/mpeg",              "mp3",  0, 0, 0),
		new ContentType ("audio/x-wav",             "wav",  0, 0, 0),
		new ContentType ("video/mpeg",              "mpg",  0, 0, 0),
		new ContentType ("video/quicktime",         "mov",  0, 0, 0),
		new ContentType (null,                       null,   0, 0, 0)
	};
	public static String BEACON_LOGS_DIR = "beaconLogs";
	private static String CONTENTS_DIR = "contents";
	public static String CONTENT_TYPE = "Content-Type";
	/**
	 * Tab indices fix the tab order; the tab whose index equals the chosen showTab is drawn
	 * selected and its pane visible.
	 */
	private static int URL_TAB_INDEX = 0;
	private static int HEADERS_TAB_INDEX = URL_TAB_INDEX + 1;
	private static int POSTDATA_TAB_INDEX = URL_TAB_INDEX + 2;
	private static int RESPONSE_TAB_INDEX = URL_TAB_INDEX + 3;
	private static int STATUS_DESC_TAB_INDEX = URL_TAB_INDEX + 4;
	/**
	 * Used as the colspan of detail rows; it matches the eight header cells written by printStart.
	 */
	private static String SUMMARY_COLUMNS = "8";
	/**
	 * Tab titles serve both as the toggleTab argument and as the CSS class of the matching pane
	 * div, which ties each tab to its pane.
	 */
	private static String URL = "URL";
	private static String HEADERS = "Headers";
	private static String POSTDATA = "PostData";
	private static String RESPONSE = "Response";
	private static String PAGE = "Page";
	private static String STATUS_DESC = "Description";
	private static final String FILE_SEP = File.separator;
	
	/**
	 * Entry counter, incremented before each logged entry so the first saved body is named 001.
	 */
	private int index;
	/**
	 * Null disables all logging; otherwise it names the run directory and the zip file.
	 */
	private String runId;
	/**
	 * Milliseconds spent writing the log, summed over start, log and logMessage and printed in the
	 * footer by printEnd.
	 */
	private long time;
	private String fetchletStateDir;
	private String scriptsDir;
	
	private static Logger g_logger = LoggerFactory.getLogger(DiagnosticLog.class);
	public static final String SCRIPTS_DIR_KEY = "scriptsDir";
	/**
	 * encode replaces these three characters with the strings defined below.
	 */
	private static final char OPEN_BRACKET = '<';
	private static final char CLOSE_BRACKET = '>';
	private static final char AMPERSAND = '&';
	private static final String OPEN_BRACKET_ENCODE = "&lt";
	private static final String CLOSE_BRACKET_ENCODE = "&gt";
	private static final String AMPERSAND_ENCODE = "&amp";
		
	public DiagnosticLog(String runId, String fetchletStateDir, String scriptsDir) {
		// runId stays null when none is given, which makes start, log, logMessage and end do
		// nothing.
		if (runId != null) {
			this.runId = runId;
		}
		this.index = 0;
		this.fetchletStateDir = fetchletStateDir;
		this.scriptsDir = scriptsDir;
	}
	
	public String getRunId()
	{
		return runId;
	}
	
	public void start(String testName, String beaconName) throws IOException
	{
		if (runId != null)
		{
			long timeDiff = 0;
			Date sTime = new Date();
			Date eTime = new Date(sTime.getTime());
			time = 0;
			
			// Directories are created one level at a time and only when missing; a failed mkdir is
			// only logged, and later opens of files in a missing directory return null.
			String dir = buildPath(fetchletStateDir, BEACON_LOGS_DIR);
			File dirFile = new File(dir);
			if (!dirFile.exists())
			{
				if (!dirFile.mkdir())
					g_logger.error(String.format("Cannot create directory \"%s\"", dir));
			}
			
			String runDir = buildPath(dir, runId);
			File runDirFile = new File(runDir);
			if (!runDirFile.exists())
			{
				if (!runDirFile.mkdir())
					g_logger.error(String.format("Cannot create directory \"%s\"", runId));
			}
			
			String contentDir = buildPath(runDir, CONTENTS_DIR);
			File contentDirFile = new File(contentDir);
			if (!contentDirFile.exists())
			{
				if (!contentDirFile.mkdir())
					g_logger.error(String.format("Cannot create directory \"%s\"", contentDir));
			}
			
			// printStart truncates index.html, so starting again with the same runId discards
			// earlier rows.
			printStart(testName, beaconName);
			eTime = new Date();
			// Only the time spent creating directories and writing the page head is counted here.
			timeDiff = eTime.getTime() - sTime.getTime();	
			time += timeDiff;
		}
	}
	
	public void end() throws IOException
	{
		if (runId != null)
		{
			printEnd();
			// The footer is written before zipping so the archive holds the complete page; the zip
			// lands beside the run directory, not inside it.
			zipFile();
		}
	}
	
	public void log(StepDefinition step, String host, String uri, String methodStr, String postData,
					ArrayList<HTTPHeader>headers, 
					byte[] responseBody, ArrayList<HTTPHeader> responseHeaders, ElementStat elementStat) throws IOException 
	{
		if (runId != null)
		{
			long timeDiff = 0;
			Date sTime = new Date();

				// The pre-increment gives each entry a unique number that names its saved files.
				printEntry(step, ++index, host, uri, methodStr, postData, headers, responseBody, responseHeaders, elementStat);
			
			timeDiff = (new Date().getTime()) - sTime.getTime();
			time += timeDiff;
		}
	}
	
	public void logMessage(StepDefinition step, String url, String message) throws IOException
	{
		if (runId == null)
			return;
		
		Date sTime = new Date();
		String uri = null;
		String host = null;
		String myURL = null;
		
		if (url != null)
		{
			// A malformed URL makes new URL throw MalformedURLException, an IOException, which
			// leaves this method before any row is written.
			myURL = StringData.urlEncodeSafety(url);
			URL urlObj = new URL(myURL);
			try
			{
				// When the URL will not convert to a URI, the encoded URL string is used as the
				// path instead.
				uri = urlObj.toURI().toString();
			}
			catch (URISyntaxException e)
			{
				g_logger.error(String.format("Cannot parse URL to URI. URL = \"%s\"", myURL), e);
				uri = myURL;
			}
			host = urlObj.getHost();
		}
		
		// An empty method and zero status, size and time make printSummary leave those cells
		// blank.
		printSummary(step, host, uri, "", 0, 0, 0);
		
		FileOutputStream fos = getFileOutputStream(null, "index.html", true);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
		// The message goes into a hidden level2 row spanning all columns, shown when its summary
		// row is toggled.
		writer.write("<tr class='level2'>\n");
		writer.write("<td colspan=\""); printRawStr(writer, SUMMARY_COLUMNS); writer.write("\" style=\"display:none\">\n");
		printRawStr(writer, message);
		writer.write("</td>\n");
		writer.write("</tr>\n");
		writer.close();
		
		long timeDiff = (new Date().getTime()) - sTime.getTime();
		time += timeDiff;
	}
	
	/**
	 * Constructs the path given a base path and a list of directories.
	 * @param basePath The base path to start with.
	 * @param dirNames The list of directories to add to "basePath", in order from top to bottom.
	 * @return The string with the concatenated path.
	 */
	public static String buildPath(String basePath, String... dirNames)
	{
		// Each name is joined with the platform separator: buildPath("/s", "beaconLogs", "r1")
		// gives "/s/beaconLogs/r1" on Unix, and no names give basePath unchanged.
		StringBuilder sb = new StringBuilder();
		sb.append(basePath);
		if (dirNames != null)
		{
			for (String dirName : dirNames)
			{
				sb.append(FILE_SEP).append(dirName);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns null, after logging, when the file cannot be opened.
	 */
	private FileInputStream getFileInputStream(String dirName, String fileName)
	{
		String path = buildPath(dirName, fileName);
		FileInputStream fis = null;
		
		try
		{
			fis = new FileInputStream(new File(path));
		}
		catch (FileNotFoundException e)
		{
			g_logger.error(String.format("Cannot find file: \"%s\"", path), e);
		}
		
		return fis;
	}

	/**
	 * Opens a file in the run directory or one of its subdirectories. When the directory is
	 * missing it is created but null is returned, so a file is opened only when its directory
	 * already exists; callers must handle null.
	 */
	private FileOutputStream getFileOutputStream(String subDirName, String fileName, boolean isAppend)
	{
		String path = null;
		if (subDirName != null)
			path = buildPath(fetchletStateDir, BEACON_LOGS_DIR, runId, subDirName);
		else
			path = buildPath(fetchletStateDir, BEACON_LOGS_DIR, runId);
		File fPath = new File(path);
		
		FileOutputStream fos = null;
		
		if (!fPath.exists())
		{
			if (!fPath.mkdirs())
			{
				g_logger.error(String.format("Cannot create directories \"%s\"", path));
			}
		}
		else
		{
			try 
			{
				fos = new FileOutputStream(buildPath(path, fileName), isAppend);
			}
			catch (FileNotFoundException e) 
			{
				g_logger.error(String.format("Cannot open file for write: \"%s\"", buildPath(path, fileName)), e);
			}
		}
		
		return fos;
	}

/**
 * Zips beaconLogs/runId into beaconLogs/runId.zip.
 */
private void zipFile() throws IOException
	{ 
	
		if (runId == null)
			return;
		
		String zipDirPath = buildPath(fetchletStateDir, BEACON_LOGS_DIR, runId);
		String zipFilePath = buildPath(fetchletStateDir, BEACON_LOGS_DIR, runId + ".zip");
		zipDir(zipDirPath, zipFilePath);
		
	}
	
	/**
	 * currIndex is the tab's own index and tabIndex the chosen one; the class becomes selected
	 * when they match and unselected, by the "un" prefix, otherwise.
	 */
	private void printTab(BufferedWriter writer, String title, 
		 					int currIndex, int tabIndex) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<td><div onclick=\"toggleTab(this, '");
		sb.append(encode(title));
		sb.append("')\" class='");
		if (currIndex != tabIndex)
			sb.append("un");
		sb.append("selected'>");
		sb.append(encode(title));
		sb.append("</div></td>");
		
		writer.write(sb.toString());
	}
	
	/**
	 * Opens a pane whose class is the tab title plus content; panes other than the chosen one
	 * start hidden. Must be paired with printTabContentEnd.
	 */
	private void printTabContentStart(BufferedWriter writer, String title,
									int currIndex, int tabIndex) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<div class='");
		sb.append(encode(title));
		sb.append(" content'");
		if (currIndex != tabIndex)
			sb.append(" style='display:none'");
		sb.append(">\n");
		
		writer.write(sb.toString());
	}
	
	private void printTabContentEnd(BufferedWriter writer) throws IOException
	{
		writer.write("</div>\n");
	}
	
	/**
	 * isEscape is false for callers passing markup they built themselves, such as the status and
	 * size spans.
	 */
	private void printSummaryCell(BufferedWriter writer, String innerHtml, String styleClass, boolean isEscape) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<td class=\"");
		sb.append(encode(styleClass));
		sb.append("\">");
		if (isEscape)
			sb.append(encode(innerHtml));
		else
			sb.append(innerHtml);
		sb.append("</td>\n");
		
		writer.write(sb.toString());
	}
	
	/**
	 * Labels a step first by its request mode; no mode, or a mode outside the five listed, falls
	 * back to the numeric step type, and unlisted types become Other.
	 */
	private String decodeStepName(StepDefinition step)
	{
		String stepName = null;
		
		Request.RequestMode requestMode = step.getRequestMode();
		if (requestMode != null)
		{
			switch (step.getRequestMode())
			{
				case USER_ACTION:
					stepName = "User Action";
					break;
				case SCRIPT_REDIRECT:
					stepName = "Script Redirect";
					break;
				case ONLOAD_SUBMIT:
					stepName = "Onload Submit";
					break;
				case REDIRECT:
					stepName = "HTTP Redirect";
					break;
				case META_REDIRECT:
					stepName = "Meta Redirect";
					break;
				default:
					break;
			}
		}
			
		if (stepName == null)
		{
			switch(step.getType())
			{
				case 51:
					stepName = "Image";
					break;
				case 52:
					stepName = "Frame";
					break;
				case 56:
					stepName = "Script";
					break;
				case 60:
					stepName = "Stylesheet";
					break;
				case 66:
					stepName = "IFrame";
					break;
				case 69:
					stepName = "Embed";
					break;
				default:
					stepName = "Other";
					break;
			}
		}
		
		return stepName;
	}
	
	/**
	 * Appends one clickable summary row whose eight cells follow the header order from printStart.
	 * Nothing is written when index.html cannot be opened.
	 */
	private void printSummary(StepDefinition step, String host, String urlPath, String methodStr, 
			int status, int size,int time) throws IOException 
	{
		String sizeUnit = "b";
		String sizeClass = "b";
		
		FileOutputStream fos = getFileOutputStream(null, "index.html", true);
		
		if (fos != null)
		{
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
			
			writer.write("<tr class=\"level1\" onclick='toggleRow(this)'>\n");
			
			writer.write("<td class=\"show\">");
			writer.write("<span class=\"show\">Show</span>");
			writer.write("</td>\n");
			
			// Only user actions that carry a name show that name; other steps show a label from
			// decodeStepName.
			if (step.getRequestMode() == Request.RequestMode.USER_ACTION && step.getStepName() != null)
				printSummaryCell(writer, step.getStepName(), "step", true);
			else
			{
				writer.write("<td class=\"step\">");
				writer.write("<span class=\"substep\">");
				String decodedStepName = decodeStepName(step);
				writer.write(encode(decodedStepName));
				writer.write("</span>");
				writer.write("</td>\n");
			}
		
			if (urlPath != null)
			{
				// The cut is applied after encoding, so for a 100-character path the cell shows
				// the first 64 encoded characters followed by three dots.
				if (urlPath.length() > MAX_URL)
				{
					writer.write("<td class=\"file\">");
					writer.write(encode(urlPath).substring(0,MAX_URL));
					writer.write("...</td>\n");
				}
				else
					printSummaryCell(writer, urlPath, "file",true);
			}
			else
			{
				printSummaryCell(writer, urlPath, "file",true);
			}
			
			printSummaryCell(writer, host, "host", true);
			
			String statusHtml = null;
			// Status 404 gives a span with class http4 showing 404; a status of 0 or less leaves
			// the cell empty.
			if (status > 0)
				statusHtml = String.format("<span class=\"http%d\">%d</span>", (status/100), status);
			else
				statusHtml = "";
			printSummaryCell(writer, statusHtml, "status", false);
			
			printSummaryCell(writer, methodStr, "meth", true);
			
			// Integer division per step: 3,500,000 bytes becomes 3417 KB, then 3 MB with class mb;
			// sizes under 1024 stay in bytes, and 0 leaves the cell empty.
			if (size >= 1024)
			{
				size /= 1024;
				sizeUnit = "KB";
				sizeClass = "kb";
			}
			if (size >= 1024)
			{
				size /= 1024;
				sizeUnit = "MB";
				sizeClass = "mb";
			}
			String sizeHtml = null;
			if (size > 0)
				sizeHtml = String.format("<span class=\"%s\">%d %s</span>", sizeClass, size, sizeUnit);
			else
				sizeHtml = "";
			printSummaryCell(writer, sizeHtml, "size", false);
			
			String timeHtml = null;
			// A time of 0 or less leaves the cell empty.
			if (time > 0)
				timeHtml = String.format("%d", time);
			else
				timeHtml = "";
			printSummaryCell(writer, timeHtml, "time", false);
			
			writer.write("</tr>\n");
			writer.close();
		}
	}
	
	/**
	 * The URL pane holds the full path only when the summary cut it, and the query part as a
	 * name/value table.
	 */
	private void printURLParams(BufferedWriter writer, String uri, String urlParams, boolean showURL, boolean showParams,
								int showTab) throws IOException
	{
		if (showParams || showURL)
		{
			printTabContentStart(writer, URL, URL_TAB_INDEX, showTab);
	
			if (showURL)
			{
				printHead(writer, "URL");
				writer.write(encode(uri));
			}
			if (showParams)
			{
				printHead(writer, "Parameters");
				printNVPairs(writer, urlParams, null);
			}
			printTabContentEnd(writer);
		}
	}
	
	/**
	 * Rendering is chosen by the trimmed request Content-Type compared exactly: form-encoded data
	 * becomes a table with sensitive values masked, while text/xml, any other type, and a type
	 * with parameters such as "; charset=UTF-8" are written escaped.
	 */
	private void printPostData(BufferedWriter writer, StepDefinition step, String postData, String contentType, boolean showPostData, 
							int showTab) throws IOException
	{
		if (showPostData)
		{
			printTabContentStart(writer, POSTDATA, POSTDATA_TAB_INDEX, showTab);
			
			printHead(writer, "Post Data");
			
			String contentTypeTrim = null;
			if (contentType != null)
				contentTypeTrim = contentType.trim();
			if (FORM_URL_ENCODED.equals(contentTypeTrim))
				printNVPairs(writer, postData, step.getSensitiveList());
			else if (TEXT_XML.equals(contentTypeTrim))
				printXMLStr(writer, postData);
			else
				printRawStr(writer, postData);
			
			printTabContentEnd(writer);
		}
	}
	
	/**
	 * The pane shows the description escaped as plain text.
	 */
	private void printStatusDesc(BufferedWriter writer, ElementStat elementStat, boolean showStatusDesc, 
								int showTab) throws IOException
	{
		if (showStatusDesc)
		{
			printTabContentStart(writer, STATUS_DESC, STATUS_DESC_TAB_INDEX, showTab);
	
			printHead(writer, "Status Description");
			
			printRawStr(writer, elementStat.getHTTPStatusDesc());
			
			printTabContentEnd(writer);
		}
	}
	
	private void printHead(BufferedWriter writer, String title) throws IOException
	{
		writer.write("<div class='head'>");
		writer.write(encode(title));
		writer.write("</div>\n");
	}
	
	
	/**
	 * Response headers are listed before request headers; a null list is skipped.
	 */
	private void printHeaders(BufferedWriter writer, ArrayList<HTTPHeader> headers, 
								ArrayList<HTTPHeader> responseHeaders, boolean showHeaders, int showTab) throws IOException
	{
		if (showHeaders)
		{
			printTabContentStart(writer, HEADERS, HEADERS_TAB_INDEX, showTab);
			
			if (responseHeaders != null)
			{
				printHead(writer, "Response Headers");
				printHeader(writer, responseHeaders);
			}
			if (headers != null)
			{
				printHead(writer, "Request Headers");
				printHeader(writer, headers);
			}
			
			printTabContentEnd(writer);
		}
	}
	
	/**
	 * Links are relative to index.html, for example contents/007.html. The source file goes in an
	 * iframe, images in an image tag and XML in an iframe, and a link to the element file is added
	 * unless it is already shown as an image.
	 */
	private void printResponseBody(BufferedWriter writer, String srcFileName, String eleFileName, boolean showResponse, boolean showImage, 
									boolean showXML, boolean showDownload, int showTab) throws IOException
	{
		if (showResponse || showDownload || showImage || showXML)
		{
			printTabContentStart(writer, RESPONSE, RESPONSE_TAB_INDEX, showTab);
			
			boolean isValidSrcFile = ((srcFileName != null) && (srcFileName.length() > 0));
			if (showResponse && isValidSrcFile)
			{
				String srcString = String.format("<iframe src=\"%s/%s\"></iframe><br/>", CONTENTS_DIR, srcFileName);
				writer.write(srcString);
			}
			
			boolean isValidEleFile = ((eleFileName != null) && (eleFileName.length() > 0));
			if (showImage && isValidEleFile)
			{
				String eleString = String.format("<image src=\"%s/%s\"></image>", CONTENTS_DIR, eleFileName);
				writer.write(eleString);
			}
			if (showXML && isValidEleFile)
			{
				String xmlString = String.format("<iframe src=\"%s/%s\"></iframe><br/>", CONTENTS_DIR, eleFileName);
				writer.write(xmlString);
			}
			if (showDownload && (!showImage) && isValidEleFile)
			{
				String anchorString = String.format("<a href=\"%s/%s\" target=\"_blank\">View %s</a>", CONTENTS_DIR, eleFileName, eleFileName);
				writer.write(anchorString);
			}
			
			printTabContentEnd(writer);
		}
	}
	
	/**
	 * Saves the response body under contents and appends the hidden detail row, choosing which
	 * tabs exist from which inputs are present.
	 */
	private void printDetails(StepDefinition step, int index, String uri, String urlParams, String postData,
							ArrayList<HTTPHeader>headers, 
							byte[] responseBody, ArrayList<HTTPHeader> responseHeaders, ElementStat elementStat ) throws IOException
	{
		String srcFileName = null;
		String eleFileName = null;
		
		BufferedWriter writer = null;
		
		boolean showParams = false;
		boolean showURL = false;
		boolean showHeaders = false;
		// The post data tab exists whenever post data is non-null, even when it is empty.
		boolean showPostData = (postData != null);
		boolean showResponse = false;
		boolean showXML = false;
		boolean showImage = false;
		boolean showDownload = false;
		boolean showStatusDesc = false;
		
		if (urlParams != null && urlParams.length() > 0)
			showParams = true;
		
		// The full URL is shown only when the summary row had to cut it.
		if (uri != null && uri.length() > MAX_URL)
			showURL = true;
		
		if (headers != null || responseHeaders != null)
			showHeaders = true;
		
		// File names are the entry index padded to three digits: index 7 with an HTML body gives
		// 007.txt for the source view and 007.html for the element.
		if (responseBody != null)
		{
			showDownload = true;
			if(ElementStat.Type.HTML == elementStat.getType())
			{
				srcFileName = String.format("%03d.txt", index);
				eleFileName = String.format("%03d.html", index);
				showResponse = true;
			}
			else if (ElementStat.Type.SCRIPT == elementStat.getType())
			{
				srcFileName = String.format("%03d.txt", index);
				eleFileName = String.format("%03d.js", index);
				showResponse = true;
			}
			else if (ElementStat.Type.STYLESHEET == elementStat.getType())
			{
				eleFileName = String.format("%03d.css", index);
			}
			else if (ElementStat.Type.XML == elementStat.getType())
			{
				eleFileName = String.format("%03d.xml", index);
				showXML = true;
			}
			else if (elementStat.isText())
			{
				srcFileName = String.format("%03d.txt", index);
				eleFileName = String.format("%03d.txt", index);
				showResponse = true;
			}
			else
			{
				// Other bodies are looked up in typeMappings by the exact response Content-Type. A
				// type flagged src saves only a .txt for the source view; otherwise the mapped
				// extension is used, so image/png gives 007.png shown with an image tag.
				String contentType = getContentType(responseHeaders);
				int i = 0;
				if (contentType != null)
				{
					for (i=0; typeMappings[i].type != null; i++)
					{
						String type = typeMappings[i].type;
						if (type.equals(contentType))
						{
							showResponse = (typeMappings[i].src == 1);
							showXML = (typeMappings[i].xml == 1);
							showImage = (typeMappings[i].img == 1);
							if (showResponse)
								srcFileName = String.format("%03d.txt", index);
							else
								eleFileName = String.format("%03d.%s", index,typeMappings[i].exts);
							break;
						}
					}
				}
				// When the loop reached the null sentinel, or no Content-Type was found so i
				// stayed 0, the element is saved as .dat.
				if (typeMappings[i].type == null || i==0)
					eleFileName = String.format("%03d.dat", index);
			}
			
			FileOutputStream fos = null;
			
			// Both files get the same bytes; each is overwritten rather than appended, and is
			// skipped when its stream is null.
			if (eleFileName != null && eleFileName.length() > 0)
			{
				fos = getFileOutputStream(CONTENTS_DIR, eleFileName, false);
				if (fos != null) 
				{
					fos.write(responseBody);
					fos.close();
				}
			}
			
			if (srcFileName != null && srcFileName.length() > 0)
			{
				fos = getFileOutputStream(CONTENTS_DIR, srcFileName, false);
				if (fos != null)
				{
					fos.write(responseBody);
					fos.close();
				}
			}
			
		}
		
		// The status pane is added only when a description is present and differs from OK.
		if (elementStat.getHTTPStatusDesc() != null && !"OK".equals(elementStat.getHTTPStatusDesc())) 
		{
			showStatusDesc = true;
		}
		
		FileOutputStream fos = getFileOutputStream(null, "index.html", true);
		writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
		
		if (writer != null)
		{
			// Content-Type is taken from the request headers here because it decides how the post
			// data is rendered.
			String contentType = getContentType(headers);
			int showTab = HEADERS_TAB_INDEX;
			
			writer.write("<tr class='level2'>\n");
			writer.write("<td colspan=\""); writer.write(encode(SUMMARY_COLUMNS)); writer.write("\" style=\"display:none\">\n");
			writer.write("<table cellpadding='0' cellspacing='0' class='full tabs' border='0'>\n");
			writer.write("<tr>\n");
			// Blank cells before and after the tabs pad the tab strip; the last one fills the
			// remaining width.
			writer.write("<td><div class='unselected'><span>&nbsp;</span></div></td>");
			
			// The chosen tab is the first present in this order: response, post data, URL,
			// headers, then status description.
			if (showDownload || showImage || showXML || showResponse)
				showTab = RESPONSE_TAB_INDEX;
			else if (showPostData)
				showTab = POSTDATA_TAB_INDEX;
			else if ( showParams || showURL)
				showTab = URL_TAB_INDEX;
			else if (showHeaders)
				showTab = HEADERS_TAB_INDEX;
			else
				showTab = STATUS_DESC_TAB_INDEX;
			
			if (showParams || showURL)
				printTab(writer, URL, URL_TAB_INDEX,showTab);
			
			if (showHeaders)
				printTab(writer, HEADERS, HEADERS_TAB_INDEX,showTab);
			
			if (showPostData)
				printTab(writer, POSTDATA, POSTDATA_TAB_INDEX,showTab);
			
			if (showResponse || showImage || showXML || showDownload)
				printTab(writer, RESPONSE, RESPONSE_TAB_INDEX,showTab);	
			
			if (showStatusDesc)
				printTab(writer, STATUS_DESC, STATUS_DESC_TAB_INDEX, showTab);
			
			writer.write("<td class=\"full\"><div class=\"unselected\"><span>&nbsp;</span></div></td>\n");
			writer.write("</tr>\n");
			writer.write("</table>\n");
			
			
			// Each pane writer checks its own flag, so absent panes emit nothing, and all receive
			// showTab so only the chosen pane is visible.
			printURLParams(writer, uri, urlParams,showURL,showParams,showTab); 
			
			printHeaders(writer, headers, responseHeaders, showHeaders, showTab);
			
			printPostData(writer, step, postData, contentType, showPostData, showTab);
			
			printResponseBody(writer, srcFileName, eleFileName, showResponse, showImage, showXML, showDownload, showTab);
			
			printStatusDesc(writer, elementStat, showStatusDesc, showTab);
			
			writer.write("</td>\n");
			writer.write("</tr>\n");
			writer.close();
		}
	}
	
	private void printEntry(StepDefinition step, int index, String host, String uri, String methodStr, String postData,
							ArrayList<HTTPHeader>headers, 
							byte[] responseBody, ArrayList<HTTPHeader> responseHeaders, ElementStat elementStat)  throws IOException
	{
		// Entries without stats or URI are dropped, so neither a summary nor a detail row is
		// written.
		if (elementStat == null || uri == null)
			return;
		
		String urlParams = null;
		
		String[] queryChars = { "?", ";", "$" };
		
		int sepIndex = -1;
		
		// Separators are tried in priority order, not by position: for "/a;b?c" the "?" wins,
		// giving path "/a;b" and parameters "c".
		for (String sep : queryChars)
		{
			sepIndex = uri.indexOf(sep);
			if (sepIndex > -1) {
				break;
			}
		}
		if (sepIndex > -1)
		{
			urlParams = uri.substring(sepIndex+1);
			uri = uri.substring(0,sepIndex);
		}
		
		printSummary(step, host, uri, methodStr, elementStat.getHTTPStatus(), elementStat.getBytes(), elementStat.getTime());
		printDetails(step, index, uri, urlParams, postData, headers, responseBody, responseHeaders, elementStat);
	}
	
	private void printStart(String testName, String beaconName) throws IOException
	{
		// Opened without append, which truncates any earlier page.
		FileOutputStream fos = getFileOutputStream(null, "index.html", false);
		if (fos == null)
		{
			g_logger.error("Cannot create output stream.", new NullPointerException("fos"));
			return;
		}
		
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
		
		if (fos != null)
		{
			FileInputStream fis = null;
			// The template bytes go straight to fos while the writer still holds nothing, so they
			// land before the heading text the writer flushes on close.
			fis = getFileInputStream(scriptsDir, "nmefutlog.html");
			if (fis != null)
			{
				int bytesRead = 0;
				byte[] bytes = new byte[BUF_SIZE];
				
				bytesRead = fis.read(bytes);
				while (bytesRead != -1)
				{
					fos.write(bytes, 0, bytesRead);
					bytesRead = fis.read(bytes);
				}
				
				fis.close();
			}
			else
			{
				// Without the template only a bare html and body opening is written before the
				// heading.
				writer.write("<html>\n");
				writer.write("<body>\n");
			}
			writer.write("<h1>");writer.write(encode(testName));writer.write(" - ");writer.write(encode(beaconName));writer.write("</h1>\n");
			writer.write("<div class=\"showAll\">\n");
			writer.write("<a href=\"#\" onclick=\"showAll(document.getElementById('maintable'))\">Show All Details</a>");
			writer.write("&nbsp;|&nbsp;");
			writer.write("<a href=\"#\" onclick=\"hideAll(document.getElementById('maintable'))\">Hide All Details</a>");
			writer.write("</div>\n");
			// maintable is the id the Show All and Hide All links pass to showAll and hideAll; the
			// eight header cells fix the column order printSummary follows.
			writer.write("<table class=\"main\" id=\"maintable\">\n");
			writer.write("  <tbody>\n");
			writer.write("    <tr>\n");
			writer.write("      <th class=\"show\">Details</td>\n");
			writer.write("      <th class=\"step\">Step</td>\n");
			writer.write("      <th class=\"file\">Path</td>\n");
			writer.write("      <th class=\"host\">Host</td>\n");
			writer.write("      <th class=\"status\">Status</td>\n");
			writer.write("      <th class=\"meth\">Method</td>\n");
			writer.write("      <th class=\"size\">Size</td>\n");
			writer.write("      <th class=\"time\">Time (ms)</td>\n");
			writer.write("    </tr>\n");
			
			writer.close();
		}
	}
	
	private void printEnd() throws IOException
	{
		FileOutputStream fos = getFileOutputStream(null, "index.html", true);
		if (fos == null)
		{
			g_logger.error("Cannot create output stream.", new NullPointerException("fos"));
			return;
		}
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
		if (writer != null)
		{
			writer.write("</tbody>\n");
			writer.write("</table>\n");
			// The footer reports the total from the time field, which covers only the writes timed
			// so far.
			writer.write("This log took ");writer.write(Long.toString(time));writer.write(" milliseconds to generate.\n");
			writer.write("</body>\n</html>");
			
			writer.close();
		}
	}
	
	private void printNVPairs(BufferedWriter writer, String nvPair, ArrayList<StringData> sensitiveNames) 
															throws IOException
	{
		if ( nvPair == null)
			return;
		
		writer.write("<table class='nv'>\n");
		
		String[] pairs = nvPair.split("&");
		
		for (String pair : pairs)
		{
			if ( pair.length() == 0 )
				continue;
			
			boolean isNameOnly = true;
			if (pair.indexOf("=") != -1)
				isNameOnly = false;
				
			String name = null;
			String value = null;
			
			if ( isNameOnly )
			{
				name = pair;
				value = "";
			}
			else
			{
				name = pair.substring(0,pair.indexOf("="));
				value = pair.substring(pair.indexOf("=")+1);
			}
			
			writer.write("<tr><td class='n'>"); 
			printChoppedStr(writer, name, MAX_VALUE_LEN); 
			writer.write("</td><td class='v'>");
			
			boolean isSensitive = false;
			StringData stringObj;
			if (sensitiveNames != null && name != null)
			{
				// The loop stops at the first matching sensitive name.
				for (Iterator iterator = sensitiveNames.iterator(); isSensitive == false && iterator.hasNext();)
				{
					stringObj = (StringData)iterator.next();
					if (stringObj != null
					&& name.compareToIgnoreCase(stringObj.getText())==0)
					{
						isSensitive = true;
					}
				}
			}
			if (!isSensitive)
				printChoppedStr(writer, value, MAX_VALUE_LEN); 
			else if (!isNameOnly)
				writer.write("******");
			writer.write("</td></tr>\n");	
		}
		
		writer.write("</table>\n");
	}

	/**
	 * Returns the value of the first header named Content-Type in any case, or null when the list
	 * is null or has no such header.
	 */
	private String getContentType(ArrayList<HTTPHeader> headers)
	{
		if (headers != null)
		{
			for (HTTPHeader headerObj : headers)
			{
				String headerName = headerObj.getHeaderName();
				if (CONTENT_TYPE.compareToIgnoreCase(headerName)==0)
				{
					return headerObj.getHeaderValue();
				}
			}
		}
		return null;
	}
	
	/**
	 * Names and values are escaped first and then cut to 256 characters, so the cut counts the
	 * escape text too.
	 */
	private void printHeader( BufferedWriter writer, ArrayList<HTTPHeader> headers)
											throws IOException
	{
		if( headers == null || writer == null)
			return;
		
		writer.write("<table class='nv'>\n");
		for (HTTPHeader header : headers)
		{
			String name = encode(header.getHeaderName());
			String value = encode(header.getHeaderValue());
			
			writer.write("<tr><td class='n'>");
			if (name != null)
				writer.write(name, 0, (name.length() > 256 ? 256: name.length()));
			writer.write("</td><td class='v'>");
			if (value != null)
				writer.write(value, 0, (value.length() > 256 ? 256 : value.length()));
			writer.write("</td></tr>\n");
		}	
		
		writer.write("</table>\n");
	}
	
	/**
	 * XML is escaped like any other text, so it shows as source rather than as markup.
	 */
	private void printXMLStr(BufferedWriter writer, String text) throws IOException
	{
		printRawStr(writer, text);
	}
	
	/**
	 * For 250 characters and a chop of 100, the loop writes divs for 0-100 and 100-200 and the
	 * remainder 200-250 gets its own div; text of exactly 100 characters is written once, with no
	 * div.
	 */
	private void printChoppedStr(BufferedWriter writer, String text, int chopLength)
														throws IOException
	{
		if (text == null)
			return;
		
		int i = 0;
		int size = text.length();
		while (i+chopLength < size)
		{
			writer.write("<div>");
			writer.write(encode(text.substring(i, i+chopLength)));
			writer.write("</div>");
			i += chopLength;
		}
		// Wrap the remainder in a div only when the text was chopped
		if (i > 0)
			writer.write("<div>");
		writer.write(encode(text.substring(i)));
		if (i > 0)
			writer.write("</div>");
	}
	
	/**
	 * Replaces each <, > and & with the constant strings above and copies every other character;
	 * null gives an empty string, so callers can pass nullable values.
	 */
	private String encode(String text) {	
		if (text == null) {
			return "";
		}
		
		StringBuilder encoded = new StringBuilder();
		String replacement = "";
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case OPEN_BRACKET:
					replacement = OPEN_BRACKET_ENCODE;
					break;
				case CLOSE_BRACKET:
					replacement = CLOSE_BRACKET_ENCODE;
					break;
				case AMPERSAND:
					replacement = AMPERSAND_ENCODE;
					break;
				default:
					replacement = String.valueOf(c);
					break;
			}
			encoded.append(replacement);
		}
		
		return encoded.toString();
	}

	private void printRawStr(BufferedWriter writer, String text) throws IOException
	{
		writer.write(encode(text));
	}
	
	/**
	 * Entry names start with the run directory's own name, so unzipping recreates that directory.
	 */
	private static void zipDir(String directory, String zipName) throws IOException
	{
		File zipFile = new File(zipName);
		
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipName));
		
		File dir = new File(directory);
		String defaultDir = dir.getName();
		zipDir(directory, zos, defaultDir);
		
		zos.close();
	}
	
	/**
	 * Recurses depth first; directories add no entries of their own, only their files, under a
	 * path joined with the platform separator.
	 */
	private static void zipDir(String directory, ZipOutputStream zos, String path) throws IOException
	{
		File zipDir = new File(directory);
		String[] dirList = zipDir.list();
		byte[] readBuffer = new byte[1024];
		int bytesRead = 0;
		for (String listing : dirList)
		{
			File f = new File(zipDir, listing);
			if (f.isDirectory())
			{
				String filePath = f.getPath();
				zipDir(filePath, zos, buildPath(path, f.getName()));
			}
			else
			{
				// The input stream is closed in finally even when writing fails; the open entry is
				// closed by the next putNextEntry or by closing the stream.
				FileInputStream fis = new FileInputStream(f);
				try
				{
					ZipEntry entry = new ZipEntry(buildPath(path, f.getName()));
					zos.putNextEntry(entry);
					bytesRead = fis.read(readBuffer);
					while (bytesRead != -1)
					{
						zos.write(readBuffer, 0, bytesRead);
						bytesRead = fis.read(readBuffer);
					}
					
				}
				finally
				{
					fis.close();
				}
			}
		}
	}
}
