/*
 * The request properties a plug-in knows, in the order it declares them, looked up by name.
 */
package oracle.sysman.emSDK.agent.util.param;

import java.util.ArrayList;

public class AddonParameterList extends ArrayList<AddonParameter>
{
    private static final long serialVersionUID = 1L;

    /**
     * The parameter of that name; a name the plug-in did not declare reads as a plain parameter.
     */
    public AddonParameter get(String name)
    {
        for (AddonParameter p : this)
        {
            if (p.getName().equals(name))
                return p;
        }
        return new AddonParameter(name, false, false);
    }
}
