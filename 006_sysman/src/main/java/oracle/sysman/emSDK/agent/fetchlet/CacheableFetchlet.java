/*
 * A fetchlet that the agent keeps loaded between collections: it is initialised once when loaded
 * and closed, with the reason, when the agent drops it.
 */
package oracle.sysman.emSDK.agent.fetchlet;

import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;

public interface CacheableFetchlet extends Fetchlet
{
    public enum REASONCODE
    {
        SHUTDOWN,
        RELOAD,
        ERROR
    }

    public void InitializeFetchlet() throws FetchletException;

    public void CloseFetchlet(REASONCODE reason) throws FetchletException;
}
