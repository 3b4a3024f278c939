/*
 * The alert message the agent makes for a metric column value: its text, NLS id and parameters.
 */
package oracle.sysman.emSDK.agent.receivelet;

public interface MsgFormatter
{
    public String getMessage();

    public String getMessageNLSID();

    public String getMessageParams();
}
