/*
 * Diagnostic tracking: with _trackingEnabled on, records kept under a key whose attributes meet
 * its class's tracking condition are written to the QA log as one XML element when the key is
 * flushed; a key that does not meet the condition keeps nothing.
 */
package oracle.sysman.gcagent.util.diag;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.List;

import oracle.sysman.gcagent.common.NamedValue;
import oracle.sysman.gcagent.util.config.ConfigManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

class DiagKeyManagerTest
{
  /**
   * Public and static, and its simple name matters: the condition property below is keyed by
   * "TargetKey", and the flushed dump's outer element carries the same name, as the assertions
   * show.
   */
  public static class TargetKey extends DiagKey
  {
    private final String name;

    TargetKey(String name)
    {
      super(name);
      this.name = name;
    }

    @DiagKeyFilter
    public String getTargetName()
    {
      return name;
    }
  }

  private static class Step extends DiagRecord
  {
    private final String step;

    Step(String step)
    {
      this.step = step;
    }

    /**
     * Each record has one step attribute, which the dump writes as step="load" inside a Record
     * element.
     */
    public Iterable<NamedValue> getAttributes()
    {
      return List.of(new NamedValue("step", step));
    }
  }

  @Test
  void recordsOfTrackedKeysAreDumpedOnFlush() throws Exception
  {
    ConfigManager config = ConfigManager.getInstance();
    StringWriter qaLog = new StringWriter();
    // Layout "%m%n" keeps only the message and a newline, so the captured text starts with the XML
    // element itself.
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), qaLog);
    Logger qa = Logger.getLogger("QA.diagKeyManagerQALogger");
    // Log4j loggers are shared across the JVM, so the level is saved here and restored in the
    // finally block along with removing the appender.
    Level level = qa.getLevel();
    qa.addAppender(appender);
    qa.setLevel(Level.DEBUG);
    try
    {
      config.setProperty("_trackingEnabled", "true", false, false);
      config.setProperty(DiagKey.CONDITION_PROPERTY_PREFIX + "TargetKey", "targetName like db.*", false, false);
      DiagKeyManager manager = DiagKeyManager.getInstance();
      TargetKey db = new TargetKey("db1");
      TargetKey web = new TargetKey("web1");
      manager.createKeyedDiagRecord(db, new Step("load"));
      manager.createKeyedDiagRecord(web, new Step("load"));
      manager.createKeyedDiagRecord(db, new Step("run"));
      // web1 is flushed first and fails the condition, so a dump that starts with the db1 element
      // shows that flush wrote nothing; db1's two records then appear in the order they were
      // created.
      manager.flush(web);
      manager.flush(db);

      String dump = qaLog.toString();
      assertTrue(dump.startsWith("<TargetKey targetName=\"db1\"><Record "), dump);
      assertTrue(dump.contains("step=\"load\"></Record><Record "), dump);
      assertTrue(dump.contains("step=\"run\"></Record></TargetKey>"), dump);
      assertFalse(dump.contains("web1"), dump);
      assertFalse(new TargetKey(null).isTracking(), "a key without a target name does not meet the condition");
    }
    finally
    {
      config.setProperty("_trackingEnabled", "", false, false);
      config.setProperty(DiagKey.CONDITION_PROPERTY_PREFIX + "TargetKey", "", false, false);
      qa.removeAppender(appender);
      qa.setLevel(level);
    }
  }
}
