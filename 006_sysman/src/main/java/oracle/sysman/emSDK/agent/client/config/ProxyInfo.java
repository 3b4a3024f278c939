/*
 * The proxy settings a client applies to its connections to an agent. Its members come with the
 * code that reads them.
 */
package oracle.sysman.emSDK.agent.client.config;

public class ProxyInfo
{
}
