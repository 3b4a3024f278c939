/*
 * Collects diagnostic Message objects into a single DiagResults owned by the instance, and
 * converts between DiagResults and XML text with JAXB. addMessage timestamps and appends a
 * message, and also makes it the value of the message field. setRawMessageFromException edits that
 * field, so it affects whichever message was added or formatted last. fromXML parses text into a
 * new DiagResults, while toXML writes either a given DiagResults or the one held here. As an
 * XmlAdapter, the class wraps strings in CDATA markers when marshalling and passes them through
 * unchanged when unmarshalling.
 */
package oracle.sysman.gcagent.addon.examan.diag.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import com.sun.xml.bind.marshaller.CharacterEscapeHandler;
import com.sun.xml.bind.marshaller.DataWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import oracle.sysman.gcagent.addon.examan.model.diag.DiagResults;
import oracle.sysman.gcagent.addon.examan.model.diag.FieldTypeValues;
import oracle.sysman.gcagent.addon.examan.model.diag.Message;
import oracle.sysman.gcagent.addon.examan.model.diag.ObjectFactory;
import oracle.sysman.gcagent.addon.examan.model.diag.ResultValues;
import oracle.sysman.gcagent.addon.examan.utils.MessageTypeWrapper;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

/*
 *  Module: oracle.sysman.gcagent.addon.examan.diag.utils
 *
 */
public class DiagMessageWrapper extends XmlAdapter<String, String>
{

    /**
     * Static, so it is shared by all instances.
     */
    protected static int seq_generator = 0;
    /**
     * Counts addMessage calls on this instance. The message ids come from the caller, not from
     * this count.
     */
    private int counter = 0;
    /**
     * The current message. addMessage replaces it, and so does each loop step of both
     * formatMessages overloads.
     */
    private Message message = new Message();
    private final ObjectFactory factory = new ObjectFactory();
    /**
     * Accumulates every message passed to addMessage. toXML writes it when given null.
     */
    private final DiagResults diagResults = factory.createDiagResults();
    private final Logger logger = Logger.getLogger(DiagMessageWrapper.class.getName());

    public String marshal(String arg0) throws Exception {
        // The value is wrapped verbatim, so "a<b" becomes <![CDATA[a<b]]>.
        return "<![CDATA[" + arg0 + "]]>";
    }

    public String unmarshal(String arg0) throws Exception {
        return arg0;
    }

    public void addMessage(int id, String code, FieldTypeValues field, ResultValues results,
            String issue, String solution, String url, String rawMessage) {

        // The timestamp is the time of this call, not of the event the message describes.
        GregorianCalendar ts = new GregorianCalendar();
        message = new Message();

        message.setTimeStamp(ts);
        message.setId(id);
        message.setCode(code);
        message.setField(field);
        message.setResults(results);
        message.setIssue(issue);
        message.setSolution(solution);
        message.setUrl(url);
        message.setRawMessage(rawMessage);

        counter++;

        diagResults.getMessages().add(message);

    }

    /**
     * Stores the exception's stack trace as the raw text of the current message field, which may
     * have been set by formatMessages rather than by addMessage.
     */
    public void setRawMessageFromException(Exception ex) {

        message.setRawMessage(MessageTypeWrapper.getExceptionStackTrace(ex));

    }

    /**
     * Output is produced only when StringUtils.isEmpty accepts format. Any other format returns
     * "".
     */
    public String formatMessages(List<Message> messages, String format) {
        StringBuilder sb = new StringBuilder();
        for (Message item : messages) {
            message = item;
            if (StringUtils.isEmpty(format)) {
                sb.append("\n" + toString(message));
            }
        }

        return sb.toString();
    }

    public String toString(Message message) {

        StringBuilder sb = new StringBuilder();

        sb.append((new StringBuilder()
                .append("DiagMessage: [id=").append(message.getId()).append("], ")
                .append("[code=").append(message.getCode()).append("], ")
                .append("[field=").append(message.getField()).append("], ")
                .append("[results=").append(message.getResults()).append("], ")
                .append("[problem=").append(message.getIssue()).append("], ")
                .append("[solution=").append(message.getSolution()).append("], ")
                .append("[url=").append(message.getUrl()).append("], ")
                .append("[raw=").append(message.getRawMessage()).append("]").toString()));

        return sb.toString();
    }

    /**
     * Creates a new JAXB context on every call and returns a new object, leaving the held
     * diagResults untouched. Both JAXB and stream errors are logged and then rethrown as a
     * JAXBException wrapping the cause.
     */
    public DiagResults fromXML(String xml) throws JAXBException {

        DiagResults diagResults = null;

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(DiagResults.class);
            javax.xml.bind.Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // no DTDs or external entities in the parsed text
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

            // Parsing goes through a StAX reader built from the restricted factory above, not
            // directly from the string.
            diagResults = (DiagResults) jaxbUnmarshaller.unmarshal(
                    xmlInputFactory.createXMLStreamReader(new StringReader(xml)));

            return diagResults;

        } catch (JAXBException ex) {
            logger.log(Level.SEVERE, "Unexpected error in creating DiagResults object fromXML(xml)", ex);
            throw new JAXBException(ex);
           
        } catch (XMLStreamException ex) {
            logger.log(Level.SEVERE, "Unexpected error in creating DiagResults object fromXML(xml)", ex);
            throw new JAXBException(ex);
        }

      
    }

    /**
     * Uses the held results when the argument is null. On a marshalling failure it logs and
     * returns null, so callers must handle a null result.
     */
    public String toXML(DiagResults diagResults) {
        String xml = null;

        if (diagResults == null) {
            diagResults = this.diagResults;
        }

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(DiagResults.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

            // output pretty printed
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);

            // Output goes through a DataWriter declared as iso-8859-1 into the string buffer. Its
            // handler checks the first len characters of the buffer for any of & < > / @ and wraps
            // such text before writing. Any other text is written as given, with no entity
            // escaping.
            DataWriter dataWriter = new DataWriter(printWriter, "iso-8859-1", new CharacterEscapeHandler() {

                public void escape(char[] buf, int start, int len, boolean b, Writer out) throws IOException {
                    Pattern XML_CHARS = Pattern.compile("[&<>/@]");

                    String checkEsc = new String(buf);

                    if (StringUtils.notEmpty(checkEsc) && checkEsc.length() > len) {
                        checkEsc = checkEsc.substring(0, len);
                    }


                    boolean useCData = XML_CHARS.matcher(checkEsc).find();

                    if (useCData && len > 0) {
                        checkEsc = "<![CDATA[" + checkEsc + "]]>";

                        buf = checkEsc.toCharArray();
                        len = checkEsc.length();

                    }


                    out.write(buf, start, len);
                }
            });


            jaxbMarshaller.marshal(diagResults, dataWriter);

            xml = stringWriter.toString();

        } catch (JAXBException ex) {
            logger.log(Level.SEVERE, "Unexpected error in toXML()", ex);
        }

        return xml;

    }

    /**
     * With an empty format it writes one line per message. With "xml" it serializes the whole
     * results once, on the first message, and stops. With no messages it returns "", even for
     * "xml", and any other format also gives "". Like toXML, it uses the held results when given
     * null.
     */
    public String formatMessages(DiagResults diagResults, String format) {
        StringBuilder sb = new StringBuilder();
        if (diagResults == null) {
            diagResults = this.diagResults;
        }
        for (Message item : diagResults.getMessages()) {
            message = item;
            if (StringUtils.isEmpty(format)) {
                sb.append("\n" + toString(message));
            } else if ("xml".equals(format)) {
                sb.append(toXML(diagResults));

                // should only display 1
                break;
            }
        }

        return sb.toString();
    }

    
}
