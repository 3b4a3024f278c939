/*
 * One row of the filesystem configuration metric: a mounted filesystem, identified by its mount
 * point, with its device, type, size, whether it is mounted and local, its owner, group and access
 * mode, and for NFS mounts the server and the server's vendor.
 */
package oracle.sysman.emInternalSDK.si.target.metrics;

/**
 * All twelve fields are final and set only by the constructor; each getter hands back what was
 * passed, nulls included.
 */
public class FilesystemTargetComponentConfig
{
    private final String identifier;
    private final String managedObjectName;
    private final String type;
    private final Number size;
    private final Number blockSize;
    /**
     * mounted and local are kept as Number rather than boolean, and this class puts no range on
     * their values.
     */
    private final Number mounted;
    private final Number local;
    private final String owner;
    private final String group;
    private final String accessMode;
    private final String nfsVendor;
    private final String nfsServer;

    /**
     * Arguments are positional in field order; owner, group, accessMode, nfsVendor and nfsServer
     * are all strings, so passing two of them in swapped order compiles without error.
     */
    public FilesystemTargetComponentConfig(String identifier, String managedObjectName, String type, Number size, Number blockSize,
        Number mounted, Number local, String owner, String group, String accessMode, String nfsVendor, String nfsServer)
    {
        this.identifier = identifier;
        this.managedObjectName = managedObjectName;
        this.type = type;
        this.size = size;
        this.blockSize = blockSize;
        this.mounted = mounted;
        this.local = local;
        this.owner = owner;
        this.group = group;
        this.accessMode = accessMode;
        this.nfsVendor = nfsVendor;
        this.nfsServer = nfsServer;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getManagedObjectName()
    {
        return managedObjectName;
    }

    public String getType()
    {
        return type;
    }

    public Number getSize()
    {
        return size;
    }

    public Number getBlockSize()
    {
        return blockSize;
    }

    public Number getMounted()
    {
        return mounted;
    }

    public Number getLocal()
    {
        return local;
    }

    public String getOwner()
    {
        return owner;
    }

    public String getGroup()
    {
        return group;
    }

    public String getAccessMode()
    {
        return accessMode;
    }

    public String getNfsVendor()
    {
        return nfsVendor;
    }

    public String getNfsServer()
    {
        return nfsServer;
    }

    public String toString()
    {
        // Joins identifier, managed object name, type and access mode with spaces, and adds the
        // NFS server only when it is not null; a row with server srv ends in " srv", while a row
        // without one ends at the access mode.
        return identifier + " " + managedObjectName + " " + type + " " + accessMode + (nfsServer == null ? "" : " " + nfsServer);
    }
}
