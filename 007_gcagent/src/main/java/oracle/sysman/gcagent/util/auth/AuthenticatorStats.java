/*
 * How one authenticated launch went: the authenticator, the time it took, whether it
 * succeeded, and how many tries the caller made.
 */
package oracle.sysman.gcagent.util.auth;

public class AuthenticatorStats
{
    private final String authenticator;
    /**
     * These fields stay at 0 and false until record and associateRetryCount are called.
     */
    private long authTimeMillis;
    private boolean success;
    private int retryCount;

    public AuthenticatorStats(String authenticator)
    {
        this.authenticator = authenticator;
    }

    /**
     * Each call overwrites the earlier time and outcome, so only the last recorded attempt is
     * kept.
     */
    public void record(long authTimeMillis, boolean success)
    {
        this.authTimeMillis = authTimeMillis;
        this.success = success;
    }

    public void associateRetryCount(int retryCount)
    {
        // Set apart from record, so the count stays 0 when it is never associated.
        this.retryCount = retryCount;
    }

    public String getAuthenticator()
    {
        return authenticator;
    }

    public long getAuthTimeMillis()
    {
        return authTimeMillis;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    @Override
    public String toString()
    {
        // For example, authenticator "ssh", success, 120 ms and no retries give "ssh: ok in 120 ms
        // (retries 0)".
        return String.format("%s: %s in %d ms (retries %d)", authenticator, success ? "ok" : "failed", authTimeMillis, retryCount);
    }
}
