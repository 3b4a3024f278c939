/*
 * A fetchlet that can tell whether its last collection ran with raised privileges (e.g. an OS
 * command run as another user), so the agent can raise its alert for it.
 */
package oracle.sysman.emSDK.agent.fetchlet;

public interface Secureable
{
    public boolean isSecure();
}
