/*
 * The createWsmMetadata command: reads the resource schema, lets the user define WS-Management
 * metrics on it and writes their target metadata and collection files.
 */
package oracle.sysman.gcagent.addon.cli.muws.wsman;

import oracle.sysman.gcagent.addon.cli.muws.core.command.CommandExecutor;
import oracle.sysman.gcagent.addon.cli.muws.core.command.CommandOptionConstant;
import oracle.sysman.gcagent.addon.cli.muws.core.command.data.CommandData;
import oracle.sysman.gcagent.addon.cli.muws.util.MessageBundle;

public class WsmMetadataExecutor extends CommandExecutor implements CommandOptionConstant
{
  private final MessageBundle msgBundle;

  public WsmMetadataExecutor(MessageBundle msgBundle)
  {
    this.msgBundle = msgBundle;
  }

  @Override
  public CommandData createDataObject()
  {
    return new CommandData(OPTION_SCHEMA);
  }

  @Override
  protected void run(CommandData data) throws Exception
  {
    WsmMetadataBuilder metadataBuilder = new WsmMetadataBuilder();
    metadataBuilder.setResourceSchema(data.get(OPTION_SCHEMA));
    WsmMetricConsole console = new WsmMetricConsole(metadataBuilder, data.get(OPTION_USER), msgBundle);
    if (console.getInput())
      console.generateMetadata(metadataBuilder);
  }
}
