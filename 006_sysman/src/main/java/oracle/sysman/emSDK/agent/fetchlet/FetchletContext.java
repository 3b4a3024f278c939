/*
 * What the agent gives a fetchlet for one collection: the environment of the collection (metric
 * and collection names, time, target properties ...), the application ids of the query, the
 * account that times its phases and the reporter of its diagnostic facts. The agent's fetchlet
 * manager adds what it owns before the fetchlet runs: the root of the fetchlet state directories,
 * the executor for background work, the trust manager of the management server and the
 * ExecuteFetchlet that runs other fetchlets.
 */
package oracle.sysman.emSDK.agent.fetchlet;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.TrustManager;

public class FetchletContext implements FetchletDiagContext
{
    private final Properties environment;
    private final String applicationIds;
    private final FetchletAccountControl account;
    private final FetchletDiagReporter diagReporter;

    private File stateDirRoot;
    private ExecutorService executor;
    private TrustManager emTrustManager;
    private ExecuteFetchlet executeFetchlet;

    public FetchletContext(Properties environment, String applicationIds,
                           FetchletAccountControl account, FetchletDiagReporter diagReporter)
    {
        this.environment = (environment != null) ? environment : new Properties();
        this.applicationIds = applicationIds;
        this.account = account;
        this.diagReporter = diagReporter;
    }

    public Properties getEnvironment()
    {
        return environment;
    }

    public String getApplicationIds()
    {
        return applicationIds;
    }

    public FetchletAccountControl getAccount()
    {
        return account;
    }

    public FetchletDiagReporter getFetchletDiagReporter()
    {
        return diagReporter;
    }

    /**
     * The directory where the named fetchlet keeps its state between collections (made when
     * missing); null when the agent gave no state directory.
     */
    public String getFetchletStateDir(String fetchletId)
    {
        if (stateDirRoot == null)
            return null;
        File dir = new File(stateDirRoot, fetchletId);
        dir.mkdirs();
        return dir.getPath();
    }

    public ExecutorService getExecutor()
    {
        return executor;
    }

    public TrustManager getEMTrustManager()
    {
        return emTrustManager;
    }

    public ExecuteFetchlet getExecuteFetchlet()
    {
        return executeFetchlet;
    }

    /**
     * Called by the agent's fetchlet manager before it hands the context to a fetchlet.
     */
    public void setAgentServices(File stateDirRoot, ExecutorService executor,
                                 TrustManager emTrustManager, ExecuteFetchlet executeFetchlet)
    {
        this.stateDirRoot = stateDirRoot;
        this.executor = executor;
        this.emTrustManager = emTrustManager;
        this.executeFetchlet = executeFetchlet;
    }
}
