/*
 * Raises and clears the agent's alerts. With no upload channel to the management server in this
 * agent, an alert is written to the agent's log; clearAll (sent when the agent's threshold state
 * was lost) logs that all open alerts are cleared.
 */
package oracle.sysman.gcagent.target.collecteditems.alert;

import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.gcagent.upload.UploadException;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class Alert
{
  private static final Logger logger = LoggingManager.getLogger(Alert.class);

  public static void raise(AlertDescription alert) throws UploadException
  {
    logger.info("Alert: " + alert);
  }

  public static void clearAll() throws UploadException
  {
    logger.info("All alerts of the agent are cleared");
  }
}
