/*
 * What a pipe streamer is doing at one moment: reading from its source or writing to its sink,
 * and the sequence number of that operation. Two snapshots that are equal mean the streamer has
 * not moved on in between.
 */
package oracle.sysman.gcagent.util.streams;

public class StreamOperation
{
    public static enum OperationType
    {
        NONE, READ, WRITE
    }

    private final OperationType operation;

    private final long sequence;

    public StreamOperation(OperationType operation, long sequence)
    {
        this.operation = operation;
        this.sequence = sequence;
    }

    public OperationType getOperation()
    {
        return operation;
    }

    public long getSequence()
    {
        return sequence;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof StreamOperation))
            return false;
        StreamOperation other = (StreamOperation)o;
        return operation == other.operation && sequence == other.sequence;
    }

    public int hashCode()
    {
        return operation.hashCode() * 31 + (int)sequence;
    }

    public String toString()
    {
        return operation + "#" + sequence;
    }
}
