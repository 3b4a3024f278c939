/*
 * A metadata upload: another message (e.g. a target's dynamic properties) sent under a metadata
 * name for the target with the given identifier. It is written as an MD element with the name
 * (NM) and target identifier (TI) around the message's own markup.
 */
package oracle.sysman.gcagent.mbl;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.util.XMLAttribute;
import oracle.sysman.gcagent.util.XMLTag;
import oracle.sysman.gcagent.util.XMLWriter;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class MetadataMbl extends MblMessage
{
  private static Logger logger = LoggingManager.getLogger(MetadataMbl.class);

  private final String metadataName;

  private final MblMessage message;

  private final String targetIdentifier;

  public MetadataMbl(String metadataName, MblMessage message, String targetIdentifier)
  {
    this.metadataName = metadataName;
    this.message = message;
    this.targetIdentifier = targetIdentifier;
  }

  public String getMetadataName()
  {
    return metadataName;
  }

  public void serializeMessage(StringWriter writer, boolean pretty_print)
  {
    List<XMLAttribute> attrs = new ArrayList<XMLAttribute>(2);
    attrs.add(new XMLAttribute("NM", metadataName));
    attrs.add(new XMLAttribute("TI", StringUtils.nonNullString(targetIdentifier)));
    XMLWriter xmlWriter = new XMLWriter(writer, pretty_print);
    try
    {
      xmlWriter.writeTagOpen(new XMLTag("MD", attrs), 0, false);
      if (pretty_print)
        xmlWriter.writeNL();
      message.serializeMessage(writer, pretty_print);
      xmlWriter.addClosingTag("MD", 0);
    }
    catch (java.io.IOException e)
    {
      logger.error(e.getMessage(), e);
    }
  }

  public String getTargetType()
  {
    return message.getTargetType();
  }

  public String getTargetId()
  {
    return message.getTargetId();
  }

  public TargetID getContainingTargetId()
  {
    return message.getContainingTargetId();
  }

  public MessageProperties getMessageProperties()
  {
    return message.getMessageProperties();
  }
}
