/*
 * Log messages of the WS-Management schema parser, by message id.
 */
package oracle.sysman.gcagent.addon.cli.muws.wsman.parser.msg;

import java.util.ListResourceBundle;

public class WsmParserLogMsg extends ListResourceBundle
{
  @Override
  protected Object[][] getContents()
  {
    return new Object[][] {
      { "EM-00201", "The resource schema location is empty" },
      { "EM-00202", "The resource schema could not be built" },
      { "EM-00203", "The resource schema file does not exist" } };
  }
}
