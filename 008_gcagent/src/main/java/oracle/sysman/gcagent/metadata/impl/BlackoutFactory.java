/*
 * Reads and writes the agent's blackouts file, <stateDir>/sysman/emd/blackouts.xml: a Blackouts
 * element (JaxbBlackouts) with one Blackout element (JaxbBlackout) per blackout. Each Blackout read
 * becomes an EMAgentBlackout; one that is invalid is logged and left out. The file is written
 * through a temporary file that replaces it, so a failed write leaves the old file whole.
 */
package oracle.sysman.gcagent.metadata.impl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.jaxb.blackouts.JaxbBlackout;
import oracle.sysman.gcagent.jaxb.registry.JaxbBlackouts;
import oracle.sysman.gcagent.metadata.impl.blackouts.EMAgentBlackout;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * Every member is static, and the one JAXB context is shared by reading and writing, so
 * blackouts.xml is always bound with the same two classes.
 */
public class BlackoutFactory
{
  private static final Logger s_log = LoggingManager.getLogger(BlackoutFactory.class);

  /**
   * Built on first use and only read or set inside the synchronized getJAXBContext.
   */
  private static JAXBContext s_context;

  /**
   * Synchronized so that callers arriving together build only one context; if newInstance throws,
   * s_context stays null and the next call tries again.
   */
  public static synchronized JAXBContext getJAXBContext()
    throws JAXBException
  {
    if (s_context == null)
      s_context = JAXBContext.newInstance(JaxbBlackouts.class, JaxbBlackout.class);
    return (s_context);
  }

  public static File getBlackoutsFile()
  {
    return (new File(FileUtils.connect(SystemProperties.getStateDir(), "sysman", "emd", "blackouts.xml")));
  }

  public static List<EMAgentBlackout> readBlackouts(File file)
    throws JAXBException
  {
    List<EMAgentBlackout> blackouts = new ArrayList<EMAgentBlackout>();
    // A missing or malformed file makes unmarshal throw JAXBException, so the whole read fails and
    // no partial list is returned; a root element bound to another class would fail the cast
    // instead.
    JaxbBlackouts bindings = (JaxbBlackouts)getJAXBContext().createUnmarshaller().unmarshal(file);
    for (JaxbBlackout b : bindings.getBlackout())
    {
      // IllegalArgumentException is caught with InvalidBlackoutException, so a bad value met while
      // populating drops just this blackout and the loop goes on with the next one.
      EMAgentBlackout blackout = new EMAgentBlackout(b.getNAME(), b.getUNIQUENAME());
      try
      {
        blackout.populate(b);
        blackouts.add(blackout);
      }
      catch (InvalidBlackoutException | IllegalArgumentException x)
      {
        s_log.error("ignoring blackout \"" + b.getNAME() + "\" of " + file + ": " + x.getMessage());
      }
    }
    // Keeps the file's order; a Blackouts element with no Blackout children gives an empty list.
    return (blackouts);
  }

  public static void writeBlackouts(File file, List<EMAgentBlackout> blackouts)
    throws JAXBException
  {
    JaxbBlackouts bindings = new JaxbBlackouts();
    // Each blackout supplies a new binding from getBinding, so the written file reflects the
    // blackouts' current fields.
    for (EMAgentBlackout blackout : blackouts)
      bindings.getBlackout().add(blackout.getBinding());
    // The temporary file sits beside the target, e.g. blackouts.xml.tmp, so the move below stays
    // within one directory and can be atomic.
    File tmp = new File(file.getPath() + ".tmp");
    Marshaller m = getJAXBContext().createMarshaller();
    m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    m.marshal(bindings, tmp);
    try
    {
      // With ATOMIC_MOVE a reader sees either the old file or the new one, never a half-written
      // one; a file system that cannot move atomically throws an IOException here.
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    catch (java.io.IOException x)
    {
      // The temporary file is removed, and the IOException is wrapped so callers handle a single
      // exception type, JAXBException.
      tmp.delete();
      throw new JAXBException("cannot replace " + file, x);
    }
  }
}
