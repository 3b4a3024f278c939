/*
 * Failures about a data item of a target; NoSuchItemException says the target has no such item.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import oracle.sysman.emSDK.agent.TargetID;

public class ItemBasedException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final TargetID targetId;

  private final String itemId;

  public ItemBasedException(String message, TargetID targetId, String itemId)
  {
    super(message);
    this.targetId = targetId;
    this.itemId = itemId;
  }

  public TargetID getTargetId()
  {
    return targetId;
  }

  public String getItemId()
  {
    return itemId;
  }

  /**
   * The target has no data item of the name.
   */
  public static class NoSuchItemException extends ItemBasedException
  {
    private static final long serialVersionUID = 1L;

    public NoSuchItemException(TargetID targetId, String itemId)
    {
      super("No data item " + itemId + " for target " + targetId, targetId, itemId);
    }
  }
}
