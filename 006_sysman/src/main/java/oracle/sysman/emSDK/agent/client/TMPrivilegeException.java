/*
 * The client lacks the privilege to run the requested operation on the agent.
 */
package oracle.sysman.emSDK.agent.client;

public class TMPrivilegeException extends TMExchangeException
{
}
