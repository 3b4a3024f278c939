/*
 * Measures elapsed wall-clock time for the timing log lines: start (or restart) sets the start
 * time, stop freezes the end time, and the getters report the milliseconds in between (up to now
 * while running).
 */
package oracle.sysman.gcagent.addon.examan.utils;

public class Stopwatch {
  private long startTime = System.currentTimeMillis();
  private long stopTime = -1;

  public Stopwatch start() {
    startTime = System.currentTimeMillis();
    stopTime = -1;
    return this;
  }

  public Stopwatch stop() {
    stopTime = System.currentTimeMillis();
    return this;
  }

  public long getElapsedMsec() {
    long end = (stopTime < 0) ? System.currentTimeMillis() : stopTime;
    return end - startTime;
  }

  public String getElapsedMsecString() {
    return String.valueOf(getElapsedMsec());
  }
}
