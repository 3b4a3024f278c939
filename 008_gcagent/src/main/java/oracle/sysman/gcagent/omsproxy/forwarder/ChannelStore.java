/*
 * One value per channel of every endpoint with a positive channel count, made by the generator
 * the first time a channel is asked for and kept in endpoint, then channel, order.
 */
package oracle.sysman.gcagent.omsproxy.forwarder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ChannelStore<T>
{
	private Generator<T> generator;
	private final Map<String, ChannelEntry<T>> entries = new TreeMap<String, ChannelEntry<T>>();

	public synchronized void init(Generator<T> generator)
	{
		this.generator = generator;
	}

	/**
	 * The channel's value, made on first use. A channel outside 0..count-1 of the endpoint is an
	 * IllegalArgumentException.
	 */
	public synchronized T get(EndPoint endPoint, int channelNum)
	{
		if (channelNum < 0 || channelNum >= endPoint.getNumOfChannels())
			throw new IllegalArgumentException("No channel " + channelNum + " for " + endPoint);
		String key = String.format("%02d:%04d", endPoint.ordinal(), channelNum);
		ChannelEntry<T> entry = entries.get(key);
		if (entry == null)
		{
			entry = new ChannelEntry<T>(endPoint, channelNum, generator.newInstance(endPoint, channelNum));
			entries.put(key, entry);
		}
		return entry.getValue();
	}

	/**
	 * Sets the channel's value, in place of the one made or set before.
	 */
	public synchronized void put(EndPoint endPoint, int channelNum, T value)
	{
		String key = String.format("%02d:%04d", endPoint.ordinal(), channelNum);
		entries.put(key, new ChannelEntry<T>(endPoint, channelNum, value));
	}

	public synchronized List<T> getValues()
	{
		List<T> values = new ArrayList<T>();
		for (ChannelEntry<T> entry : entries.values())
			values.add(entry.getValue());
		return values;
	}

	public synchronized List<ChannelEntry<T>> getEntries()
	{
		return new ArrayList<ChannelEntry<T>>(entries.values());
	}

	public static interface Generator<T>
	{
		T newInstance(EndPoint endPoint, int channelNum);
	}

	public static class ChannelEntry<T>
	{
		private final EndPoint endPoint;
		private final int channelNum;
		private final T value;

		public ChannelEntry(EndPoint endPoint, int channelNum, T value)
		{
			this.endPoint = endPoint;
			this.channelNum = channelNum;
			this.value = value;
		}

		public EndPoint getEndPoint()
		{
			return endPoint;
		}

		public int getChannelNum()
		{
			return channelNum;
		}

		public T getValue()
		{
			return value;
		}
	}
}
