/*
 * Defines the on-disk naming scheme for upload files and builds the XML envelope they carry.
 * UploadName maps a stream number to its working file under uploadDir/stream<id>, with temp and
 * final suffixes that differ for compressed content. UploadFinalName encodes channel prefix,
 * priority, stream id and assigned id into the name of a file in the sending directory and parses
 * such names back; isValidName screens directory entries before that parse, and compareTo orders
 * parsed names for processing. The static helpers create the JAXB upload root or the UP opening
 * tag and append unmarshalled messages to the root.
 */
package oracle.sysman.gcagent.upload;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import oracle.sysman.emSDK.agent.util.version.ProtocolVersion;
import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.jaxb.mbl.JaxbUPLOAD;
import oracle.sysman.gcagent.jaxb.mbl.ObjectFactory;
import oracle.sysman.gcagent.ping.PingManager;
import oracle.sysman.gcagent.upload.UploadChannel.UPLOADCHANNEL;
import oracle.sysman.gcagent.util.XMLAttribute;
import oracle.sysman.gcagent.util.XMLTag;

public class UploadUtilities
{
	/**
	 * Combined with the stream id to form the per-stream directory name, for example "stream2".
	 */
	protected static final String UPLOAD_SUBDIR = "stream";
	protected static final String SENDINGDIR = "sending";
	protected static final String BADFILEDIR = "badfile";
	protected static final String BACKUPDIR = "succbkup";
	protected static final String AVAILABILITY_AUTO_BACKUPDIR = "availbkup";
	protected static final String PROPERTIES = "properties";
	public static final String MAX_STREAMS = "UploadManager._UploadMaxStreams";
	/**
	 * Stamped into every upload envelope, both through createUpload and as the OPV attribute of
	 * getUploadTag.
	 */
	public static final String UPLOAD_OMSPROTOCOL_VERSION = ProtocolVersion.V_12_1_0_1_0.getVersion();
	public static final int MAX_STREAMS_DEFAULT = 3;
	protected static final String AGENTSTATEDIR = "agentStateDir";

	protected static class UploadName
	{
		protected static final String UPLOAD_PREFIX = "upl";
		protected static final String UPLOAD_SUFFIX = ".xml";
		protected static final String TEMP_SUFFIX = ".tmp";
		protected static final String UPLOAD_COMPRESS_SUFFIX = ".gz";
		protected static final String COMPRESS_TEMP_SUFFIX = ".tmpgz";

		int id;
		boolean isCompressed;
		String uploadDir;

		UploadName(int id, boolean isCompressed, String uploadDir)
		{
			this.id = id;
			this.isCompressed = isCompressed;
			this.uploadDir = uploadDir;
		}

		@Override
		public String toString()
		{
			// For id 2 this joins uploadDir, "stream2" and "upl.xml", or "upl.gz" when compressed.
			return (FileUtils.connect(new String[] { this.uploadDir, UPLOAD_SUBDIR + id, UPLOAD_PREFIX + (this.isCompressed ? UPLOAD_COMPRESS_SUFFIX : UPLOAD_SUFFIX) }));
		}

		public String tempName()
		{
			// Same directory as toString, with "upl.tmp" or "upl.tmpgz" as the file name.
			return (FileUtils.connect(new String[] { this.uploadDir, UPLOAD_SUBDIR + id, UPLOAD_PREFIX + (this.isCompressed ? COMPRESS_TEMP_SUFFIX : TEMP_SUFFIX) }));
		}

		public static boolean isTempFile(String filename)
		{
			// Both suffixes are tested because ".tmpgz" does not end with ".tmp".
			if (!filename.endsWith(TEMP_SUFFIX) && !filename.endsWith(COMPRESS_TEMP_SUFFIX)) {
				return (false);
			}
			return (true);
		}

		public static boolean isFinalFile(String filename)
		{
			String finalNameUncompressed = UPLOAD_PREFIX + UPLOAD_SUFFIX;
			String finalNameCompressed = UPLOAD_PREFIX + UPLOAD_COMPRESS_SUFFIX;
			// Only the exact names "upl.xml" and "upl.gz" count; any longer name fails.
			if (!filename.equals(finalNameUncompressed) && !filename.equals(finalNameCompressed)) {
				return (false);
			}
			return (true);
		}

		public static boolean isCompressed(String filename)
		{
			// ".tmpgz" does not end with ".gz", so compressed temp files report false here.
			if (filename.endsWith(UPLOAD_COMPRESS_SUFFIX)) {
				return (true);
			}
			return (false);
		}

		public static String suffix(boolean compressed)
		{
			if (compressed) {
				return (UPLOAD_COMPRESS_SUFFIX);
			}
			return (UPLOAD_SUFFIX);
		}

		public static int suffixLength(String name)
		{
			// Used to strip the suffix before parsing: 3 characters for ".gz", 4 for ".xml".
			if (isCompressed(name)) {
				return (UPLOAD_COMPRESS_SUFFIX.length());
			}
			return (UPLOAD_SUFFIX.length());
		}

		public static boolean isFinalSuffix(String name)
		{
			if (!name.endsWith(UPLOAD_COMPRESS_SUFFIX) && !name.endsWith(UPLOAD_SUFFIX)) {
				return (false);
			}
			return (true);
		}
	}

	/**
	 * The outcomes of isValidName: DELETED for removed temp files, SKIP for hidden or .bad files,
	 * REMOVE for upload-on-demand files, and INVALID or VALID otherwise.
	 */
	public enum VALIDCODE {
		DELETED,
		INVALID,
		SKIP,
		VALID,
		REMOVE
	};

	/***
	 * Manage the final names of upload files so they can be allocated and returned reliably
	 */
	public static class UploadFinalName implements Comparable<UploadFinalName>
	{
		private int streamId;
		private int assignedId;
		private int priority;
		private UPLOADCHANNEL uploadChannel;
		/**
		 * Full path of this name inside the sending directory, computed once in the constructors;
		 * the fields it uses are never changed afterwards, so it stays current.
		 */
		private String desc;
		private boolean compressed;
		private String uploadDir;

		public UploadFinalName(int streamId, int assignedId, int priority, UPLOADCHANNEL uploadChannel, String uploadDir)
		{
			this(streamId, assignedId, priority, uploadChannel, false, uploadDir);
		}

		public UploadFinalName(int streamId, int assignedId, int priority, UPLOADCHANNEL uploadChannel, boolean compressed, String uploadDir)
		{
			this.streamId = streamId;
			this.assignedId = assignedId;
			this.priority = priority;
			this.uploadChannel = uploadChannel;
			this.compressed = compressed;
			this.uploadDir = uploadDir;
			// calcDesc reads every other field, so it must run after they are all assigned.
			calcDesc();
		}

		/**
		 * Validate the file name to see if it can be used as a candidate upload
		 * file for processing
		 *
		 * @param name
		 * @param uploadDir
		 */
		public static VALIDCODE isValidName(String name, String uploadDir)
		{
			if (name.startsWith(".") || name.endsWith(".bad")) {
				return VALIDCODE.SKIP;
			}

			/**
			 * See if name ends in .tmp or .tmpgz Want to remove it if we come
			 * across one in the sending directory
			 */
			if (UploadName.isTempFile(name)) {
				String sendingDir = FileUtils.connect(uploadDir, SENDINGDIR);
				File remove = new File(sendingDir, name);
				// The result of delete is ignored; DELETED is returned whether or not removal
				// succeeded.
				remove.delete();
				return VALIDCODE.DELETED;
			}

			if (!UploadName.isFinalSuffix(name)) {
				return VALIDCODE.INVALID;
			}

			if (!name.startsWith(UploadName.UPLOAD_PREFIX)) {
				return VALIDCODE.INVALID;
			}

			int len = UploadName.suffixLength(name);
			// Skips "upl", the one-character channel prefix and the underscore, then drops the
			// suffix; with c as that prefix, "uplc_P1_S2_I3.xml" leaves "P1_S2_I3".
			String n = name.substring(UploadName.UPLOAD_PREFIX.length() + 2, name.length() - len);
			String[] splitbuf = n.split("_");
			// Fewer than three parts is invalid; extra parts are allowed and ignored.
			if (splitbuf.length < 3)
				return VALIDCODE.INVALID;
			try {
				// substring(1) drops the leading letter of each part without checking it, so only
				// the digits after it are validated.
				Integer.parseInt(splitbuf[0].substring(1));
				Integer.parseInt(splitbuf[1].substring(1));
				Integer.parseInt(splitbuf[2].substring(1));
			}
			catch (NumberFormatException e) {
				return VALIDCODE.INVALID;
			}

			/**
			 * Upload on demand files are just removed
			 */
			try {
				// The single character after "upl" selects the channel; any exception from the
				// lookup marks the name invalid.
				UPLOADCHANNEL channel = UPLOADCHANNEL.getChannel(name.substring(UploadName.UPLOAD_PREFIX.length(), UploadName.UPLOAD_PREFIX.length() + 1));
				if (channel == UPLOADCHANNEL.UPLOADONDEMAND)
					return VALIDCODE.REMOVE;
			}
			catch (Exception e) {
				return VALIDCODE.INVALID;
			}

			return VALIDCODE.VALID;
		}

		/**
		 * Obtain the assigned upload id from the assigned final name Expects to
		 * receive the full path name of the file
		 *
		 * @param filename
		 */
		public static int getAssignedId(String filename)
		{
			// For "/dir/uplc_P1_S2_I3.xml" the extension is stripped to "uplc_P1_S2_I3", which
			// splits into four parts; part 3, "I3", gives 3.
			String name = new File(filename).getName();
			int i = name.lastIndexOf('.');
			if (i > 0)
				name = name.substring(0, i);

			String[] splitbuf = name.split("_");
			return Integer.parseInt(splitbuf[3].substring(1));
		}

		protected static UPLOADCHANNEL getChannel(String filename)
		{
			// Expects a base name: part 1 is the "P" part, so "uplc_P1_S2_I3.xml" gives priority
			// 1, and the character at index 3 is the channel prefix.
			String[] splitbuf = filename.split("_");
			int priority = Integer.parseInt(splitbuf[1].substring(1));
			String prefix = filename.substring(UploadName.UPLOAD_PREFIX.length(), UploadName.UPLOAD_PREFIX.length() + 1);
			return UPLOADCHANNEL.getChannel(prefix, priority);
		}

		public UploadFinalName(String name, String uploadDir)
		{
			name = new File(name).getName();
			// save compression
			this.compressed = UploadName.isCompressed(name);
			// Uses the same layout as isValidName, but malformed names throw here, so entries
			// should be screened by isValidName first.
			String n = name.substring(UploadName.UPLOAD_PREFIX.length() + 2, name.length() - UploadName.suffixLength(name));

			String[] splitbuf = n.split("_");
			if (splitbuf.length < 3)
				throw new IllegalStateException("Bad file in upload system " + name);
			this.priority = Integer.parseInt(splitbuf[0].substring(1));
			this.streamId = Integer.parseInt(splitbuf[1].substring(1));
			this.assignedId = Integer.parseInt(splitbuf[2].substring(1));
			// toChannel throws when no channel matches the prefix and priority, so a constructed
			// name always has a channel.
			this.uploadChannel = toChannel(name.substring(UploadName.UPLOAD_PREFIX.length(), UploadName.UPLOAD_PREFIX.length() + 1), this.priority);
			this.uploadDir = uploadDir;
			calcDesc();
		}

		@Override
		public String toString()
		{
			return desc;
		}

		private void calcDesc()
		{
			String sendingDir = FileUtils.connect(this.uploadDir, SENDINGDIR);
			desc = FileUtils.connect(sendingDir, baseName());
		}

		public String baseName()
		{
			// upl<channelPrefix>_P#_S#_I#.xml|.gz
			return UploadName.UPLOAD_PREFIX + channelMap() + "_P" + priority + "_S" + streamId + "_I" + assignedId + UploadName.suffix(this.compressed);
		}

		/**
		 * Get the prefix of the upload channel
		 */
		private String channelMap()
		{
			if (uploadChannel != null) {
				String prefix = uploadChannel.getprefix();
				if (prefix == null)
					throw new IllegalStateException("Illegal Channel Prefix: null");
				return prefix;
			}
			else
				throw new IllegalStateException("Illegal Channel: null");
		}

		private UPLOADCHANNEL toChannel(String channel, int priority)
		{
			if (channel == null)
				throw new IllegalArgumentException("Invalid channel prefix: null");
			UPLOADCHANNEL uploadChannel = UPLOADCHANNEL.getChannel(channel, priority);
			if (uploadChannel == null)
				throw new IllegalStateException("Invalid channel prefix " + channel);
			return uploadChannel;
		}

		@Override
		public int compareTo(UploadFinalName o)
		{
			// Orders by ascending priority value, then by the channels' own compareTo, then by
			// ascending assigned id; plain comparisons avoid the overflow that subtracting ids
			// could cause.
			if (this.priority == o.priority) {
				if (this.uploadChannel == o.uploadChannel) {
					if (this.assignedId < o.assignedId) {
						return (-1);
					}
					else if (this.assignedId > o.assignedId) {
						return (1);
					}
					return (0);
				}
				else {
					return (this.uploadChannel.compareTo(o.uploadChannel));
				}
			}
			else {
				if (this.priority < o.priority) {
					return (-1);
				}
				return (1);
			}
		}

		public int getPriority()
		{
			return priority;
		}

		public int getStreamId()
		{
			return streamId;
		}

		public int getAssignedId()
		{
			return assignedId;
		}

		protected UPLOADCHANNEL getUploadChannel()
		{
			return uploadChannel;
		}
	}

	/**
	 * Create the upload XML document structure
	 *
	 * @param uploadType
	 * @param emdUrl
	 */
	public static JaxbUPLOAD createUpload(String uploadType, String emdUrl)
	{
		// Builds a fresh root element with the fixed protocol version; the merge timestamp is set
		// separately through setMergeTimestamp.
		JaxbUPLOAD upload = new ObjectFactory().createJaxbUPLOAD();
		upload.setEMDURL(emdUrl);
		upload.setOMSPROTOCOLVERSION(UPLOAD_OMSPROTOCOL_VERSION);
		upload.setUPLOADTYPE(uploadType);
		return upload;
	}

	/**
	 * Create the XML document opening tag structure.
	 *
	 * @param uploadChannel
	 * @param mergeTimestamp
	 * @param emdUrl
	 */
	public static XMLTag getUploadTag(UPLOADCHANNEL uploadChannel, Date mergeTimestamp, String emdUrl)
	{
		return getUploadTag(uploadChannel, mergeTimestamp, emdUrl, true);
	}

	/**
	 * Create the XML document opening tag structure.
	 *
	 * @param uploadChannel
	 * @param mergeTimestamp
	 * @param emdUrl
	 * @param addBounceCtr
	 *            Whether the bounce counter attribute should be added - <code>true</code>
	 *            if should be added, <code>false</code> if not
	 */
	public static XMLTag getUploadTag(UPLOADCHANNEL uploadChannel, Date mergeTimestamp, String emdUrl, boolean addBounceCtr)
	{
		XMLAttribute omsProtocolVersion = new XMLAttribute("OPV", UPLOAD_OMSPROTOCOL_VERSION);
		// The merge timestamp is written in the xsd:dateTime text form.
		XMLAttribute mergeTimeStamp = new XMLAttribute("MTS", DatatypeConverter.printDateTime(DateAdapter.dateToCalendar(mergeTimestamp)));
		XMLAttribute emdURL = new XMLAttribute("EU", emdUrl);
		XMLAttribute uploadType = new XMLAttribute("UT", uploadChannel.getUploadType());
		XMLAttribute bounceCtr = null;
		if (addBounceCtr)
		{
			int counter;
			try
			{
				// A counter that cannot be read is mapped to -1, and -1 omits the BC attribute
				// entirely.
				counter = PingManager.getInstance().getBounceCtr();
			}
			catch (IllegalStateException e)
			{
				counter = -1;
			}
			if (counter != -1)
			{
				bounceCtr = new XMLAttribute("BC", Integer.toString(counter));
			}
		}

		// Attributes keep this order: OPV, MTS, EU, UT, then BC when present.
		ArrayList<XMLAttribute> attrs = new ArrayList<XMLAttribute>(5);
		attrs.add(omsProtocolVersion);
		attrs.add(mergeTimeStamp);
		attrs.add(emdURL);
		attrs.add(uploadType);
		if (bounceCtr != null)
		{
			attrs.add(bounceCtr);
		}

		return new XMLTag("UP", attrs);
	}

	/**
	 * Set merge timestamp for upload
	 *
	 * @param upload
	 * @param mergeTimestamp
	 */
	public static void setMergeTimestamp(JaxbUPLOAD upload, Date mergeTimestamp)
	{
		upload.setMERGETIMESTAMP(DateAdapter.dateToCalendar(mergeTimestamp));
	}

	/**
	 * Add object to upload XML document structure
	 *
	 * @param upload
	 * @param message
	 * @throws JAXBException
	 */
	@SuppressWarnings("unchecked")
	public static void addToUpload(JaxbUPLOAD upload, JAXBContext jaxbCtx, Class<?> jaxbClass, UPLOADCHANNEL uploadChannel, String message) throws JAXBException
	{
		// A new unmarshaller is created on every call, so no unmarshaller state is shared between
		// calls.
		Unmarshaller unmarshaller = jaxbCtx.createUnmarshaller();
		// Unmarshalling against jaxbClass returns a JAXBElement even when the message's root
		// element is not declared for that class.
		JAXBElement<?> root = unmarshaller.unmarshal(new StreamSource(new StringReader(message)), jaxbClass);

		// Each message is appended at the end, so elements appear in the document in the order of
		// the calls.
		upload.getMetadataOrAlertOrTargetStateChange().add(root.getValue());
	}
}
