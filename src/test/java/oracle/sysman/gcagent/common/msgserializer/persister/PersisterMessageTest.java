/*
 * The framed message link: what PersisterMessageSender writes, PersisterMessageReceiver reads back
 * (arrays, a null array, keep-alive frames in between) and hands to the handler of the message's
 * type; a stream that is out of step is refused.
 */
package oracle.sysman.gcagent.common.msgserializer.persister;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.sysman.gcagent.common.msgserializer.Message;
import oracle.sysman.gcagent.common.msgserializer.MessageTypeManager;

import org.junit.jupiter.api.Test;

class PersisterMessageTest
{
  /**
   * The only message type here, so both the persister manager and the type manager are keyed by
   * this one constant.
   */
  enum Kind { LINES }

  /**
   * Carries a list of strings, any of which may be null; the list is kept as given, so what is
   * received can be compared element by element with what was sent.
   */
  static class Lines implements Message<Kind>
  {
    final List<String> lines;

    Lines(List<String> lines)
    {
      this.lines = lines;
    }

    public Kind getType()
    {
      return Kind.LINES;
    }
  }

  static class LinesPersister implements MessagePersister<Kind>
  {
    /**
     * One byte array per line, UTF-8 encoded, in list order; a null line becomes a null entry, so
     * the sender must carry a null array through the frame.
     */
    public ArrayList<byte[]> encode(Message<Kind> message)
    {
      ArrayList<byte[]> arrays = new ArrayList<byte[]>();
      for (String line : ((Lines) message).lines)
        arrays.add(line == null ? null : line.getBytes(StandardCharsets.UTF_8));
      return arrays;
    }

    /**
     * Reverses encode: each array back to a UTF-8 string and each null array back to null, so
     * encode then decode gives an equal list.
     */
    public Message<Kind> decode(ArrayList<byte[]> arrays)
    {
      List<String> lines = new ArrayList<String>();
      for (byte[] array : arrays)
        lines.add(array == null ? null : new String(array, StandardCharsets.UTF_8));
      return new Lines(lines);
    }
  }

  /**
   * Each side gets its own manager with the same LINES registration, so the receiver decodes with
   * the same persister logic the sender encoded with.
   */
  private static MessagePersisterManager<Kind> persisters()
  {
    MessagePersisterManager<Kind> manager = new MessagePersisterManager<Kind>(Kind.class);
    manager.registerPersister(Kind.LINES, new LinesPersister());
    return manager;
  }

  @Test
  void sentMessagesAreReadBackAndHandedToTheirHandler() throws Exception
  {
    // The in-memory buffer plays the connection: everything the sender writes is replayed whole to
    // the receiver.
    ByteArrayOutputStream pipe = new ByteArrayOutputStream();
    PersisterMessageSender<Kind> sender = new PersisterMessageSender<Kind>(pipe, persisters(), "test");
    List<String> first = new ArrayList<String>(List.of("GET /emd/main", "héllo"));
    // List.of refuses null elements, so the null goes into a mutable copy afterwards; "héllo"
    // checks that a multibyte UTF-8 character survives the round trip.
    first.add(null);
    sender.send(new Lines(first));
    // A keep-alive frame sits between the two messages, so the second read must pass over it to
    // reach the second message.
    sender.sendAlive();
    sender.send(new Lines(List.of("second")));
    // Taken before close, so it counts the bytes of exactly the three frames.
    long sent = sender.getByteCount();
    sender.close();

    final List<List<String>> received = new ArrayList<List<String>>();
    MessageTypeManager<Kind> types = new MessageTypeManager<Kind>(Kind.class);
    types.registerMessageType(Kind.LINES, message -> received.add(((Lines) message).lines));
    PersisterMessageReceiver<Kind> receiver = new PersisterMessageReceiver<Kind>(
        new ByteArrayInputStream(pipe.toByteArray()), persisters(), types, null, "test");
    try
    {
      receiver.readNextMessage();
      receiver.readNextMessage();
      // Equal counts show the receiver consumed every byte the sender wrote, the keep-alive frame
      // included.
      assertEquals(sent, receiver.getByteCount());
    }
    finally
    {
      receiver.close();
    }
    // The handler ran once per message in send order, and the null survived inside the first list.
    assertEquals(List.of(first, List.of("second")), received);
  }

  @Test
  void aStreamOutOfStepIsRefused() throws Exception
  {
    MessageTypeManager<Kind> types = new MessageTypeManager<Kind>(Kind.class);
    // Plain text where a frame is expected; no handler is registered, since none is reached.
    PersisterMessageReceiver<Kind> receiver = new PersisterMessageReceiver<Kind>(
        new ByteArrayInputStream("HTTP/1.1 200 OK".getBytes(StandardCharsets.US_ASCII)), persisters(), types);
    try
    {
      // The exception is an IOException, as the assignment requires; its message lists the leading
      // bytes read where the frame prefix should be, in decimal.
      IOException e = assertThrows(PersisterMessageReceiver.MalformedByteInputException.class,
          receiver::readNextMessage);
      assertEquals("Wrong prefix to mesasage: [72, 84, 84]", e.getMessage());
    }
    finally
    {
      // Closed in finally, so the stream is released even when an assertion fails.
      receiver.close();
    }
  }
}
