/*
 * The credential that an executed item (a fetchlet, a job) takes.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public class CredentialParam
{
}
