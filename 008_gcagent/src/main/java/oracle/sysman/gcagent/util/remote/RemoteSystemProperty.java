/*
 * The system properties of a remote host's cache that remote jobs and fetchlets use, by the name
 * they are substituted under: the scripts directories, perl, the remote agent home and state
 * directory, Java home, the stage directory, and a plug-in's root and archive.
 */
package oracle.sysman.gcagent.util.remote;

public enum RemoteSystemProperty
{
    SCRIPTSDIR("scriptsDir"),
    PERLBIN("perlBin"),
    EMDROOT("emdRoot"),
    AGENTSTATEDIR("agentStateDir"),
    JAVA_HOME("JAVA_HOME"),
    EMSTAGEDIR("emStageDir"),
    PLUGIN_ROOT("PLUGIN_ROOT"),
    PLUGIN_ARCHIVE("pluginArchive"),
    CORE_SCRIPTSDIR("coreScriptsDir"),
    SDK_SCRIPTSDIR("sdkScriptsDir");

    private final String propertyName;

    private RemoteSystemProperty(String propertyName)
    {
        this.propertyName = propertyName;
    }

    public String getPropertyName()
    {
        return propertyName;
    }
}
