/*
 * Parses $GSENSOR,x,y,z,time lines into signed integer axis values and a time value. Any line that
 * fails produces an instance with valid set to false, zeros and a null raw string.
 */
package gps;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * $GSENSOR,x,y,z,时间
 */
public class SensorData {
	private static final Pattern sensorPattern = compilePattern();
	public final String raw;
	public final long time;
	public final int x;
	public final int y;
	public final int z;
	public final boolean valid;
	
	public static Pattern compilePattern(){
		return Pattern.compile("(\\$GSENSOR)"+","+
			"([+-]?[0-9]*)"+","+"([+-]?[0-9]*)"+","+"([+-]?[0-9]*)"+","+
			"([0-9]*)");
	}
	
	public SensorData(final String raw,final long time,final int x,final int y,final int z) {
		this(raw, time, x, y, z, true );
	}

	private SensorData(final String raw,final long time,final int x,final int y,final int z, final boolean valid ) {
		this.raw = raw;
		this.time = time;
		this.x = x;
		this.y = y;
		this.z = z;
		this.valid = valid;
	}
	
	/**
	 * Uses the shared class pattern under the class lock; parseWith lets a caller supply its own
	 * pattern instead.
	 */
	public synchronized static SensorData parse( final String str) {
		return parseWith(sensorPattern, str);
	};
	
	/**
	 * Matches the whole line only; e.g. $GSENSOR,12,-3,980,1234 gives x 12, y -3, z 980 and time
	 * 1234. The groups allow empty numbers, which then fail to parse and, like out-of-range
	 * values, fall through to the invalid result.
	 */
	public static SensorData parseWith(final Pattern sensorPattern, final String str) {
		final Matcher m = sensorPattern.matcher(str);
		if(m.matches()){
			try{
				return new SensorData(str,Long.parseLong(m.group( 5 )),
					Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(3)),
					Integer.parseInt(m.group(4)));
			}catch(Exception ex){
				// 解析失败时返回无效数据
			}
		}
		return new SensorData( null, 0, 0, 0, 0, false);
	}

	@Override
	public String toString() {
		return "[SensorDatas:time=" + this.time + " x=" + this.x + " y="
				+ this.y + " z=" + this.z + "]";
	}
}
