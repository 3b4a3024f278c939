/*
 * A snapshot of the current operations of a job's output pipe and, when stderr has its own pump,
 * of its error pipe.
 */
package oracle.sysman.gcagent.util.streams;

public class StreamOperations
{
    private StreamOperation outputOperation;

    private StreamOperation errorOperation;

    public StreamOperation getOutputOperation()
    {
        return outputOperation;
    }

    public void setOutputOperation(StreamOperation outputOperation)
    {
        this.outputOperation = outputOperation;
    }

    public StreamOperation getErrorOperation()
    {
        return errorOperation;
    }

    public void setErrorOperation(StreamOperation errorOperation)
    {
        this.errorOperation = errorOperation;
    }

    public String toString()
    {
        return "StreamOperations[output=" + outputOperation + ", error=" + errorOperation + "]";
    }
}
