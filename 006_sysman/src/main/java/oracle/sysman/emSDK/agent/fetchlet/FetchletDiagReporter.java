/*
 * Takes diagnostic name/value pairs about a running fetchlet operation.
 */
package oracle.sysman.emSDK.agent.fetchlet;

public interface FetchletDiagReporter
{
    public void reportDiagInfo(String name, String value);
}
