/*
 * What a command line run on an agent's host gave back to the client that ran it. Its members come
 * with the code that reads them.
 */
package oracle.sysman.emSDK.agent;

public class CommandResult
{
}
