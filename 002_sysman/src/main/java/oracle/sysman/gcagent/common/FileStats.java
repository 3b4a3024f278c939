/*
 * What a listing knows of one file or directory: its name in the listing (a path relative to
 * the listing's root), its absolute path, kind, modification time (ms), size, permission and
 * owner. Two entries are equal when name, kind and size agree; modification times are compared
 * by the callers, within a tolerance.
 */
package oracle.sysman.gcagent.common;

public class FileStats
{
    private final String name;
    private final String absolutePath;
    private final boolean directory;
    private final long lastModified;
    private final long size;
    private final String octalPermission;
    private final String owner;
    /** content of the privileged (sbin) root, which is set up apart from the plain push */
    private boolean rootContent;

    public FileStats(String name, String absolutePath, boolean directory, long lastModified, long size,
            String octalPermission, String owner)
    {
        this.name = name;
        this.absolutePath = absolutePath;
        this.directory = directory;
        this.lastModified = lastModified;
        this.size = directory ? 0 : size;
        this.octalPermission = octalPermission;
        this.owner = owner;
    }

    public String getName()
    {
        return name;
    }

    public String getAbsolutePath()
    {
        return absolutePath;
    }

    public boolean isDirectory()
    {
        return directory;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public long getSize()
    {
        return size;
    }

    public String getOctalPermission()
    {
        return octalPermission;
    }

    public String getOwner()
    {
        return owner;
    }

    public boolean isRootContent()
    {
        return rootContent;
    }

    public void setRootContent(boolean rootContent)
    {
        this.rootContent = rootContent;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof FileStats))
            return false;
        FileStats other = (FileStats) obj;
        return name.equals(other.name) && directory == other.directory && size == other.size;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode() * 31 + (int) size;
    }

    @Override
    public String toString()
    {
        return String.format("FileStats[%s,%s,%s,%d,%d,%s,%s]", name, absolutePath, directory ? "D" : "F",
                lastModified, size, octalPermission, owner);
    }
}
