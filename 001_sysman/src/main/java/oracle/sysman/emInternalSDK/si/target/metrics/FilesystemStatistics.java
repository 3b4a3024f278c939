/*
 * One row of the filesystem statistics metric: a mount point with its free, used and available
 * bytes, its utilization, and its read and write rates (operations and bytes per second) where
 * known.
 */
package oracle.sysman.emInternalSDK.si.target.metrics;

/**
 * Every field is final and set once by the constructor, and each getter returns the value exactly
 * as it was passed, null included.
 */
public class FilesystemStatistics
{
    private final String name;
    /**
     * The space and utilization values are held as Number, so any numeric type the caller supplies
     * is kept without conversion.
     */
    private final Number freeSpace;
    private final Number usedSpace;
    private final Number availableSpace;
    private final Number utilization;
    /**
     * The four rate fields are boxed Long, so the constructor accepts null for a rate that is not
     * known.
     */
    private final Long readOps;
    private final Long writeOps;
    private final Long readIO;
    private final Long writeIO;

    /**
     * Arguments are positional: the four Long rates share one type, so passing two of them in
     * swapped order still compiles.
     */
    public FilesystemStatistics(String name, Number freeSpace, Number usedSpace, Number availableSpace, Number utilization,
        Long readOps, Long writeOps, Long readIO, Long writeIO)
    {
        this.name = name;
        this.freeSpace = freeSpace;
        this.usedSpace = usedSpace;
        this.availableSpace = availableSpace;
        this.utilization = utilization;
        this.readOps = readOps;
        this.writeOps = writeOps;
        this.readIO = readIO;
        this.writeIO = writeIO;
    }

    public String getName()
    {
        return name;
    }

    public Number getFreeSpace()
    {
        return freeSpace;
    }

    public Number getUsedSpace()
    {
        return usedSpace;
    }

    public Number getAvailableSpace()
    {
        return availableSpace;
    }

    public Number getUtilization()
    {
        return utilization;
    }

    public Long getReadOps()
    {
        return readOps;
    }

    public Long getWriteOps()
    {
        return writeOps;
    }

    public Long getReadIO()
    {
        return readIO;
    }

    public Long getWriteIO()
    {
        return writeIO;
    }

    public String toString()
    {
        // Only the name and the three space values are printed; utilization and the rates are left
        // out, and a null field prints as "null".
        return name + " free=" + freeSpace + " used=" + usedSpace + " available=" + availableSpace;
    }
}
