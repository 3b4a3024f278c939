/*
 * Stand-in for the installer framework's archive component bean (com.oracle.cie.osp.farbs, vendor
 * code no registry serves). It holds the files and directories to pack, each with its path inside
 * the archive, and the permission rules, for FarbCreator to write.
 */
package com.oracle.cie.osp.farbs;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentBean {
  final String name;
  final String version;
  String symbol;
  boolean pomGen = true;
  final Map<String, String> entries = new LinkedHashMap<String, String>();
  final Map<String, String> permissions = new LinkedHashMap<String, String>();

  public ComponentBean(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public void setSymbol(String symbol) {
    this.symbol = symbol;
  }

  public void setPomGen(boolean pomGen) {
    this.pomGen = pomGen;
  }

  /** Packs the file at source as archivePath. */
  public void addFile(String source, String archivePath) {
    entries.put(archivePath, source);
  }

  /** Packs everything below the directory source under archivePath. */
  public void addDirectory(String source, String archivePath) {
    entries.put(archivePath, source);
  }

  /** Records the mode that files whose archive path matches the pattern get on install. */
  public void addPermission(String mode, String pattern) {
    permissions.put(pattern, mode);
  }
}
