/*
 * Entry point of the metric tool (emctl metricgen): runs one command through MetricClient with
 * the tool's usage tables and its command executors.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import oracle.sysman.gcagent.addon.cli.muws.rs.MetricExtensionExecutor;
import oracle.sysman.gcagent.addon.cli.muws.util.MessageBundle;
import oracle.sysman.gcagent.addon.cli.muws.wsman.WsmMetadataExecutor;

public class MetricCommandLine
{
  public static void main(String[] args) throws IOException
  {
    MessageBundle msgBundle = new MessageBundle(MessageBundle.DEFAULT_BUNDLE);
    Map<String, CommandExecutor> executors = new HashMap<String, CommandExecutor>();
    executors.put(MetricCommandUsageChecker.CMD_CREATE_METRIC_EXTENSION, new MetricExtensionExecutor(msgBundle));
    executors.put(MetricCommandUsageChecker.CMD_CREATE_WSM_METADATA, new WsmMetadataExecutor(msgBundle));
    new MetricClient(msgBundle, args, new MetricCommandUsageChecker(args), executors).run();
  }
}
