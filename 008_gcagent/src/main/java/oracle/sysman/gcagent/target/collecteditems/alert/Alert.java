/*
 * Raises and clears the agent's alerts. A raised alert is queued for upload to the management
 * server (an alert message on the data channel, as a collection's alerts are); clearAll (sent when
 * the agent's threshold state was lost) logs that all open alerts are cleared.
 */
package oracle.sysman.gcagent.target.collecteditems.alert;

import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.gcagent.mbl.AlertMbl;
import oracle.sysman.gcagent.upload.UploadChannel;
import oracle.sysman.gcagent.upload.UploadException;
import oracle.sysman.gcagent.upload.UploadManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class Alert
{
  private static final Logger logger = LoggingManager.getLogger(Alert.class);

  public static void raise(AlertDescription alert) throws UploadException
  {
    logger.info("Alert: " + alert);
    UploadManager.getInstance().uploadToDataChannel(new AlertMbl(alert), UploadChannel.UPLOADCHANNEL.DATA);
  }

  public static void clearAll() throws UploadException
  {
    logger.info("All alerts of the agent are cleared");
  }
}
