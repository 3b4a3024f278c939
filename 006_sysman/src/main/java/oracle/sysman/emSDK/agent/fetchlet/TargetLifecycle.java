/*
 * A fetchlet that wants to hear when the agent adds, changes or removes a target, or blacks it
 * out, so it can set up or drop what it keeps per target.
 */
package oracle.sysman.emSDK.agent.fetchlet;

import java.util.Date;

import oracle.sysman.emSDK.agent.TargetID;

public interface TargetLifecycle
{
    public void newTargetEvent(TargetID targetId);

    public void modifyTargetEvent(TargetID targetId);

    public void removeTargetEvent(TargetID targetId);

    public void blackoutStateChangeEvent(TargetID targetId, boolean blackoutEntry, Date blackoutTS);
}
