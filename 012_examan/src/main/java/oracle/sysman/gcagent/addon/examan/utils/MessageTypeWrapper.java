/*
 * Extends the MessageType model with sequence numbers, timestamps, and text and XML rendering for
 * diagnostic messages. Every constructor runs the no-argument one first, so each instance takes
 * the next number from a class-wide counter and the current time before any other field is set.
 * The ten-argument constructor takes the level as given. The nine-argument one derives the level
 * from a message resource keyed by the code. Stack traces can be stored as the raw message, and
 * toXml marshals the instance as a Message element fragment.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import oracle.sysman.gcagent.addon.examan.model.MessageCompValues;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageSysTypeValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;

public final class MessageTypeWrapper extends MessageType {

	/** The LOGGER. */
	private static Logger logger = Logger.getLogger(MessageTypeWrapper.class.getName());

	/**
	 * Class-wide counter shared by all instances; it starts at 0, so the first message built gets
	 * seq 0, the next gets 1, and so on.
	 */
	private static int seq_generator = 0;

	public static int getNextSeq(){
		// Post-increment returns the current value and then advances the counter.
		return seq_generator++;
	}
	
	public static String getExceptionStackTrace(Exception ex) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos);
		ex.printStackTrace(pw);
		// PrintWriter buffers internally, so without this flush the trace would not reach baos
		// before toString reads it.
		pw.flush();
		return baos.toString();
	}

	public MessageTypeWrapper() {
		this.setSeq(getNextSeq());
	    GregorianCalendar ts = (new GregorianCalendar());
	    this.setTimeStamp(ts);
	}

	public MessageTypeWrapper(String code, MessageLevelValues level, MessageSysTypeValues sysType, MessageCompValues comp, 
				MessageStatusValues status, String field, String problem, String solution, String url, String rawMessage) {
		this();
		this.code = code;
		this.level = level;
		this.sysType = sysType;
		this.comp = comp;
		this.status = status;
		this.field = field;
		this.problem = problem;
		this.solution = solution;
		this.url = url;
		this.rawMessage = rawMessage;
	}


	public MessageTypeWrapper(String code, MessageSysTypeValues sysType, MessageCompValues comp, 
			MessageStatusValues status, String field, String problem, String solution, String url, String rawMessage) {
		this();
		this.code = code;
		this.sysType = sysType;
		this.comp = comp;
		this.status = status;
		this.field = field;
		this.problem = problem;
		this.solution = solution;
		this.url = url;
		this.rawMessage = rawMessage;

		// the level is looked up from the message resources by code
		String level = ErrorMessageHandler.getErrorMessage(code + ".level", null);

		// A resource value of "1" gives ERROR, "2" gives WARN and "3" gives INFO. A missing key or
		// any other text, for example "4", falls through to UNKNOWN.
		if ("1".equals(level)) {
			this.level = MessageLevelValues.ERROR;
		} else if ("2".equals(level)) {
			this.level = MessageLevelValues.WARN;
		} else if ("3".equals(level)) {
			this.level = MessageLevelValues.INFO;
		} else {
			this.level = MessageLevelValues.UNKNOWN;
		}
		
	}

	public void setRawMessageFromException(Exception ex) {
			// Overwrites any raw message passed to a constructor with the full printed stack trace
			// of ex.
			this.rawMessage = getExceptionStackTrace(ex);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// Fields are printed in a fixed order, and sysType, comp, status and field are never
		// included; the timestamp part is dropped entirely when timeStamp is null.
		sb.append("MessageType: [seq=" + this.seq + "], " 
						+ "[level="+ this.level+ "], "
						+ "[code=" + this.code + "], " 
						+ "[problem=" + this.problem + "], "
						+ "[solution=" + this.solution + "], "
						+ "[url=" + this.url + "], "
						+ "[rawMessage=" + this.rawMessage + "], "
						+ (this.timeStamp == null?"":"[timeStamp=" + this.timeStamp.getTime() + "]")
						+ "\n"
					);

		return sb.toString();
	}

	public String toXml() {

		String msgXML = "";
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Binding against MessageType, together with the declared type of the JAXBElement
			// below, marshals this subclass instance as the model type.
			JAXBContext jaxbContext = JAXBContext.newInstance(MessageType.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// Fragment mode omits the XML declaration so the output can be embedded in a larger
			// document; formatted output adds line breaks and indentation.
			jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
			// The root element is named Message and has no namespace.
			JAXBElement<MessageType> jaxbElement = new JAXBElement<MessageType>(
																						new QName("Message"),
																						MessageType.class,
																						this);
			jaxbMarshaller.marshal(jaxbElement, baos);
			msgXML = baos.toString();

		} catch (JAXBException ex) {
			// On failure the error is only logged, and the empty string from the initializer is
			// returned.
			logger.log(Level.SEVERE, "Unexpected error in toXml()", ex);
		}

		return msgXML;

	}

	public static String toXml(MessageType msgTyp) {

		// Null, or a plain MessageType that is not a wrapper, yields an empty string rather than
		// an exception.
		if ((null != msgTyp) && (msgTyp instanceof MessageTypeWrapper)) {
			return ((MessageTypeWrapper) msgTyp).toXml();
		} else {
			return "";
		}
	}
	
}
