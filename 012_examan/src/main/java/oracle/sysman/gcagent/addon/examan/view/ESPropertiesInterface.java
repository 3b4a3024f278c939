/*
 * The static (configuration file) view of an engineered system: its racks, the components and
 * properties its files describe, and the examan system built from them.
 */
package oracle.sysman.gcagent.addon.examan.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.sysman.gcagent.addon.examan.model.ComponentsType;
import oracle.sysman.gcagent.addon.examan.model.ExamanSystem;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.utils.Constants;

/**
 * Rows come back as lists of name-to-value maps, and lookups are scoped by rack id and by
 * EngSystemNodeEnumType. What each method reads is up to the implementing class.
 */
public interface ESPropertiesInterface {
  String getSchematicFileXml();

  List<String> getRackNumberList();

  /**
   * These are model MessageType objects, not the targets-document MessageType.
   */
  List<MessageType> getMessages();

  String discoverRackNumber();

  /**
   * Takes a rack id and a component kind. The showEmptySlots flag chooses whether empty slots are
   * included in the rows.
   */
  ArrayList<Map<String, String>> getComponent(String rackId, Constants.EngSystemNodeEnumType rackCompType,
          boolean showEmptySlots);

  /**
   * The match string selects which property rows are returned for the given component kind.
   */
  ArrayList<Map<String, String>> getExamanPropertyList(Constants.EngSystemNodeEnumType rackCompType, String match);

  ArrayList<String> getExamanProperty(Constants.EngSystemNodeEnumType rackCompType, String getKey);

  String getExamanSchemaComponentsXml(Constants.EngSystemNodeEnumType[] components);

  String getExamanSchemaXml();

  ComponentsType getExamanSchemaComponents(boolean showEmptyRacks);

  /**
   * Takes an existing ComponentsType and returns a ComponentsType for one rack. Whether the given
   * object is changed in place depends on the implementing class.
   */
  ComponentsType getMultiRackSchemaComponents(ComponentsType comp, Constants.EngSystemNodeEnumType[] c,
          boolean showEmptySlots, String rackId);

  Map<String, String> getFileProperty(String fileType, String matchParamKey);

  /**
   * The no-argument form sits beside an overload that takes explicit showEmptyRackSlots and
   * showAllClusterNodes flags.
   */
  ExamanSystem getExamanSchema();

  ExamanSystem getExamanSchema(boolean showEmptyRackSlots, boolean showAllClusterNodes);
}
