/*
 * A credential param.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public class CredentialParam
{
}
