/*
 * The rules a blackout rests on: a command-line schedule's window (before, in, after), its
 * approximate start moved once by start() and ended by stop(); a repeating window read from the
 * blackouts file's binding; and the blackouts that populate rejects.
 */
package oracle.sysman.gcagent.metadata.impl.blackouts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.sysman.emSDK.agent.client.TMSchedule;
import oracle.sysman.gcagent.jaxb.blackouts.JaxbBlackout;
import oracle.sysman.gcagent.metadata.BlackoutSchedule;
import oracle.sysman.gcagent.metadata.impl.InvalidBlackoutException;

import org.junit.jupiter.api.Test;

/**
 * Each test builds an EMAgentBlackout by hand, with no agent running, and checks its schedule by
 * asking isInEffect about chosen instants.
 */
class EMAgentBlackoutTest
{
  /**
   * Milliseconds in one minute, used to step Date values by whole minutes from a window's start.
   */
  private static final long MINUTE = 60000L;

  private static Date at(String dateTime) throws Exception
  {
    // Parses in the JVM's default time zone, so every instant these tests compare shares that
    // zone; a new formatter per call because SimpleDateFormat keeps mutable state.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
  }

  /**
   * Builds a blackouts-file binding for one target named host1.example: one window at 02:00:00 on
   * its STARTDATE that lasts one durationUnits and repeats every day until ENDDATETIME; targetType
   * and durationUnits are the two fields the rejection test varies.
   */
  private static JaxbBlackout binding(String targetType, String durationUnits)
  {
    JaxbBlackout b = new JaxbBlackout();
    b.setNAME("nightly");
    JaxbBlackout.Target t = new JaxbBlackout.Target();
    t.setNAME("host1.example");
    t.setTYPE(targetType);
    b.getTarget().add(t);
    JaxbBlackout.ScheduleComponent c = new JaxbBlackout.ScheduleComponent();
    c.setSTARTDATE("2026-03-01");
    c.setSTARTTIME("02:00:00");
    c.setDURATION("1");
    c.setDURATIONUNITS(durationUnits);
    c.setFREQUENCY("1");
    c.setFREQUENCYUNITS("DAYS");
    c.setENDDATETIME("2026-03-10 00:00:00");
    b.getScheduleComponent().add(c);
    return b;
  }

  @Test
  void aCommandLineWindowHoldsFromItsStartForItsDurationAndMovesOnceWhenStarted() throws Exception
  {
    EMAgentBlackout blackout = new EMAgentBlackout("b1");
    Date start = at("2026-01-01 10:00:00");
    // A 90-minute window starts at start, inclusive, and ends at start plus 90 minutes, exclusive;
    // the next four asserts probe 1 ms before, the start itself, and minutes 89 and 90.
    blackout.setScheduleParameters(start, 90, TMSchedule.TimeUnit.MINUTES);
    BlackoutSchedule schedule = blackout.getSchedule();
    assertFalse(schedule.isInEffect(new Date(start.getTime() - 1)));
    assertTrue(schedule.isInEffect(start));
    assertTrue(schedule.isInEffect(new Date(start.getTime() + 89 * MINUTE)));
    assertFalse(schedule.isInEffect(new Date(start.getTime() + 90 * MINUTE)));
    // A blackout set from the command line carries an approximate start until start() pins it.
    assertTrue(blackout.toString().contains("STARTAPPROXIMATION=\"TRUE\""), blackout.toString());

    Date precise = at("2026-01-01 12:00:00");
    // The first start() moves the window so it begins at precise and marks the blackout dirty; the
    // second call, a day later, leaves it there, since the window still holds 89 minutes after
    // precise.
    blackout.start(precise);
    blackout.start(at("2026-01-02 12:00:00"));
    assertTrue(blackout.isDirty());
    assertFalse(blackout.isStartDateTimeApproximate());
    assertFalse(schedule.isInEffect(start));
    assertTrue(schedule.isInEffect(new Date(precise.getTime() + 89 * MINUTE)));
    // The moved window ends at precise plus 90 minutes, before the test's current clock, so the
    // blackout already counts as stopped.
    assertTrue(blackout.isStopped(), "its window ended in the past");
  }

  @Test
  void stopEndsABlackoutWithoutDurationNow() throws Exception
  {
    EMAgentBlackout blackout = new EMAgentBlackout("b2");
    // A duration of 0 leaves the window open from its start onwards, so an instant a minute from
    // now is still covered and the blackout is not stopped.
    blackout.setScheduleParameters(at("2026-01-01 10:00:00"), 0, TMSchedule.TimeUnit.MINUTES);
    Date later = new Date(System.currentTimeMillis() + MINUTE);
    assertTrue(blackout.getSchedule().isInEffect(later));
    assertFalse(blackout.isStopped());
    // stop() closes the open window at the current time, so the instant a minute ahead now falls
    // outside it.
    blackout.stop();
    assertFalse(blackout.getSchedule().isInEffect(later));
  }

  @Test
  void aRepeatingWindowReadFromTheBindingOpensEveryDayUntilItsEnd() throws Exception
  {
    EMAgentBlackout blackout = new EMAgentBlackout("nightly");
    // DURATION 1 in HOURS with a daily frequency gives 02:00 to 03:00 each day: 01:59:59 on the
    // first day is before any window, 02:30 three days later is inside, 03:00 is the exclusive
    // end, and 02:30 on ENDDATETIME's day is past the end.
    blackout.populate(binding("host", "HOURS"));
    BlackoutSchedule schedule = blackout.getSchedule();
    assertFalse(schedule.isInEffect(at("2026-03-01 01:59:59")));
    assertTrue(schedule.isInEffect(at("2026-03-04 02:30:00")));
    assertFalse(schedule.isInEffect(at("2026-03-04 03:00:00")));
    assertFalse(schedule.isInEffect(at("2026-03-10 02:30:00")));
  }

  @Test
  void populateRejectsAnInvalidOrAConsoleBlackout()
  {
    // A target without a type and an unknown duration unit each make populate throw
    // InvalidBlackoutException.
    assertThrows(InvalidBlackoutException.class, () -> new EMAgentBlackout("nightly").populate(binding(null, "HOURS")));
    assertThrows(InvalidBlackoutException.class, () -> new EMAgentBlackout("nightly").populate(binding("host", "FORTNIGHTS")));
    JaxbBlackout console = binding("host", "HOURS");
    // A binding whose CREATEDUSING is CONSOLE is turned down with IllegalArgumentException, a
    // different exception type from the invalid cases above.
    console.setCREATEDUSING("CONSOLE");
    assertThrows(IllegalArgumentException.class, () -> new EMAgentBlackout("nightly").populate(console));
  }
}
