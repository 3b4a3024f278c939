/*
 * Something that authenticates: it is set up with its configuration parameters first.
 */
package oracle.sysman.gcagent.util.auth;

public interface AuthEntity
{
    /** the configuration an authenticator is set up with */
    public interface ConfigParameters
    {
    }

    public ConfigParameters getAuthConfigParameters();

    public void setup(ConfigParameters params) throws AuthException;
}
