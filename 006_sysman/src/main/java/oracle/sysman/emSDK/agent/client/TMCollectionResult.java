/*
 * The result of one collection that a client got from the agent.
 */
package oracle.sysman.emSDK.agent.client;

public interface TMCollectionResult
{
}
