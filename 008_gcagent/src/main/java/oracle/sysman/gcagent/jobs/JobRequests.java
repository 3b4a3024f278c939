/*
 * Counts the job requests in flight: those launched and not yet reaped, and of these the ones
 * being streamed synchronously and asynchronously.
 */
package oracle.sysman.gcagent.jobs;

import java.util.concurrent.atomic.AtomicInteger;

public class JobRequests
{
  private static final JobRequests instance = new JobRequests();

  private final AtomicInteger requests = new AtomicInteger();

  private final AtomicInteger syncRequests = new AtomicInteger();

  private final AtomicInteger asyncRequests = new AtomicInteger();

  public static JobRequests getInstance()
  {
    return instance;
  }

  private JobRequests()
  {
  }

  public void increment()
  {
    requests.incrementAndGet();
  }

  public void decrement()
  {
    requests.decrementAndGet();
  }

  public void incrementJobType(boolean async)
  {
    (async ? asyncRequests : syncRequests).incrementAndGet();
  }

  public void decrementJobType(boolean async)
  {
    (async ? asyncRequests : syncRequests).decrementAndGet();
  }

  public String toString()
  {
    return String.format("JobRequests[requests=%d, sync=%d, async=%d]", requests.get(), syncRequests.get(),
      asyncRequests.get());
  }
}
