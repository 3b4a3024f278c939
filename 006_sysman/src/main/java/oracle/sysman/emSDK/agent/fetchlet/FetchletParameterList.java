/*
 * A fetchlet that declares the request properties it reads.
 */
package oracle.sysman.emSDK.agent.fetchlet;

import oracle.sysman.emSDK.agent.util.param.AddonParameterList;

public interface FetchletParameterList
{
    public AddonParameterList getParameterList();
}
