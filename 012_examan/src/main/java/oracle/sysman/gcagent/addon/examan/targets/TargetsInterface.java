/*
 * Turns a discovered engineered system into the targets XML document of its kind (Exadata or
 * SuperCluster), keeping the messages at or above the chosen level.
 */
package oracle.sysman.gcagent.addon.examan.targets;

import oracle.sysman.gcagent.addon.examan.model.ExamanSystem;
import oracle.sysman.gcagent.addon.examan.model.targets.Targets;

public interface TargetsInterface {
  void setIncludeAllnodes(boolean includeAllnodes);

  boolean isIncludeAllnodes();

  void setMessageLevel(String msgLevel);

  String getMessageLevel();

  void setVersion(String version);

  String getVersion();

  String makeTargetsXml(ExamanSystem examanSystem);

  String toXml(Targets targets);
}
