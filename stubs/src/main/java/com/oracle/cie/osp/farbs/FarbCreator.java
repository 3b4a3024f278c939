/*
 * Stand-in for the installer framework's archive writer (com.oracle.cie.osp.farbs, vendor code no
 * registry serves). createFarb writes <stage location>/<name>-<version>.farb as a zip: the
 * manifest from the bean's manifest entries, a descriptor META-INF/featureset.properties with the
 * bean's description, and every file and directory the components list, at their archive paths.
 */
package com.oracle.cie.osp.farbs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

public class FarbCreator {
  public static void createFarb(FeatureSetBean bean) throws IOException {
    write(bean, null);
  }

  /** As createFarb(bean), recording the home of the plug-in that the archive replaces. */
  public static void createFarb(FeatureSetBean bean, File oldPluginHome) throws IOException {
    write(bean, oldPluginHome);
  }

  private static void write(FeatureSetBean bean, File oldPluginHome) throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    for (Map.Entry<String, String> entry : bean.manifestEntries.entrySet())
      manifest.getMainAttributes().putValue(entry.getKey(), entry.getValue());

    Properties descriptor = new Properties();
    descriptor.setProperty("name", bean.name);
    descriptor.setProperty("version", bean.version);
    descriptor.setProperty("type", String.valueOf(bean.type));
    descriptor.setProperty("subType", String.valueOf(bean.subType));
    descriptor.setProperty("displayName", String.valueOf(bean.displayName));
    descriptor.setProperty("dependencies", String.join(" ", bean.dependencies));
    descriptor.setProperty("compatibility", String.join(" ", bean.compatibilities));
    if (oldPluginHome != null)
      descriptor.setProperty("oldPluginHome", oldPluginHome.getPath());

    File farb = new File(bean.stageLocation, bean.name + "-" + bean.version + ".farb");
    File tmp = new File(bean.stageLocation, farb.getName() + ".part");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(tmp), manifest)) {
      for (ComponentBean component : bean.components) {
        descriptor.setProperty("component." + component.name, component.version + ";" + component.symbol);
        for (Map.Entry<String, String> perm : component.permissions.entrySet())
          descriptor.setProperty("permission." + component.name + "." + perm.getKey(), perm.getValue());
        for (Map.Entry<String, String> entry : component.entries.entrySet())
          addTree(out, Path.of(entry.getValue()), entry.getKey().replace(File.separatorChar, '/'));
      }
      out.putNextEntry(new ZipEntry("META-INF/featureset.properties"));
      descriptor.store(out, "feature set " + bean.name);
      out.closeEntry();
    }
    Files.move(tmp.toPath(), farb.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  private static void addTree(JarOutputStream out, Path source, String archivePath) throws IOException {
    if (Files.isDirectory(source)) {
      List<Path> children;
      try (Stream<Path> list = Files.list(source)) {
        children = list.sorted().collect(Collectors.toList());
      }
      out.putNextEntry(new ZipEntry(archivePath + "/"));
      out.closeEntry();
      for (Path child : children)
        addTree(out, child, archivePath + "/" + child.getFileName());
    } else {
      out.putNextEntry(new ZipEntry(archivePath));
      Files.copy(source, out);
      out.closeEntry();
    }
  }
}
