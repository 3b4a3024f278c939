/*
 * Reads and writes a metric adapter descriptor through the JAXB context of its package, which
 * JAXB builds from the package's ObjectFactory.
 */
package oracle.sysman.gcagent.metricadapter.jaxb.metricadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

/**
 * Uses no files or services: both directions run in memory through one JAXBContext.
 */
public class MetricAdapterBindingTest
{
  @Test
  public void readsAndWritesADescriptor() throws Exception
  {
    // Passing the package name makes JAXB look for the package's ObjectFactory and bind every type
    // it creates.
    JAXBContext context = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());

    // Two FetchletDesc elements, one holding an empty Lib child, plus one RecvletDesc, give list
    // sizes of 2 and 1.
    JaxbMetricAdapter read = (JaxbMetricAdapter) context.createUnmarshaller().unmarshal(new StringReader(
        "<MetricAdapter><FetchletDesc><Lib/></FetchletDesc><FetchletDesc/><RecvletDesc/></MetricAdapter>"));
    assertEquals(2, read.getFetchletDesc().size());
    assertEquals(1, read.getRecvletDesc().size());

    ObjectFactory factory = new ObjectFactory();
    JaxbMetricAdapter adapter = factory.createJaxbMetricAdapter();
    adapter.getRecvletDesc().add(factory.createJaxbRecvletDesc());
    adapter.getFetchletDesc().add(factory.createJaxbFetchletDesc());
    StringWriter out = new StringWriter();
    context.createMarshaller().marshal(adapter, out);
    // RecvletDesc was added first yet is written after FetchletDesc, so output order follows the
    // binding, not the order of adds; endsWith skips the XML declaration the marshaller writes
    // first.
    assertTrue(out.toString().endsWith("<MetricAdapter><FetchletDesc/><RecvletDesc/></MetricAdapter>"), out.toString());
  }
}
