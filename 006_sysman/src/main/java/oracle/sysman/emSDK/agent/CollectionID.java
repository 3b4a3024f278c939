/*
 * The id of a collection: the target and the collection name.
 */
package oracle.sysman.emSDK.agent;

public class CollectionID
{
}
