/*
 * Converts JAXB-bound objects to and from XML text and logs method calls and returns at debug
 * level. Writing uses a context from ContextManager for the object's runtime class, while reading
 * uses the JAXB convenience unmarshal. Binding failures are rethrown as the agent's metadata
 * exceptions.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.sysman.gcagent.metadata.InvalidMetadataException;
import oracle.sysman.gcagent.metadata.MetaDataProcessingException;
import oracle.sysman.gcagent.metadata.PersistException;
import oracle.sysman.gcagent.util.jaxb.ContextManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * The Class Util.
 */
class Util
{

  /** The logger. */
  private static Logger logger = LoggingManager.getLogger(Util.class);

  /**
   * Write xml.
   *
   * @param <T>
   *          the generic type
   * @param instance
   *          the instance
   * @param writer
   *          the writer
   * @throws PersistException
   *           the persist exception
   */
  static <T> void writeXml(T instance, Writer writer) throws PersistException
  {
    try
    {
      // The context is chosen from the runtime class of the instance, so a subclass is marshalled
      // with its own context.
      JAXBContext jc = ContextManager.getInstance().getJaxbContext(instance.getClass());
      Marshaller m = jc.createMarshaller();
      // marshal as a fragment, without the XML declaration
      m.setProperty(Marshaller.JAXB_FRAGMENT, true);
      // Output is indented and has line breaks.
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
      m.marshal(instance, writer);
    }
    catch (JAXBException e)
    {
      // Marshalling errors reach callers only as PersistException.
      throw new PersistException(e);
    }
  }

  /**
   * To xml string.
   *
   * @param <T>
   *          the generic type
   * @param instance
   *          the instance
   * @return the string
   * @throws PersistException
   *           the persist exception
   */
  static <T> String toXmlString(T instance) throws PersistException
  {
    // Fills an in-memory writer through writeXml and returns its whole contents.
    Writer writer = new StringWriter();
    writeXml(instance, writer);
    return writer.toString();
  }

  /**
   * Read xml.
   *
   * @param <T>
   *          the generic type
   * @param reader
   *          the reader
   * @param type
   *          the type
   * @return the t
   * @throws MetaDataProcessingException
   *           the meta data processing exception
   */
  static <T> T readXml(Reader reader, Class<T> type) throws MetaDataProcessingException
  {
    try
    {
      // JAXB.unmarshal reports binding errors as the unchecked DataBindingException, which is
      // turned into the checked InvalidMetadataException here.
      return JAXB.unmarshal(reader, type);
    }
    catch (DataBindingException e)
    {
      throw new InvalidMetadataException(e);
    }
  }

  /**
   * From xml string.
   *
   * @param <T>
   *          the generic type
   * @param content
   *          the content
   * @param type
   *          the type
   * @return the t
   * @throws MetaDataProcessingException
   *           the meta data processing exception
   */
  static <T> T fromXmlString(String content, Class<T> type) throws MetaDataProcessingException
  {
    return readXml(new StringReader(content), type);
  }

  /**
   * Log call.
   *
   * @param function
   *          the function
   * @param args
   *          the args
   */
  static void logCall(String function, Object... args)
  {
    // The check means the argument array is not formatted at all when debug logging is off.
    if (logger.isDebugEnabled())
    {
      // For example, logCall("load", "a", 1) logs "CALL load[a, 1]".
      logger.debug("CALL " + function + Arrays.toString(args));
    }
  }

  /**
   * Log return.
   *
   * @param ret
   *          the ret
   * @param function
   *          the function
   * @param args
   *          the args
   */
  static void logReturn(Object ret, String function, Object... args)
  {
    if (logger.isDebugEnabled())
    {
      // For example, a return of x from load("a") logs "RETURN load[a] = x".
      logger.debug("RETURN " + function + Arrays.toString(args) + " = " + ret);
    }
  }

  /**
   * Log return.
   *
   * @param function
   *          the function
   * @param args
   *          the args
   */
  static void logVoidReturn(String function, Object... args)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("RETURN " + function + Arrays.toString(args));
    }
  }
}
