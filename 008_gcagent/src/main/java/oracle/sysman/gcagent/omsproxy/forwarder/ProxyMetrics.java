/*
 * The metrics a gateway proxy sends to its agent (the pipe's request counts, queue size and bytes,
 * and the proxy JVM's memory and processors), each with the kind of value it is.
 */
package oracle.sysman.gcagent.omsproxy.forwarder;

public enum ProxyMetrics
{
	PendingRequests(Type.COUNT),
	SubmittedRequests(Type.COUNT),
	TerminatedRequests(Type.COUNT),
	OutQueueSize(Type.COUNT),
	BytesSent(Type.SIZE),
	BytesReceived(Type.SIZE),
	TotalMemory(Type.SIZE),
	FreeMemory(Type.SIZE),
	MaxMemory(Type.SIZE),
	availableProcessors(Type.COUNT);

	/** COUNT: a number of things; SIZE: bytes; TIMESTAMP: milliseconds since the epoch. */
	public static enum Type
	{
		COUNT, SIZE, TIMESTAMP
	}

	private final Type type;

	private ProxyMetrics(Type type)
	{
		this.type = type;
	}

	public Type getType()
	{
		return type;
	}
}
