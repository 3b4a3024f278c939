/*
 * A fetchlet context that carries a reporter for the fetchlet's diagnostic facts (e.g. the pid and
 * command of the process it runs), shown while the collection is in progress.
 */
package oracle.sysman.emSDK.agent.fetchlet;

public interface FetchletDiagContext
{
    public FetchletDiagReporter getFetchletDiagReporter();
}
