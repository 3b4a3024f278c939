/*
 * Marks a fetchlet that may run for a remotely monitored target: the agent then hands it the
 * target's on-host (SSH) credentials so that it runs its work on the remote host.
 */
package oracle.sysman.emSDK.agent.fetchlet;

public interface RemotableFetchlet extends Fetchlet
{
}
