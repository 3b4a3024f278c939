/*
 * An inclusive range of HTTP status codes that the transaction accepts as if they were 200, such
 * as 400-404 (a single code n is the range n-n).
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

public class IntegerRange
{
	private int lowerBound;
	private int upperBound;
	
	public IntegerRange(int lowerBound, int upperBound) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}
	
	public int getLowerBound() {
		return lowerBound;
	}
	
	public int getUpperBound() {
		return upperBound;
	}
}
