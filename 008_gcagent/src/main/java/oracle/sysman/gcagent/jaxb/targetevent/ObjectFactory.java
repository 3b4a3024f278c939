/*
 * Builds empty objects for the event message binding types, including the nested classes held
 * inside MessageT, EventSource, ClassAttribs, ContextAttribs, Categories, Events and
 * ProcessingHints. It also wraps MessageT values as either of two global elements in the events
 * namespace. A JAXBContext on this package reads the XmlElementDecl methods to learn that both the
 * Message and ActionMessage element names carry MessageT content. Unmarshalling therefore returns
 * a JAXBElement whose name tells which of the two elements was read. The factory keeps only two
 * constant QNames and no per-call state, so the create methods can be called in any order on a
 * shared instance.
 */
package oracle.sysman.gcagent.jaxb.targetevent;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the oracle.sysman.gcagent.jaxb.targetevent package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content can
 * consist of schema derived interfaces and classes representing the binding of schema
 * type definitions, element declarations and model groups.  Factory methods for each
 * of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Name of the Message element. Its namespace string must stay identical to the one in the
	 * XmlElementDecl on createMessage, or the wrapper would carry a name the context does not
	 * associate with MessageT.
	 */
	private final static QName _Message_QNAME = new QName("http://www.oracle.com/EnterpriseGridControl/Events",
			"Message");
	/**
	 * Name of the ActionMessage element, in the same namespace as _Message_QNAME. Only the local
	 * part tells the two wrappers apart, because both hold MessageT content.
	 */
	private final static QName _ActionMessage_QNAME = new QName("http://www.oracle.com/EnterpriseGridControl/Events",
			"ActionMessage");

	/**
	 * Constructor
	 */
	public ObjectFactory() {
	}

	/**
	 * Create a new MessageT type object instance
	 * 
	 * @return  the MessageT object instance
	 */
	public MessageT createMessageT() {
		return new MessageT();
	}

	/**
	 * Create a new StringParam type object instance
	 * 
	 * @return  the StringParam object instance
	 */
	public MessageT.StringParam createMessageTStringParam() {
		// StringParam is a nested class of MessageT, so the method name joins the outer and inner
		// class names; the NumericParam method further down follows the same pattern.
		return new MessageT.StringParam();
	}

	/**
	 * Create a new ADRInfo type object instance
	 * 
	 * @return  the ADRInfo object instance
	 */
	public ADRInfo createADRInfo() {
		return new ADRInfo();
	}

	/**
	 * Create a new ProcessingHints type object instance
	 * 
	 * @return  the ProcessingHints object instance
	 */
	public ProcessingHints createProcessingHints() {
		return new ProcessingHints();
	}

	/**
	 * Create a new Event type object instance
	 * 
	 * @return  the Event object instance
	 */
	public Events.Event createEventsEvent() {
		// Event is nested in Events. A new Event belongs to no Events object until the caller adds
		// it to one.
		return new Events.Event();
	}

	/**
	 * Create a new Target type object instance
	 * 
	 * @return  the Target object instance
	 */
	public EventSource.Target createEventSourceTarget() {
		return new EventSource.Target();
	}

	/**
	 * Create a new ContextAttribs type object instance
	 * 
	 * @return  the ContextAttribs object instance
	 */
	public ContextAttribs createContextAttribs() {
		return new ContextAttribs();
	}

	/**
	 * Create a new NumericParam type object instance
	 * 
	 * @return  the NumericParam object instance
	 */
	public MessageT.NumericParam createMessageTNumericParam() {
		return new MessageT.NumericParam();
	}

	/**
	 * Create a new DateAttrib type object instance
	 * 
	 * @return  the DateAttrib object instance
	 */
	public ClassAttribs.DateAttrib createClassAttribsDateAttrib() {
		return new ClassAttribs.DateAttrib();
	}

	/**
	 * Create a new RawAttrib type object instance
	 * 
	 * @return  the RawAttrib object instance
	 */
	public ClassAttribs.RawAttrib createClassAttribsRawAttrib() {
		return new ClassAttribs.RawAttrib();
	}

	/**
	 * Create a new StringAttrib type object instance
	 * 
	 * @return  the StringAttrib object instance
	 */
	public ContextAttribs.StringAttrib createContextAttribsStringAttrib() {
		// ContextAttribs.StringAttrib and ClassAttribs.StringAttrib are distinct nested types that
		// share a simple name. Callers must pick the factory method that matches the parent the
		// object will be added to; the NumericAttrib pair works the same way.
		return new ContextAttribs.StringAttrib();
	}

	/**
	 * Create a new Events type object instance
	 * 
	 * @return  the Events object instance
	 */
	public Events createEvents() {
		return new Events();
	}

	/**
	 * Create a new NumericAttrib type object instance
	 * 
	 * @return  the NumericAttrib object instance
	 */
	public ClassAttribs.NumericAttrib createClassAttribsNumericAttrib() {
		return new ClassAttribs.NumericAttrib();
	}

	/**
	 * Create a new Category type object instance
	 * 
	 * @return  the Category object instance
	 */
	public Categories.Category createCategoriesCategory() {
		return new Categories.Category();
	}

	/**
	 * Create a new DeduplicateInfo type object instance
	 * 
	 * @return  the DeduplicateInfo object instance
	 */
	public DeduplicateInfo createDeduplicateInfo() {
		return new DeduplicateInfo();
	}

	/**
	 * Create a new Categories type object instance
	 * 
	 * @return  the Categories object instance
	 */
	public Categories createCategories() {
		return new Categories();
	}

	/**
	 * Create a new StringAttrib type object instance
	 * 
	 * @return  the StringAttrib object instance
	 */
	public ClassAttribs.StringAttrib createClassAttribsStringAttrib() {
		return new ClassAttribs.StringAttrib();
	}

	/**
	 * Create a new ClassAttribs type object instance
	 * 
	 * @return  the ClassAttribs object instance
	 */
	public ClassAttribs createClassAttribs() {
		return new ClassAttribs();
	}

	/**
	 * Create a new SourceObj type object instance
	 * 
	 * @return  the SourceObj object instance
	 */
	public EventSource.SourceObj createEventSourceSourceObj() {
		return new EventSource.SourceObj();
	}

	/**
	 * Create a new NumericAttrib type object instance
	 * 
	 * @return  the NumericAttrib object instance
	 */
	public ContextAttribs.NumericAttrib createContextAttribsNumericAttrib() {
		return new ContextAttribs.NumericAttrib();
	}

	/**
	 * Create a new Hint type object instance
	 * 
	 * @return  the Hint object instance
	 */
	public ProcessingHints.Hint createProcessingHintsHint() {
		return new ProcessingHints.Hint();
	}

	/**
	 * Create a new EventSource type object instance
	 * 
	 * @return  the EventSource object instance
	 */
	public EventSource createEventSource() {
		return new EventSource();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link MessageT }{@code >}}
	 *
	 * @param value the MessageT object to wrap in a JAXBElement
	 * @return  the JAXBElement containing the MessageT object instance
	 */
	@XmlElementDecl(namespace = "http://www.oracle.com/EnterpriseGridControl/Events", name = "Message")
	public JAXBElement<MessageT> createMessage(MessageT value) {
		// Wraps the value without copying it and with null scope, which makes the element global.
		// Marshalling the result writes the value's content under the Message element name.
		return new JAXBElement<MessageT>(_Message_QNAME, MessageT.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link MessageT }{@code >}}
	 *
	 * @param value the MessageT object to wrap in a JAXBElement
	 * @return  the JAXBElement containing the MessageT object instance
	 */
	@XmlElementDecl(namespace = "http://www.oracle.com/EnterpriseGridControl/Events", name = "ActionMessage")
	public JAXBElement<MessageT> createActionMessage(MessageT value) {
		// Takes the same MessageT type as createMessage but uses a different QName. The element
		// written for a given MessageT therefore depends only on which of the two methods wrapped
		// it.
		return new JAXBElement<MessageT>(_ActionMessage_QNAME, MessageT.class, null, value);
	}

}
