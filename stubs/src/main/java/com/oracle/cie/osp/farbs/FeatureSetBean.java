/*
 * Stand-in for the installer framework's feature set bean (com.oracle.cie.osp.farbs, vendor code no
 * registry serves): the description of one archive (name, version, type, dependency and
 * compatibility ranges, manifest entries) and its components, which FarbCreator writes.
 */
package com.oracle.cie.osp.farbs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureSetBean {
  final String name;
  final String version;
  String type;
  String subType;
  String displayName;
  String stageLocation;
  boolean pomGen = true;
  final List<String> dependencies = new ArrayList<String>();
  final List<String> compatibilities = new ArrayList<String>();
  final List<ComponentBean> components = new ArrayList<ComponentBean>();
  Map<String, String> manifestEntries = new HashMap<String, String>();

  public FeatureSetBean(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setSubType(String subType) {
    this.subType = subType;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setStageLocation(String stageLocation) {
    this.stageLocation = stageLocation;
  }

  public void setPomGen(boolean pomGen) {
    this.pomGen = pomGen;
  }

  public void addDependencyRange(String name, String version, String min, String max, boolean minInclusive,
      boolean maxInclusive) {
    dependencies.add(name + ";" + version + ";" + (minInclusive ? "[" : "(") + min + "," + max + (maxInclusive ? "]" : ")"));
  }

  public void addCompatibilityRange(String name, String version, String min, String max, boolean minInclusive,
      boolean maxInclusive, boolean optional) {
    compatibilities.add(name + ";" + version + ";" + (minInclusive ? "[" : "(") + min + "," + max + (maxInclusive ? "]" : ")")
        + (optional ? ";optional" : ""));
  }

  public void addComponent(ComponentBean component) {
    components.add(component);
  }

  public void setManifestEntries(HashMap<String, String> manifestEntries) {
    this.manifestEntries = manifestEntries;
  }
}
