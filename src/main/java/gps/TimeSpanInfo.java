/*
 * Holds a start and end timestamp plus their display strings. Only the two timestamps take part in
 * equals and hashCode, so spans with different strings but equal times are equal.
 */
package gps;

/**
 * 时间范围
 */
public class TimeSpanInfo{
	/**开始时间戳*/
	public long startTime;
	/**结束时间戳*/
	public long endTime;
	/**开始时间字符串*/
	private String startStr; 
	/**结束时间字符串*/
	private String endStr; 
	
	public String getEndStr() {
		return endStr;
	}
	public String getStartStr() {
		return startStr;
	}
	
	@Override
	public boolean equals(final Object obj){
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (TimeSpanInfo.class != obj.getClass())
		{
			return false;
		}
		final TimeSpanInfo other = (TimeSpanInfo) obj;
		if (this.endTime != other.endTime)
		{
			return false;
		}
		if (this.startTime != other.startTime)
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode(){
		// Folds each long's two halves together with xor and combines them with 31, using only
		// endTime and startTime to match equals.
		return 31 * (31 + (int) (this.endTime ^ (this.endTime >>> 32))) + (int) (this.startTime ^ (this.startTime >>> 32));
	}
	
	@Override
	public String toString() {
		return "TimeSpanInfo [startStr=" + startStr + ", endStr=" + endStr + "]";
	}
	
}
