/*
 * Registers with JAXB a constructor for each type of the tnmevr script binding, plus the one
 * global element tnmevrData in the empty namespace. Each create method returns a new, empty
 * instance with no fields set. createTnmevrData instead wraps an existing data object in a
 * JAXBElement, so that it can be handled as a standalone tnmevrData element.
 */
package oracle.sysman.gcagent.addon.receivelet.tnmevr;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the package
 * oracle.sysman.gcagent.addon.receivelet.tnmevr package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory
{

  /**
   * Empty namespace URI, so the element is matched by its unqualified local name. Every wrapper
   * that createTnmevrData builds shares this one name.
   */
  private final static QName _TnmevrData_QNAME = new QName("", "tnmevrData");

  /**
   * Create a new ObjectFactory that can be used to create new instances of
   * schema derived classes for package:
   * oracle.sysman.gcagent.addon.receivelet.tnmevr
   * 
   */
  public ObjectFactory()
  {
  }

  /**
   * Create an instance of {@link JaxbTnmevrScript }
   * 
   */
  public JaxbTnmevrScript createJaxbTnmevrScript()
  {
    return new JaxbTnmevrScript();
  }

  /**
   * Create an instance of {@link JaxbTnmevrData }
   * 
   */
  public JaxbTnmevrData createJaxbTnmevrData()
  {
    return new JaxbTnmevrData();
  }

  /**
   * Create an instance of
   * {@link JaxbTnmevrScript.JaxbTnmevrInstruction }
   * 
   */
  public JaxbTnmevrScript.JaxbTnmevrInstruction createJaxbTnmevrScriptJaxbTnmevrInstruction()
  {
    // The instruction type is nested inside JaxbTnmevrScript, which is why the factory method
    // carries both names.
    return new JaxbTnmevrScript.JaxbTnmevrInstruction();
  }

  /**
   * Create an instance of {@link JaxbTnmevrEvent }
   * 
   */
  public JaxbTnmevrEvent createJaxbTnmevrEvent()
  {
    // Returns an event with every attribute null; its getSEVERITY still reads CRITICAL until a
    // severity is set.
    return new JaxbTnmevrEvent();
  }

  /**
   * Create an instance of {@link JaxbTnmevrMetricError }
   * 
   */
  public JaxbTnmevrMetricError createJaxbTnmevrMetricError()
  {
    return new JaxbTnmevrMetricError();
  }

  /**
   * Create an instance of {@link JaxbTnmevrRow }
   * 
   */
  public JaxbTnmevrRow createJaxbTnmevrRow()
  {
    return new JaxbTnmevrRow();
  }

  /**
   * Create an instance of {@link JaxbTnmevrThreshold }
   * 
   */
  public JaxbTnmevrThreshold createJaxbTnmevrThreshold()
  {
    return new JaxbTnmevrThreshold();
  }

  /**
   * Create an instance of {@link JaxbTnmevrValue }
   * 
   */
  public JaxbTnmevrValue createJaxbTnmevrValue()
  {
    return new JaxbTnmevrValue();
  }

  /**
   * Create an instance of {@link JaxbTnmevrEventContext }
   * 
   */
  public JaxbTnmevrEventContext createJaxbTnmevrEventContext()
  {
    return new JaxbTnmevrEventContext();
  }

  /**
   * Create an instance of {@link JaxbTnmevrCollect }
   * 
   */
  public JaxbTnmevrCollect createJaxbTnmevrCollect()
  {
    return new JaxbTnmevrCollect();
  }

  /**
   * Create an instance of {@link JaxbTnmevrPause }
   * 
   */
  public JaxbTnmevrPause createJaxbTnmevrPause()
  {
    return new JaxbTnmevrPause();
  }

  /**
   * Create an instance of {@link JaxbTnmevrRefreshStateDelay }
   * 
   */
  public JaxbTnmevrRefreshStateDelay createJaxbTnmevrRefreshStateDelay()
  {
    return new JaxbTnmevrRefreshStateDelay();
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}
   * {@link JaxbTnmevrData }{@code >}
   * 
   */
  @XmlElementDecl(namespace = "", name = "tnmevrData")
  public JAXBElement<JaxbTnmevrData> createTnmevrData(JaxbTnmevrData value)
  {
    // A null scope makes this a global element declaration, not one local to an enclosing type.
    // The given value becomes the element's content as is.
    return new JAXBElement<JaxbTnmevrData>(_TnmevrData_QNAME,
        JaxbTnmevrData.class, null, value);
  }

}
