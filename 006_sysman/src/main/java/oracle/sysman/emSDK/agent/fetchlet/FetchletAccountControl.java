/*
 * Accounts the time a fetchlet operation spends in each of its phases (trace buckets).
 */
package oracle.sysman.emSDK.agent.fetchlet;

public interface FetchletAccountControl
{
    public static enum TRACEBUCKETID
    {
        INPUT_VERIFICATION, CONNECTION, THREAD_SPAWN, EXECUTION, EXECUTION_WAIT, DATA_CONSTRUCTION, CONNECTION_TERMINATION
    }

    public boolean isTracingEnabled();

    public void startTrace(TRACEBUCKETID bucket);

    public void stopTrace(TRACEBUCKETID bucket);

    /**
     * Adds CPU time (nanoseconds) used by a helper thread to the bucket.
     */
    public void reportChildThread(TRACEBUCKETID bucket, long cpuTimeNano);
}
