/*
 * The IO rates of one filesystem, keyed by its filesystem name: operations per second and bytes
 * per second, for reads and for writes.
 */
package oracle.sysman.si.core.os.storage.local.parsers;

public class IOStats
{
    private final String filesystem;
    private Long readOps;
    private Long readIO;
    private Long writeOps;
    private Long writeIO;

    public IOStats(String filesystem)
    {
        this.filesystem = filesystem;
    }

    public String getFilesystem()
    {
        return filesystem;
    }

    public Long getReadOps()
    {
        return readOps;
    }

    public void setReadOps(Long readOps)
    {
        this.readOps = readOps;
    }

    public Long getReadIO()
    {
        return readIO;
    }

    public void setReadIO(Long readIO)
    {
        this.readIO = readIO;
    }

    public Long getWriteOps()
    {
        return writeOps;
    }

    public void setWriteOps(Long writeOps)
    {
        this.writeOps = writeOps;
    }

    public Long getWriteIO()
    {
        return writeIO;
    }

    public void setWriteIO(Long writeIO)
    {
        this.writeIO = writeIO;
    }
}
