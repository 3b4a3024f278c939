package oracle.sysman.gcagent.dispatch.receiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.util.config.ConfigManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Resumable puts: preparing the put of a file whose unfinished put has the same checksum resumes
 * it at the blocks received; the entry is kept in the state store and shown by the
 * IncompletePutFiles metric; a changed file starts over; an unfinished put is dropped when it
 * expires, but not by the expiry of an earlier entry it was put over; a put read a byte at a time
 * is dropped once its sink took it all.
 */
class ResumablePutFileReceiverTest
{
  @TempDir
  Path stateDir;

  private static List<Object[]> incompletePutFiles()
  {
    List<Object[]> rows = new ArrayList<Object[]>();
    InternalMetrics.getMetricDefn("IncompletePutFiles").metricValues(rows::add);
    return rows;
  }

  /** The agent's settings alone, from the lines of emd.properties given, in stateDir. */
  private void loadSettings(String properties) throws Exception
  {
    Files.createDirectories(stateDir.resolve("sysman/emd"));
    Path config = Files.createDirectories(stateDir.resolve("sysman/config"));
    Files.write(config.resolve("emd.properties"), properties.getBytes(StandardCharsets.UTF_8));
    ConfigManager.getInstance().initialize(stateDir.toString());
    ConfigManager.getInstance().loadDefault();
  }

  @Test
  void unfinishedPutIsResumedKeptAndDroppedWhenItExpires() throws Exception
  {
    loadSettings("ResumablePutFile.expiry=2000\n");
    ResumablePutFileReceiver receiver = ResumablePutFileReceiver.getInstance();
    String file = Files.write(stateDir.resolve("patch.zip"), new byte[3 * receiver.getDefaultBlockSize()]).toString();

    ResumablePutFileEntry entry = receiver.prepare(file, 42L, "password");
    entry.incrementBlocksReceived(3, 777L);
    ResumablePutFileEntry resumed = receiver.prepare(file, 42L, "password");

    assertSame(entry, resumed);
    assertEquals(3, resumed.getBlocksReceived());
    StateMgr.StateKey key = new StateMgr.StateKey("rpf", ResumablePutFileReceiver.generateFileNameStateKey(file), false);
    String state = StateMgr.getInstance().stateGet(key);
    assertTrue(state.startsWith(file + "|password|42|" + (3L * receiver.getDefaultBlockSize()) + "|777|"), state);
    assertEquals(1, incompletePutFiles().size());
    assertEquals(file, incompletePutFiles().get(0)[0]);

    ResumablePutFileEntry changed = receiver.prepare(file, 43L, "password");
    assertEquals(0, changed.getBlocksReceived());
    assertEquals(1, incompletePutFiles().size());

    for (int i = 0; i < 50 && !incompletePutFiles().isEmpty(); i++)
      Thread.sleep(100);
    assertTrue(incompletePutFiles().isEmpty());
    assertNull(StateMgr.getInstance().stateGet(key));

    IncompletePutFileTable table = new IncompletePutFileTable();
    PutFileName name = new PutFileName(file);
    ((IncompletePutFileTable.CachedPutFileEntry) table.put(name, "password", 42L, 200, true)).scheduleExpiration();
    IncompletePutFileTable.CachedPutFileEntry again = (IncompletePutFileTable.CachedPutFileEntry) table.put(name, "password", 43L, 60000, true);
    again.scheduleExpiration();
    Thread.sleep(1000);
    assertSame(again, table.get(name), "the earlier entry's expiry does not drop the entry put over it");
    assertTrue(StateMgr.getInstance().stateGet(key).startsWith(file + "|password|43|"));
  }

  @Test
  void putReadAByteAtATimeIsDroppedOnceTakenWhole() throws Exception
  {
    loadSettings("ResumablePutFile.blockSize=4\n");
    String file = stateDir.resolve("bytes.bin").toString();
    byte[] data = "0123456789".getBytes(StandardCharsets.UTF_8);
    CRC32 crc = new CRC32();
    crc.update(data);
    ResumablePutFileReceiver.getInstance().prepare(file, crc.getValue(), "password");

    ResumablePutFileReceiver.Input in = ResumablePutFileReceiver.getInstance().receive(file, new ByteArrayInputStream(data));
    while (in.read() >= 0)
      ;
    in.taken();

    assertFalse(incompletePutFiles().stream().anyMatch(row -> file.equals(row[0])));
  }
}
