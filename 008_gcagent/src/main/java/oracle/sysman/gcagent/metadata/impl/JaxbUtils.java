/*
 * Helpers around the JAXB bindings of the metadata files: writes a bound object out as XML, copies
 * one bound object's fields onto another, and reads or sets a property value that is held either
 * in its VALUE attribute or, when the value must keep its line breaks, as the element text.
 */
package oracle.sysman.gcagent.metadata.impl;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.sysman.gcagent.metadata.PersistException;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbProperty;

public class JaxbUtils
{
  /**
   * Writes the bound object as indented XML, using a context built over its own class.
   */
  public static String serialize(Object jaxbObject) throws PersistException
  {
    StringWriter writer = new StringWriter();
    serialize(jaxbObject, writer);
    return writer.toString();
  }

  /** As the target code calls it: a failure to write is a PersistException. */
  public static void serialize(Object jaxbObject, Writer writer) throws PersistException
  {
    try
    {
      serialize(jaxbObject, jaxbObject.getClass(), writer);
    }
    catch (JAXBException e)
    {
      throw new PersistException("Cannot write " + jaxbObject.getClass().getSimpleName() + " as XML", e);
    }
  }

  public static void serialize(Object jaxbObject, Class<?> boundClass, Writer writer) throws JAXBException
  {
    Marshaller marshaller = JAXBContext.newInstance(boundClass).createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    marshaller.marshal(jaxbObject, writer);
  }

  /**
   * Copies every instance field of src onto dest (a shallow copy: lists are shared).
   */
  public static void copyJaxbObject(Object src, Object dest) throws IllegalAccessException
  {
    copyJaxbObject(src, dest, Collections.<String>emptySet());
  }

  /**
   * Like copyJaxbObject(src, dest), but leaves the fields named in exceptions untouched.
   */
  public static void copyJaxbObject(Object src, Object dest, Collection<String> exceptions)
    throws IllegalAccessException
  {
    for (Class<?> c = src.getClass(); c != null && c != Object.class; c = c.getSuperclass())
    {
      for (Field field : c.getDeclaredFields())
      {
        if (Modifier.isStatic(field.getModifiers()) || exceptions.contains(field.getName()))
          continue;
        field.setAccessible(true);
        field.set(dest, field.get(src));
      }
    }
  }

  /**
   * The VALUE attribute when it is not empty, else the element text.
   */
  public static String getValueFromNonEmptyAttributeOrContent(JaxbProperty property)
  {
    String value = property.getVALUE();
    return (value != null && value.length() > 0) ? value : property.getContent();
  }

  /**
   * The VALUE attribute when it is present (even empty), else the element text.
   */
  public static String getValueFromNonNullAttributeOrContent(JaxbProperty property)
  {
    String value = property.getVALUE();
    return value != null ? value : property.getContent();
  }

  /**
   * A value that must keep its line breaks goes into the element text (an attribute value loses
   * them when read back); any other value goes into the VALUE attribute.
   */
  public static void setPropertyValue(JaxbProperty property, String value, boolean preserveCR)
  {
    if (preserveCR)
    {
      property.setVALUE(null);
      property.setContent(value);
    }
    else
    {
      property.setVALUE(value);
      property.setContent(null);
    }
  }

  /**
   * True when the property holds its value as element text rather than in VALUE.
   */
  public static boolean requiresPreserveCR(JaxbProperty property)
  {
    String value = property.getVALUE();
    return (value == null || value.length() == 0) && property.getContent() != null
           && property.getContent().length() > 0;
  }
}
