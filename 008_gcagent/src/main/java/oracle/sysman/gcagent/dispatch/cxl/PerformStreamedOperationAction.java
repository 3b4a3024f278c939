/*
 * Runs a request's command as a job task and streams data between the requester and the process:
 * the request's input is piped to the process, its output is piped back, and an exit packet is
 * sent at the end. Synchronous requests, those with notification id -1, start the process, report
 * the response and stream on the calling thread. Asynchronous requests do the same, or, when spawn
 * is deferred, report a response at once and hand the run to a small shared executor that first
 * buffers the input. The started process is kept in m_runningOperation, which all later steps
 * read, so executeOperation must run before streamResults. Exit packets pass through wrappers that
 * wait for an exit code and, for asynchronous jobs, also enforce a timeout and complete the
 * registered step proxies.
 */
package oracle.sysman.gcagent.dispatch.cxl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.emSDK.agent.client.exception.JobReceiverNotNotifiedException;
import oracle.sysman.emSDK.agent.client.exception.TMInternalError;
import oracle.sysman.emSDK.agent.jobs.InternalCommandType;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.gcagent.comm.TMAttachment;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.Limitation;
import oracle.sysman.gcagent.common.ScheduleUtils;
import oracle.sysman.gcagent.common.streams.Packet;
import oracle.sysman.gcagent.common.streams.PacketWriter;
import oracle.sysman.gcagent.common.streams.StreamUtils;
import oracle.sysman.gcagent.cxl.LaunchCommandRequest;
import oracle.sysman.gcagent.cxl.PerformOperationRequest;
import oracle.sysman.gcagent.cxl.PerformStreamedOperationRequest;
import oracle.sysman.gcagent.cxl.PerformStreamedOperationResponse;
import oracle.sysman.gcagent.cxl.TMRequest;
import oracle.sysman.gcagent.cxl.TMResponse;
import oracle.sysman.gcagent.dispatch.CancellationContext;
import oracle.sysman.gcagent.dispatch.DispatchCoordinator;
import oracle.sysman.gcagent.dispatch.NmocatOperation;
import oracle.sysman.gcagent.dispatch.OngoingRequestEntry;
import oracle.sysman.gcagent.dispatch.ProcessAbortableRequestAction;
import oracle.sysman.gcagent.dispatch.RequestActionStepProxy;
import oracle.sysman.gcagent.dispatch.RequestActionStepProxyImpl;
import oracle.sysman.gcagent.jobs.AsynchronousJobDispatchTiming;
import oracle.sysman.gcagent.jobs.AsynchronousJobTaskAttachment;
import oracle.sysman.gcagent.jobs.JobRequestDriver;
import oracle.sysman.gcagent.jobs.JobRequestException;
import oracle.sysman.gcagent.jobs.JobStartupNotifier;
import oracle.sysman.gcagent.jobs.JobTaskExitPacket;
import oracle.sysman.gcagent.jobs.JobTaskProxy;
import oracle.sysman.gcagent.target.interaction.execution.JobExecutionMgr;
import oracle.sysman.gcagent.target.interaction.execution.JobID;
import oracle.sysman.gcagent.task.Action;
import oracle.sysman.gcagent.task.CurrentTask;
import oracle.sysman.gcagent.task.SingleActionTask;
import oracle.sysman.gcagent.util.jobs.ExitCodeTranslator;
import oracle.sysman.gcagent.util.jobs.InternalCommand;
import oracle.sysman.gcagent.util.jobs.JobTypes;
import oracle.sysman.gcagent.util.jobs.NmocatExitCodeTranslator;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.streams.BytePacketInputStream;

public class PerformStreamedOperationAction extends ProcessAbortableRequestAction<PerformStreamedOperationRequest> implements NmocatOperation
{
  /**
   * True when PerformOperationAction.isNmocatCommand accepts the request's command; the
   * asynchronous exit writer uses this to check the exit result before it completes the step.
   */
  public boolean isPerformingNmocat()
  {
    return PerformOperationAction.isNmocatCommand( getRequest().getCommand() );
  }

  @Override
  protected boolean _call()
    throws IOException
  {
    DispatchCoordinator.Callback dispatcherCallback = getDispatchCoordinatorCallbacks();
    // Hook for subclasses; it runs before anything is started, so a rejection thrown here leaves
    // no process behind.
    _validateStreamedOperationRequest();
    PerformStreamedOperationRequest request = getRequest();
    TMAttachment<? extends Packet> responseAttachment = null;
    try
    {
      // Starts the process, or with deferred spawn only queues it, and reports the response; the
      // returned attachment carries both the output stream and the exit packet channel.
      responseAttachment = satisfyRequestAndReportResponse();
      // no operation is running here (e.g. its spawn was deferred), so there is nothing to stream
      if ( m_runningOperation == null )
      {
        return true;
      }
    }
    catch ( TMExchangeException tmxx )
    {
      // The response could not be produced, so the exception is sent to the requester in its
      // place.
      dispatcherCallback.reportException( request, tmxx );
      // we need to do this manually so that the
      // Input/OutputStreamObserver sees the close.
      dispatcherCallback.getInputStream( request ).close();
      dispatcherCallback.getOutputStream( request ).close();
      // terminate the job task, if one was started, so that
      // nothing keeps waiting on it.
      if ( m_runningOperation != null && m_runningOperation.getJobTask() != null )
      {
        m_runningOperation.getJobTask().terminate();
      }
      // Returns true because the failure has already been reported and cleaned up here.
      return true;
    }

    // Abort is checked only after the response is reported; checkWhetherAborted terminates the
    // task and closes both streams itself, so returning here needs no further cleanup.
    if ( checkWhetherAborted() )
    {
      return true;
    }

    // Both streams are adapted per request: UTF-8 conversion when character streams are requested,
    // and an output limit on the attachment when one is set.
    InputStream is = prepareInputStream();
    OutputStream os = getOutputStream( responseAttachment );
    //allow subclasses (and introspectors) to observe streams.
    _setObserverOutputStream( is, os );
    PacketWriter<JobTaskExitPacket> exitPacketWriter = prepareExitPacketWriter( responseAttachment );
    try
    {
      // Blocks until the results are streamed (synchronous) or the input is consumed
      // (asynchronous); a JobRequestException is raised as an agent-tier internal error.
      streamResults( is, os, exitPacketWriter );
    }
    catch ( JobRequestException jrx )
    {
      throw new TMInternalError( TMInternalError.Tier.AGENT, jrx );
    }
    // make sure the output stream is closed once streaming is done.
    dispatcherCallback.getOutputStream( request ).close();
    return true;
  }

  /**
    * returns true if the 'request' in this request action is synchronous.
    *
    * @param request the request to test for synchrony
    *
    * @return true iff the request is synchronous
    */
  public static boolean isRequestSynchronous( PerformStreamedOperationRequest request )
  {
    // -1 is the marker for synchronous requests; any other id, for example 42, takes the
    // asynchronous path in satisfyRequestAndReportResponse and in streamResults.
    return request.getNotificationId() == -1L;
  }

  protected void _validateStreamedOperationRequest()
  {
    // do nothing
  }

  /**
   * Hook called with the final, already converted streams, both on the inline path and in deferred
   * execution.
   */
  protected void _setObserverOutputStream( InputStream is, OutputStream os )
  {
    // do nothing
  }


  /**
   * Synchronous path: satisfyRequest starts the process before the response is reported, so
   * m_runningOperation is set by the time streaming begins.
   */
  protected TMAttachment<? extends Packet> _syncSatisfyRequestAndReportResponse( PerformStreamedOperationRequest request )
    throws TMExchangeException, IOException
  {
    DispatchCoordinator.Callback dispatcherCallback = getDispatchCoordinatorCallbacks();
    // The cast holds because executeOperation always builds a PerformStreamedOperationResponse.
    PerformStreamedOperationResponse response = (PerformStreamedOperationResponse)satisfyRequest();
    dispatcherCallback.reportResponse( request, response );
    return dispatcherCallback.getAttachment( response );
  }

  /**
   * Step that runs a deferred-spawn operation on s_asyncExecutor: it takes over the ongoing
   * request entry, starts the process, streams the buffered input to it, and reports completion or
   * failure to the entry.
   */
  private class ExecuteOperationAction extends RequestActionStepProxyImpl implements Action<Void>
  {
    private final PerformStreamedOperationRequest m_request;
    private final ByteArrayInputStream m_is;
    private final AsynchronousJobTaskAttachment m_responseAttachment;
    private final OngoingRequestEntry m_entry;

    @Override
    public Void call() throws Exception
    {
      try
      {
        // Hands the ongoing request entry over to this worker thread before any work starts.
        RequestActionStepProxyImpl.handoff( m_entry );

        executeOperation();

        // With no running operation there is nothing to stream; the failure is only logged, and
        // the step still completes below.
        if ( m_runningOperation == null )
        {
          s_log.warn( String.format( "process for job step [id: %d] failed to launch", m_request.getNotificationId() ) );
        }
        else
        {
          // The spawn time is set on the attachment only here, after the process has really
          // started, and not when the response was sent.
          m_responseAttachment.setProcessSpawnTime( m_runningOperation.getSpawnTime() );

          OutputStream os = getOutputStream( m_responseAttachment );
          _setObserverOutputStream( m_is, os );
          PacketWriter<JobTaskExitPacket> exitPacketWriter =
            PerformStreamedOperationAction.this.prepareExitPacketWriter( m_responseAttachment );

          streamResults( m_is, os, exitPacketWriter );
        }

        onComplete();

        return null;
      }
      catch ( Exception x )
      {
        // Failures are reported to the step proxy and then rethrown, so the surrounding task also
        // sees them.
        onException( x );
        throw x;
      }
    }

    @Override
    public boolean isInterruptible()
    {
      // The step is not interruptible and doCancel declines, so once queued the deferred run
      // cannot be stopped through this step.
      return false;
    }

    @Override
    public String getId()
    {
      // The step is identified by the request's job id.
      return m_request.getJobId();
    }

    @Override
    protected boolean doCancel( CancellationContext<?> context ) throws Exception
    {
      return false;
    }

    ExecuteOperationAction( PerformStreamedOperationRequest request,
                            InputStream is, AsynchronousJobTaskAttachment responseAttachment )
    {
      m_request = request;

      // buffer the whole input in memory for the deferred execution.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try
      {
        StreamUtils.pipeStreams( is, baos );
      }
      catch ( IOException iox )
      {
        s_log.error( "unable to retrieve bytes", iox );
      }
      finally
      {
        // The original stream is closed in every case; from here on only the in-memory copy is
        // used.
        FileUtils.silentClose(is);
      }

      m_is = new ByteArrayInputStream( baos.toByteArray() );
      m_responseAttachment = responseAttachment;

      // Registering on the ongoing entry during construction lets the entry see this step before
      // the executor runs it.
      m_entry = getOngoingRequestEntry();
      m_entry.addStepProxy( this );
    }
  }

  private class AsyncExecuteOperationTask extends SingleActionTask<Void>
  {
    AsyncExecuteOperationTask( PerformStreamedOperationRequest request,
                               AsynchronousJobTaskAttachment responseAttachment )
      throws IOException
    {
      // The task is named after the notification id; prepareInputStream runs now, on the caller's
      // thread, so the input is still open when ExecuteOperationAction copies it.
      super( Long.toString( request.getNotificationId() ),
        new ExecuteOperationAction( request, prepareInputStream(), responseAttachment ) );
    }
  }

  /**
   * Handle to a started job task, pairing the driver that streams its data with the
   * JobExecutionMgr task that can terminate it.
   */
  public static class RunningOperation extends JobTaskProxy
  {
    RunningOperation( JobRequestDriver jobRequestDriver,
                      JobID jobId, JobExecutionMgr.JobTask jobTask )
    {
      super( jobRequestDriver, jobId );
      m_jobTask = jobTask;
    }

    public JobRequestDriver getJobRequestDriver()
    {
      return m_jobRequestDriver;
    }

    public JobExecutionMgr.JobTask getJobTask()
    {
      return m_jobTask;
    }

    /**
      * Returns the time (in milliseconds since the epoch) at which this object was created.
      *
      * @return the time (in milliseconds since the epoch) at which this object was created.
      */
    public long getSpawnTime()
    {
      return m_spawnTime;
    }

    protected final JobExecutionMgr.JobTask m_jobTask;
    /**
     * Taken when this handle is built, which startOperation does right after executeJobTask
     * returns.
     */
    private final long m_spawnTime = System.currentTimeMillis();
  }

  /**
   * Exit packet writer for asynchronous jobs that is also the timeout timer task; writePacket and
   * run are both synchronized, so a late timeout and an arriving exit packet cannot both notify
   * the proxies.
   */
  class AsynchronousJobTaskExitPacketWriter extends TimerTask implements PacketWriter<JobTaskExitPacket>
  {
    AsynchronousJobTaskExitPacketWriter( PacketWriter<JobTaskExitPacket> packetWriter,
                                         RequestActionStepProxy localStepProxy, int timeout )
    {
      assert packetWriter != null;
      assert localStepProxy != null;

      m_packetWriter = packetWriter;
      m_localStepProxy = localStepProxy;

      // A timeout of zero or less schedules no timer; for example, a task that began at 1,000,000
      // ms with a 30 second timeout fires at 1,030,000 ms, and Timer runs it at once if that time
      // has already passed.
      if ( timeout > 0 )
      {
        // the timeout is counted from the begin time of the current task.
        Date startTime = CurrentTask.getFuture().getBeginTime();
        long taskStartTime = startTime.getTime();
        long taskTimeoutTime = taskStartTime + TimeUnit.SECONDS.toMillis( timeout );

        m_timeoutTimer = new Timer();
        m_timeoutTimer.schedule( this, new Date( taskTimeoutTime ) );
      }
    }

    public synchronized void writePacket( JobTaskExitPacket packet )
      throws IOException
    {
      s_log.debug( "job request driver writing async. job task exit packet: " + packet.toString() );

      // Any packet, even one without an exit code, stops the timeout timer.
      if ( m_timeoutTimer != null )
      {
        m_timeoutTimer.cancel();
        m_timeoutTimer = null;
      }

      if ( ! packet.isExitCodeAvailable() )
      {
        // packets without an exit code are not passed on.
        if ( s_log.isDebugEnabled() )
        {
          s_log.debug( "ignoring job task exit packet with no exit code available" );
        }
        return;
      }

      try
      {
        // The packet is written before the proxies are notified, so completion is signalled only
        // after the exit code has reached the attachment.
        m_packetWriter.writePacket( packet );
        if (null != m_localStepProxy)
        {
          // For nmocat, an unexpected result turns the local step into a failure even though the
          // packet was already written.
          if (isPerformingNmocat())
          {
            try
            {
              // throws on unexpected results
              PerformOperationAction.checkNmocatResult(packet);
              m_localStepProxy.onComplete();
            }
            catch (Exception x)
            {
              m_localStepProxy.onException(x);
            }
          }
          else
          {
            m_localStepProxy.onComplete();
          }
        }
        if (null != m_peerStepProxy)
          m_peerStepProxy.onComplete();
      }
      catch ( IOException x)
      {
        if (null != m_localStepProxy)
          m_localStepProxy.onException(x);
        if (null != m_peerStepProxy)
          m_peerStepProxy.onException(x);
        throw x;
      }
      catch (Throwable t)
      {
        // Errors other than IOException are logged and treated as completion, and are not
        // rethrown.
        s_log.info("unexpected error encountered", t);
        if (null != m_localStepProxy)
          m_localStepProxy.onComplete();
        if (null != m_peerStepProxy)
          m_peerStepProxy.onComplete();
        return;
      }
      finally {
        // Clearing both proxies means each is notified at most once, whether by a packet or by the
        // timeout.
        m_localStepProxy = null;
        m_peerStepProxy = null;
      }

    }

    public synchronized void run()
    {
      // Runs when no exit packet arrived before the deadline: it cancels both step proxies and
      // writes no packet.
      s_log.info( "asynchronous job task timing out" );

      if ( m_localStepProxy != null )
      {
        m_localStepProxy.cancel();
        m_localStepProxy = null;
      }
      if (m_peerStepProxy != null)
      {
        m_peerStepProxy.cancel();
        m_peerStepProxy = null;
      }
    }

    void setPeerStepProxy(RequestActionStepProxy peerStepProxy)
    {
      // The peer proxy, when set, receives the same completion, failure or cancellation as the
      // local one.
      m_peerStepProxy = peerStepProxy;
    }

    private final PacketWriter<JobTaskExitPacket> m_packetWriter;
    private RequestActionStepProxy m_localStepProxy;
    private RequestActionStepProxy m_peerStepProxy;
    private Timer m_timeoutTimer;
  }

  /**
   * Exit packet writer for synchronous jobs that passes a packet on only once its exit code is
   * known.
   */
  private class SynchronousJobTaskExitPacketWriter
    implements PacketWriter<JobTaskExitPacket>
  {
    public SynchronousJobTaskExitPacketWriter( PacketWriter<JobTaskExitPacket> wrapped )
    {
      if ( wrapped == null )
      {
        throw new IllegalArgumentException( "wrapped == null" );
      }

      m_wrapped = wrapped;
    }

    public void writePacket( JobTaskExitPacket packet ) throws IOException
    {
      // A packet without an exit code parks this thread; when the wait is interrupted, the
      // dispatcher connection is dropped and the packet is still written below.
      if ( ! packet.isExitCodeAvailable() )
      {
        // block until agent shutdown (or interruption)
        try
        {
          PerformOperationAction.waitForever();
        }
        catch ( InterruptedException ix )
        {
          if ( s_log.isDebugEnabled() )
          {
            s_log.debug( "Synchronous (streaming) job task is proceeding, " +
                         "although the agent is shutting down." );
          }
          PerformStreamedOperationAction.this.getDispatchCoordinatorCallbacks().disconnect();
        }
      }

      m_wrapped.writePacket( packet );
    }

    final PacketWriter<JobTaskExitPacket> m_wrapped;

  }

  /**
   * Asynchronous path: with deferred spawn the response is built without starting anything;
   * otherwise satisfyRequest starts the process first, as the synchronous path does.
   */
  protected TMAttachment<? extends Packet> _asyncSatisfyRequestAndReportResponse(PerformStreamedOperationRequest request )
    throws TMExchangeException, IOException
  {
    // Makes a timing breakdown current for this job id, so startOperation can record the spawn
    // duration in it.
    AsynchronousJobDispatchTiming.getInstance().setCurrentBreakdown( request.getJobId() );

    DispatchCoordinator.Callback dispatcherCallback = getDispatchCoordinatorCallbacks();
    boolean deferringSpawn = request.isDeferringSpawn();

    PerformStreamedOperationResponse response = null;

    if ( deferringSpawn )
    {
      response = new PerformStreamedOperationResponse();

      InternalCommandType internalCommandType = null;
      // The internal-command transform rewrites the request's command in place; here its result
      // only decides whether the response is marked internal.
      if (getRequest() instanceof LaunchCommandRequest) {
        internalCommandType = transformWithInternalCommand(getRequest());
      }
      // if there is an internal command returned, the command will be executed differently;
      // the response marks the job as internal.
      response.setInternal(internalCommandType != null);
    }
    else
    {
      response = (PerformStreamedOperationResponse)satisfyRequest();
    }
    dispatcherCallback.reportResponse( request, response );
    TMAttachment<? extends Packet> attachment =
      dispatcherCallback.getAttachment( response );

    // With deferred spawn the attachment must be an AsynchronousJobTaskAttachment, or the cast
    // below throws.
    if ( deferringSpawn )
    {
      // the operation is executed later on the asynchronous executor.
      s_asyncExecutor.execute( new AsyncExecuteOperationTask(
          getRequest(), (AsynchronousJobTaskAttachment)attachment ) );
      // The task built above has already copied the input, so the dispatcher's streams can be
      // closed now; streaming for this job then happens on the executor.
      FileUtils.silentClose(dispatcherCallback.getInputStream(request));
      FileUtils.silentClose(dispatcherCallback.getOutputStream(request));
    }
    else if ( attachment instanceof AsynchronousJobTaskAttachment && m_runningOperation != null )
    {
      ( (AsynchronousJobTaskAttachment)attachment ).setProcessSpawnTime( m_runningOperation.getSpawnTime() );
    }

    return attachment;
  }

  @Override
  protected TMResponse satisfyRequest()
    throws TMExchangeException
  {
    // Both paths start the process through executeOperation, which also sets m_runningOperation.
    return executeOperation();
  }

  protected void _syncStreamResults( JobRequestDriver jrd,
                                     BytePacketInputStream bpis,
                                     OutputStream os,
                                     PacketWriter<JobTaskExitPacket> writer )
  {
    // Blocks until the driver finishes streaming, then marks the running operation's step
    // complete.
    jrd.syncStreamResults( bpis, os, new SynchronousJobTaskExitPacketWriter( writer ) );
    m_runningOperation.onComplete();
  }

  protected void _asyncStreamResults( JobRequestDriver jrd,
                                      BytePacketInputStream bpis,
                                      OutputStream os,
                                      AsynchronousJobTaskExitPacketWriter writer )
    throws JobRequestException
  {
    // Unlike the synchronous variant, this returns once the input is consumed; completion is
    // signalled later by the exit packet writer.
    jrd.asyncStreamResults( bpis, os, writer );
    // wait until the job's input writer has consumed the input.
    try
    {
      // Waits on the input writer thread, so the request's input is not released while the job is
      // still reading it.
      m_runningOperation.getJobRequestDriver().getJobThreads().getInputWriter().join();
    }
    catch ( InterruptedException ix )
    {
      final String JOBREADER_INTERRUPTION_LOGMESSAGE =
        "interruption waiting for the JobReader to consume the input";

      // If a client abort caused the interruption, the input is closed and the event is logged at
      // debug level; otherwise it is logged as an error and streaming is left to go on.
      if ( jrd.isAbortedByClient() )
      {
        FileUtils.silentClose( bpis );

        s_log.debug( JOBREADER_INTERRUPTION_LOGMESSAGE );
      }
      else
      {
        s_log.error( JOBREADER_INTERRUPTION_LOGMESSAGE );
      }
    }
  }

  protected TMResponse executeOperation()
    throws TMExchangeException
  {
    // Asynchronous requests are refused with JobReceiverNotNotifiedException until
    // JobStartupNotifier reports that the job receiver has been notified.
    if ( ! getRequest().isSynchronous() && ! JobStartupNotifier.getInstance().isJobReceiverNotified() )
    {
      throw new JobReceiverNotNotifiedException();
    }

    PerformStreamedOperationResponse response = null;

    // it a) transforms then b) runs.
    InternalCommandType internalCommandType = null;
    JobTypes executionJobType = JobTypes.UNK;

    // Only launch requests can name an internal command; for others executionJobType stays UNK,
    // and satisfyPerformOperationRequest picks the type from the request.
    if ( getRequest() instanceof LaunchCommandRequest)
    {
      // transform internal commands before running them
      internalCommandType = transformWithInternalCommand( getRequest() );
      if (internalCommandType != null)
      {
        executionJobType = JobTypes.toJobTypes(internalCommandType);
      }
    }

    // run the (tranformed) command.
    m_runningOperation = satisfyPerformOperationRequest( getRequest(), executionJobType );

    // FETCH_BEACON_LOGS and FETCH_DISCOVERY_LOGS respond with the file length.
    if (internalCommandType == InternalCommandType.FETCH_BEACON_LOGS ||
        internalCommandType == InternalCommandType.FETCH_DISCOVERY_LOGS)
    {
      response = GetFileAction.readFileLength(m_runningOperation, internalCommandType.name());
    }
    else
    {
      response = new PerformStreamedOperationResponse();
    }

    // The response is marked internal whenever the command was an internal one, whatever its type.
    response.setInternal(internalCommandType != null);
    return response;
  }

  protected InputStream getInputStream()
    throws IOException
  {
    return getDispatchCoordinatorCallbacks().getAttachment( getRequest() ).getInputStream();
  }

  protected OutputStream getOutputStream( TMAttachment<? extends Packet> responseAttachment )
    throws IOException
  {
    PerformStreamedOperationRequest request = getRequest();
    // A negative output limit leaves the attachment's limit untouched; a limit of zero or more,
    // for example 4096, is set only on attachments that implement Limitation.
    if ( responseAttachment instanceof Limitation && request.getOutputLimit() >= 0L )
    {
      @SuppressWarnings( "unchecked" )
      Limitation<Long> limitation = (Limitation<Long>)responseAttachment;
      limitation.setLimit( request.getOutputLimit() );
    }

    // The attachment must supply an output stream; null is rejected as an illegal argument.
    OutputStream os = responseAttachment.getOutputStream();
    if ( os == null )
    {
      throw new IllegalArgumentException(
        "dispatcherCallback's write attachment does not " +
        "return an OutputStream" );
    }
    // here we apply the UTF8 charset encoding if and only if it
    // is specified in the request in the 'characterOutput' field.
    if ( request.isCharacterOutput() )
    {
      os = StreamUtils.getUTF8Converter().convertTo( os );
    }
    return os;
  }

  /**
   * Chooses the synchronous or asynchronous path from the notification id alone.
   */
  private TMAttachment<? extends Packet> satisfyRequestAndReportResponse()
    throws TMExchangeException, IOException
  {
    PerformStreamedOperationRequest request = getRequest();
    if ( isRequestSynchronous( request ) )
    {
      return _syncSatisfyRequestAndReportResponse( request );
    }
    else
    {
      return _asyncSatisfyRequestAndReportResponse( request );
    }
  }

  private boolean checkWhetherAborted()
  {
    try {
      // checkAborted throws when the request was aborted; returning false means streaming may go
      // on.
      checkAborted();
      return false;
    }
    catch ( TMExchangeException tmxx )
    {
      DispatchCoordinator.Callback dispatcherCallback = getDispatchCoordinatorCallbacks();
      PerformStreamedOperationRequest request = getRequest();
      // The exception is reported only when a process was started; both streams are closed in
      // either case, and a failure to close one is logged without skipping the other.
      if ( m_runningOperation != null )
      {
        try
        {
          m_runningOperation.getJobTask().terminate();
        }
        catch ( Throwable t )
        {
          s_log.info( "job task termination failed", t );
        }
        dispatcherCallback.reportException( request, tmxx );
      }
      try
      {
        dispatcherCallback.getInputStream( request ).close();
      }
      catch ( IOException iox )
      {
        s_log.info( "failed to close aborted request's input stream: "
                     + iox.toString() );
      }

      try
      {
        dispatcherCallback.getOutputStream( request ).close();
      }
      catch ( IOException iox )
      {
        s_log.info( "failed to close aborted request's output stream: "
                     + iox.toString() );
      }

      return true;
    }
  }

  private InputStream prepareInputStream()
    throws IOException
  {
    // Taken from the request's attachment on the dispatcher; null means the attachment has no
    // input, and it is rejected.
    InputStream is = getInputStream();
    if ( is == null )
    {
      throw new IllegalArgumentException(
        "dispatcherCallback's read attachment does not " +
        "return an InputStream" );
    }
    if ( getRequest().isCharacterInput() )
    {
      // decode the input as UTF8 when the request asks for character input
      is = StreamUtils.getUTF8Converter().convertFrom( is );
    }
    return is;
  }

  @SuppressWarnings( "unchecked" )
  private PacketWriter<JobTaskExitPacket> prepareExitPacketWriter( TMAttachment<? extends Packet> responseAttachment )
  {
    PacketWriter<JobTaskExitPacket> exitPacketWriter = null;

    // the TMAttachment subinterfaces will also serve
    // as exit packet writers.

    PacketWriter<JobTaskExitPacket> epw =
      (PacketWriter<JobTaskExitPacket>)responseAttachment;

    exitPacketWriter = epw;

    return exitPacketWriter;
  }

  private void streamResults( InputStream is, OutputStream os,
                              PacketWriter<JobTaskExitPacket> writer )
    throws JobRequestException
  {
    // Requires m_runningOperation to be set, that is, executeOperation must already have run.
    JobRequestDriver jrd = m_runningOperation.getJobRequestDriver();
    BytePacketInputStream bpis = new BytePacketInputStream( is );

    // Registers the running operation as a step proxy of this request before streaming starts.
    addStepProxy( m_runningOperation );

    PerformStreamedOperationRequest request = getRequest();
    if ( isRequestSynchronous( request ) )
    {
      _syncStreamResults( jrd, bpis, os, writer );
    }
    else
    {
      // The running operation is the local step proxy that the writer completes or cancels; the
      // request's timeout is in seconds.
      AsynchronousJobTaskExitPacketWriter exitPacketWriter =
        new AsynchronousJobTaskExitPacketWriter( writer, m_runningOperation,
                                                 getRequest().getTimeout() );

      _asyncStreamResults( jrd, bpis, os, exitPacketWriter );
    }
  }

  /**
   * Set by executeOperation and read by streaming, abort handling and the exception path; it is
   * null until a process has started, and with deferred spawn it is set from the executor thread
   * by ExecuteOperationAction.
   */
  protected RunningOperation m_runningOperation;

  static RunningOperation satisfyPerformOperationRequest( TMRequest request, JobTypes jobType )
    throws TMExchangeException
  {
    String command = null;
    List<String> arguments = null;
    Map<String,String> env = null;
    TMAuthScheme authScheme = null;
    boolean keepAlive = false;

    // Only LaunchCommandRequest is accepted; any other type raises IllegalArgumentException before
    // anything starts.
    if ( request instanceof LaunchCommandRequest )
    {
      LaunchCommandRequest cmdRequest = (LaunchCommandRequest)request;
      command = cmdRequest.getCommand();

      arguments = cmdRequest.getArguments();

      env = cmdRequest.getEnvironment();

      authScheme = cmdRequest.getAuthScheme();

      keepAlive = cmdRequest.isKeptAlive();
    }
    else
    {
      throw new IllegalArgumentException( "wrong request type: " +
                                          request.getClass().getName() );
    }

    String jobId = null;
    TargetID targetId = null;
    String pluginId = null;
    boolean allowUnsafe = false;
    JobTypes executionJobType = jobType;

    if ( request instanceof PerformStreamedOperationRequest )
    {
      jobId = ((PerformStreamedOperationRequest)request).getJobId();
      targetId = ((PerformStreamedOperationRequest)request).getTargetId();
      pluginId = ((PerformStreamedOperationRequest)request).getPluginId();
      allowUnsafe =((PerformStreamedOperationRequest)request).isAllowingUnsafe();
      // An explicit job type wins; otherwise a streamed request becomes SYN or ASY from its
      // isSynchronous flag, and a plain PerformOperationRequest becomes NST.
      if (executionJobType == JobTypes.UNK)
      {
        executionJobType = ((PerformStreamedOperationRequest)request).isSynchronous()
          ? JobTypes.SYN : JobTypes.ASY;
      }
    }
    else if ( request instanceof PerformOperationRequest )
    {
      jobId = ((PerformOperationRequest)request).getJobId();
      targetId = ((PerformOperationRequest)request).getTargetId();
      pluginId = ((PerformOperationRequest)request).getPluginId();
      allowUnsafe =((PerformOperationRequest)request).isAllowingUnsafe();
      if (executionJobType == JobTypes.UNK)
      {
        executionJobType = JobTypes.NST;
      }
    }

    assert jobId != null;
    // No exit code translator is passed here, so this path never gets the nmocat translator.
    return startOperation( command, arguments, authScheme, jobId, env,
                           targetId, pluginId, allowUnsafe, executionJobType, keepAlive, null );
  }

  static RunningOperation startOperation( String command,
                                          List<String> arguments,
                                          TMAuthScheme authScheme,
                                          String jobID,
                                          Map<String,String> env,
                                          String pluginID, JobTypes type, boolean keepAlive )
    throws TMExchangeException
  {
    // Uses the nmocat exit code translator when the command is nmocat and no translator otherwise;
    // no target is set and unsafe is not allowed.
    return startOperation( command, arguments, authScheme, jobID, env,
                           pluginID, type, keepAlive,
                           PerformOperationAction.isNmocatCommand( command ) ?
                            new NmocatExitCodeTranslator() : null );
  }

  static RunningOperation startOperation( String command,
                                          List<String> arguments,
                                          TMAuthScheme authScheme,
                                          String jobID,
                                          Map<String,String> env,
                                          TargetID targetId,
                                          String pluginID,
                                          boolean allowUnsafe,
                                          JobTypes type, boolean keepAlive,
                                          ExitCodeTranslator exitCodeTranslator )
    throws TMExchangeException
  {
    try
    {
      JobRequestDriver jrd = new JobRequestDriver( command, arguments, env, authScheme,
                                                   targetId, pluginID, allowUnsafe, type, keepAlive, exitCodeTranslator );
      // Without a job id, one is built from the thread name and the formatted current date, for
      // example "worker-3 -- " followed by the date.
      if ( jobID == null )
      {
        jobID = new StringBuffer( Thread.currentThread().getName() )
          .append( " -- " )
          .append( ScheduleUtils.getDateFormat().format( new Date() ) )
          .toString();
      }
      jrd.setJobID( jobID );
      // The spawn time is measured around executeJobTask and recorded in finally, so a failed
      // spawn is still timed when a breakdown is current.
      long startNanos = System.nanoTime();
      final JobExecutionMgr.JobTask jobTask;
      try
      {
        jobTask = PerformOperationAction.executeJobTask( jrd );
      }
      finally
      {
        AsynchronousJobDispatchTiming.Breakdown timingBreakdown =
                AsynchronousJobDispatchTiming.getInstance().getCurrentBreakdown();
        if ( timingBreakdown != null )
        {
          timingBreakdown.setProcessSpawn( System.nanoTime() - startNanos );
        }
      }
      String jobIDDesc = "Anonymous operation";

      // Description for the generated JobID: ASY is asynchronous streaming; PF, GF, SPF, SGF, FBL,
      // FDL and ADR are synchronous streaming; any other type is synchronous non-streaming, and a
      // null type stays anonymous.
      if(type != null)
      {
        switch ( type )
        {
          case PF:
            jobIDDesc = "Synchronous streaming operation";
            break;
          case GF:
            jobIDDesc = "Synchronous streaming operation";
            break;
          case ASY:
            jobIDDesc = "Asynchronous streaming operation";
            break;
          case SPF:
            jobIDDesc = "Synchronous streaming operation";
            break;
          case SGF:
            jobIDDesc = "Synchronous streaming operation";
            break;
          case FBL:
            jobIDDesc = "Synchronous streaming operation";
            break;
          case FDL:
            jobIDDesc = "Synchronous streaming operation";
            break;
          case ADR:
            jobIDDesc = "Synchronous streaming operation";
            break;
          default:
            jobIDDesc = "Synchronous non-streaming operation";
        }
      }

      RunningOperation runningOp = new RunningOperation( jrd, JobID.generateID( jobID, jobIDDesc ), jobTask);
      runningOp.setKeptAlive( keepAlive );
      return runningOp;
    }
    catch ( RuntimeException rx )
    {
      // Runtime and exchange exceptions pass through unchanged; any other exception is wrapped in
      // a TMExchangeException.
      throw rx;
    }
    catch ( TMExchangeException tmxx )
    {
      throw tmxx;
    }
    catch ( Exception x )
    {
      throw new TMExchangeException( x );
    }
  }

  static RunningOperation startOperation( String command,
                                          List<String> arguments,
                                          TMAuthScheme authScheme,
                                          String jobID,
                                          Map<String,String> env,
                                          String pluginID, JobTypes type, boolean keepAlive,
                                          ExitCodeTranslator exitCodeTranslator )
    throws TMExchangeException
  {
    // Variant with no target and allowUnsafe false; the translator is used exactly as given.
    return startOperation( command, arguments, authScheme, jobID, env,
                           null, pluginID, false, type, keepAlive, exitCodeTranslator );
  }

  static RunningOperation startOperation( String command,
                                          List<String> arguments,
                                          TMAuthScheme authScheme,
                                          String jobId,
                                          JobTypes jobType, boolean keepAlive )
    throws TMExchangeException
  {
    // Passes null environment and plugin, and goes through the overload that picks the nmocat
    // translator from the command.
    return startOperation( command, arguments, authScheme, jobId, null, null, jobType, keepAlive );
  }

  static RunningOperation startOperation( String command,
                                          List<String> arguments,
                                          TMAuthScheme authScheme,
                                          String jobId,
                                          JobTypes jobType, boolean keepAlive,
                                          ExitCodeTranslator exitCodeTranslator )
    throws TMExchangeException
  {
    // Same as above, but with the caller's translator instead of the nmocat choice.
    return startOperation( command, arguments, authScheme, jobId, null, null,
                           jobType, keepAlive,
                           exitCodeTranslator );
  }

/**
   * Get the type of internal command that this launch command request has to execute,
   * and transform the request's command and arguments if it is one.
   * @return the type of internal command transformed.
   */
  static InternalCommandType transformWithInternalCommand(LaunchCommandRequest req) {

    if (req == null) throw new IllegalArgumentException("req == null");

    // The command name decides the internal command type; when an InternalCommand is found, the
    // request itself is rewritten in place, and the type is returned even if none was found.
    InternalCommandType internalCmdType = InternalCommandType.getInternalCommandType(req.getCommand());
    InternalCommand internalCmd = getInternalCommand(req, internalCmdType);

    if (internalCmd != null)
    {
      req.setCommand(internalCmd.getCommand());
      req.setArguments(internalCmd.getArguments(req.getArguments()));
    }

    return internalCmdType;
  }

  private static final LinkedBlockingQueue<Runnable> s_queued = new LinkedBlockingQueue<Runnable>();
  /**
   * Shared by all instances; because the queue is unbounded, the pool in practice never grows past
   * its one core thread, since extra threads are added only when the queue refuses a task, so
   * deferred operations run one at a time in submission order.
   */
  private static final ThreadPoolExecutor s_asyncExecutor =
    new ThreadPoolExecutor( 1, 3, 1L, TimeUnit.SECONDS, s_queued );

  private static final Logger s_log = LoggingManager.getLogger( PerformStreamedOperationAction.class );
}
