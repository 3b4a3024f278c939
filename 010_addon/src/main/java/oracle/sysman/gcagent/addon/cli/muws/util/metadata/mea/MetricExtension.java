/*
 * One metric extension entry of mea.xml: name, target type, version, display texts and the
 * digests of its attachment, collection and metadata files.
 */
package oracle.sysman.gcagent.addon.cli.muws.util.metadata.mea;

import oracle.sysman.emSDK.emd.dtd.DtdNode;

public class MetricExtension extends DtdNode
{
  public MetricExtension()
  {
    super("MetricExtension");
  }

  public void setName(String name) { setAttribute("NAME", name); }

  public void setType(String type) { setAttribute("TARGET_TYPE", type); }

  public void setVersion(String version) { setAttribute("VERSION", version); }

  public void setDisplayName(String displayName) { setAttribute("DISPLAY_NAME", displayName); }

  public void setDescription(String description) { setAttribute("DESCRIPTION", description); }

  public void setVersionComment(String comment) { setAttribute("VERSION_COMMENT", comment); }

  public void setAttachDigest(String digest) { setAttribute("ATTACH_DIGEST", digest); }

  public void setCollDigest(String digest) { setAttribute("COLL_DIGEST", digest); }

  public void setMetadataDigest(String digest) { setAttribute("METADATA_DIGEST", digest); }
}
