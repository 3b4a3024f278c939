/*
 * A fetchlet the agent can stop when a collection runs out of time.
 */
package oracle.sysman.emSDK.agent.fetchlet;

import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;

public interface InterruptableFetchlet extends Fetchlet
{
    /**
     * Stops the collection running on another thread; true when it was stopped.
     */
    public boolean interruptFetchlet() throws FetchletException;
}
