/*
 * Records the events of a target's life (added, modified, dynamic properties computed, broken,
 * uploaded ...): each event is a message of TargetEventMsg by its id (TargetEventMsgID), filled
 * with its arguments and written to the agent log at its level, with the target it is about.
 */
package oracle.sysman.gcagent.metadata.targetevent;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class TargetEventManager
{
  private static final Logger logger = LoggingManager.getLogger(TargetEventManager.class);

  /** How much an event matters. */
  public static enum LEVEL
  {
    INFO, WARN, ERROR
  }

  private static final TargetEventManager instance = new TargetEventManager();

  private final ResourceBundle messages = ResourceBundle.getBundle(TargetEventMsg.class.getName());

  public static TargetEventManager getInstance()
  {
    return instance;
  }

  public void addEvent(TargetInstance target, LEVEL level, String msgId, Object... args)
  {
    addEvent(target.getID(), level, msgId, args);
  }

  public void addEvent(TargetID targetId, LEVEL level, String msgId, Object... args)
  {
    String text = "Target " + targetId + ": " + getMessage(msgId, args) + " (" + msgId + ")";
    switch (level)
    {
      case ERROR:
        logger.error(text);
        break;
      case WARN:
        logger.warn(text);
        break;
      default:
        logger.info(text);
        break;
    }
  }

  /**
   * The text of the message with its arguments; an unknown id gives the id and the arguments.
   */
  String getMessage(String msgId, Object... args)
  {
    try
    {
      return MessageFormat.format(messages.getString(msgId), args);
    }
    catch (MissingResourceException e)
    {
      return msgId + " " + java.util.Arrays.toString(args);
    }
  }
}
