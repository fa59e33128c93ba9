/*
 * Parses one GPRMC sentence into a UTC millisecond timestamp, a validity flag, speed in knots,
 * heading, and the raw ddmm.mmmm latitude and dddmm.mmmm longitude with hemisphere flags. It also
 * builds degree-minute-second display strings from them. Static helpers turn the raw strings into
 * signed decimal degrees, and getSpeed converts knots to km/h scaled by 1000. applyGpgga adds the
 * altitude and GPGGA sentence from a successfully parsed GpggaInfo.
 */
package gps;

import android.text.TextUtils;

import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.utils.VLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * 
 * 功能： GPRMC
 * <p>
 * 语法格式如下：<br>
 * $GPRMC,UTC时间,状态,纬度,N|S,经度,EW,速度,方向角,协调世界时,磁偏角, E|W*校验和
 * <p>
 * RMC - 推荐定位信息 / Recommended Minimum Sentence C；<br>
 * Hhmmss.sss：时分秒，即当前UTC时间；<br>
 * A/V：定位有效性表示（A有效，V无效）；<br>
 * ddmm.mmmm：纬度，dd（度）mm.mmmmm（分）；<br>
 * a：纬度半球，N（北半球）或S（南半球）；<br>
 * dddmm.mmmm：经度，ddd（度）mm.mmmmm（分）；<br>
 * b：经度半球，E（东经）或W（西经）；<br>
 * x.x：速度，knots，1.852km/h；<br>
 * x.x：方向角，deg，与正北方向的夹角；<br>
 * ddmmyy：即当前UTC日期，dd(日)mm(月)yy(年)；<br>
 * x.x：磁偏角，绝对值，磁北与正北的夹角；<br>
 * a：磁偏角的修正方向，E向东，W向西；<br>
 * cs：校验和；<br>
 * <cr>：回车；<lf>：换行
 * <p>
 * $GPRMC,<1>,<2>,<3>,<4>,<5>,<6>,<7>,<8>,<9>，<10>,<11>,<12>
 * <p>
 * <1>UTC时间，hhmmss（时分秒）格式；
 * <p>
 * <2>定位状态，A=有效定位，V=无效定位；
 * <p>
 * <3>纬度ddmm.mmmm，度分格式（前两位为度，后为分）；
 * <p>
 * <4>纬度半球N（北半球）或S（南半球）；
 * <p>
 * <5>经度dddmm.mmmm，度分格式（前3位为度，后为分）；
 * <p>
 * <6>经度半球E（东经）或W（西经）；
 * <p>
 * <7>地面速率；
 * <p>
 * <8>地面航向；
 * <p>
 * <9>UTC日期，ddmmyy（日月年）格式；
 * <p>
 * <10>磁偏角（000-180度）；
 * <p>
 * <11>磁偏角方向，E（东）或W（西）；
 * <p>
 * <12>模式指示仅NMEA0183 3.00版本输出，A=自主定位，D=差分，E=估算，N=数据无效
 */
public class GpsRmcInfo {
	public int sequence = 0;

	/**
	 * 由UTC日期和时间解析出的毫秒时间戳
	 */
	public long time = 0;
	public String timeStr;
	public String dateStr; 
	public boolean valid = false;
	public float speed;
	public float direction;
	public boolean hasSpeed=false;
	public boolean hasDirection=false;
	public String latStr;
	public boolean isNorth=false;
	public String lonStr;
	public boolean isEast=false;
	/**
	 * Stays 10000.00, the same value GpggaInfo uses on failure, until applyGpgga copies a valid
	 * GPGGA altitude.
	 */
	public double altitude = 10000.00;
	public String latDisplay;
	public String lonDisplay;
	public SensorData sensorData;
	private String gpggaSentence;
	private String rmcSentence;
	public ArrayList<TrackPointData> trackPoints;
	
	public GpsRmcInfo() {

	}

	public GpsRmcInfo(final String gpsrmc) {
		this(gpsrmc, createTimeFormat());
	}

	public GpsRmcInfo(final String gpsrmc, final SimpleDateFormat sdf) {
		this.rmcSentence = gpsrmc;
		try {
			// Fields are assigned in sentence order, so when a later step throws, the fields
			// already set keep their values and only valid is forced to false.
			final String[] toks = gpsrmc.split(",");
			this.timeStr = toks[1];
			this.dateStr = toks[9];
			// Date token 9 and time token 1 are joined to fit createTimeFormat's ddMMyyHHmmss.SSS
			// pattern, read as UTC; a time without its .sss part fails to parse and marks the fix
			// invalid.
			this.time = sdf.parse(this.dateStr + this.timeStr).getTime();
			// A fix is valid only with exactly 13 comma-separated tokens and status A.
			this.valid = toks.length == 13 && isActive(toks[2]);
			if (!TextUtils.isEmpty(toks[7])) {
				this.speed = Float.parseFloat(toks[7])/* knots */;
				this.hasSpeed=true;
			}
			if (!TextUtils.isEmpty(toks[8])) {
				this.direction = Float.parseFloat(toks[8])/* deg */;
				this.hasDirection=true;
			}
			this.latStr=toks[3];
			this.isNorth=isNorthHemisphere(toks[4]);
			this.lonStr=toks[5];
			this.isEast=isEastHemisphere(toks[6]);
			// The minute fraction becomes seconds: latStr 3130.1234 gives 0.1234 × 60 = 7.404,
			// displayed as 31°30′7.404″ N; the longitude uses the same split one digit later.
			float second = Float.parseFloat("0"+ latStr.substring(4));
			latDisplay = Integer.parseInt(latStr.substring(0, 2)) + "°"
					+ Integer.parseInt(latStr.substring(2, 4)) + "′"
					+ (second * 60) + "″ "+toks[4];
			 second = Float.parseFloat("0"+ lonStr.substring(5));
			lonDisplay = Integer.parseInt(lonStr.substring(0, 3)) + "°"
					+ Integer.parseInt(lonStr.substring(3, 5)) + "′"
					+ (second * 60) + "″ "+toks[6];
		} catch (Exception ex) {
			this.valid = false;
		}
	}

	/**
	 * E.g. 10 knots: 10 × 1.852 = 18.52, plus 0.5 truncates to 19, returned as 19000.
	 */
	public static int knotsToKmh(final float knots) {
		// 节换算为km/h并四舍五入，再乘以1000
        return  (int) (knots * 1.852f + .5) * 1000;
	}
	
	public static SimpleDateFormat createTimeFormat() {
		final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss.SSS");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}
	
	/**
	 * Only an exact W counts as west, so null, empty or any other value is treated as east;
	 * isNorthHemisphere works the same way with S.
	 */
	public static boolean isEastHemisphere(final String e_w){
		return !"W".equals(e_w);//E   W:西经 E:东经
	}
	
	public static boolean isNorthHemisphere(final String s_n){
		return !"S".equals(s_n);//N   S:南纬 N:北纬
	}
	
	/**
	 * Turns dddmm.mmmm into decimal degrees, e.g. 12130.6000 gives 121 + 30.6/60 = 121.51, negated
	 * when west; a parse failure is logged and leaves the magnitude at 0.
	 */
	public static double parseLongitude(final String lon,final boolean isEast){
		double ret=0;
		try{
			double degree = Double.parseDouble(lon.substring(0, 3));/*dddmm.mmmm*/
			double fraction = Double.parseDouble(lon.substring(3));
			ret=degree + fraction / 60;
		}catch(Exception ex){
			 VLog.e("GpsRmcInfo",ex);
		}
		if (!isEast) {
			ret = -ret;
		}
		
		return ret;
	}
	
	/**
	 * Same as parseLongitude but with a two-digit degree part, and a malformed string throws
	 * instead of being logged.
	 */
	public static double parseLatitude(final String lat,final boolean isNorth){
		final double degree = Double.parseDouble(lat.substring(0, 2)); /*ddmm.mmmm*/
		final double fraction = Double.parseDouble(lat.substring(2));
		double ret = degree + fraction / 60;
		if (!isNorth) {
			ret = -ret;
		}
		return ret;
	}
	
	/**
	 * strs[0]为纬度（ddmm.mmmm），strs[1]为经度（dddmm.mmmm），负号表示南纬/西经
	 */
	public static  double[] parseCoordinates(final String[] strs , double []coords) {
		// A leading minus adds one character to the degree part, and the minutes are then
		// subtracted: -3130.1234 gives -31 - 30.1234/60 ≈ -31.502. The method fills and returns
		// coords, or a new array when coords is null; on a parse error, slots not yet written keep
		// their earlier values.
		if(coords == null) {
			coords = new double[2];
		}
		
		String str_lat = strs[0];
		String str_lon = strs[1];
		double lat, lon;
		try {
			if (str_lat.startsWith("-")) {
				lat = Double.parseDouble(str_lat.substring(0, 3));
				double fraction =  Double.parseDouble(str_lat.substring(3));
				lat -= (fraction / 60);
			} else {
				lat = Double.parseDouble(str_lat.substring(0, 2));
				 double fraction = Double.parseDouble(str_lat.substring(2));
				lat += (fraction / 60);
			}
			coords[0] = lat;

			if (str_lon.startsWith("-")) {
				lon = Double.parseDouble(str_lon.substring(0, 4));
				double fraction = Double.parseDouble(str_lon.substring(4));
				lon -= (fraction / 60);
			} else {
				lon = Double.parseDouble(str_lon.substring(0, 3));
				double fraction = Double.parseDouble(str_lon.substring(3));
				lon += (fraction / 60);
			}
			coords[1] = lon;
			return coords;
		} catch (Exception e) {
			VLog.e("PostionUtil", e);
		}
		return coords;
	}

	public String formatPosition(final String separator){
		// Marks south and west with a leading minus, the form parseCoordinates reads; e.g.
		// 3130.1234 north and 12130.5000 west with "," give 3130.1234,-12130.5000.
		return (isNorth ? latStr : "-"+latStr)+separator+(isEast ? lonStr : "-"+lonStr);
	}

	private boolean isActive(final String active){
		return "A".equals(active);
	}

    public void applyGpgga(final GpggaInfo gpggaInfo){
		if(gpggaInfo != null && gpggaInfo.valid){
			this.altitude = gpggaInfo.altitude;
			this.gpggaSentence = gpggaInfo.sentence;
		}
	}

	public String getGpggaSentence() {
		return this.gpggaSentence;
	}
    
    public double[] getCoordinates() {
    	if(!valid){
			return new double[]{0,0};
		}
    	String lon = this.isEast ? this.lonStr : "-"+this.lonStr;
    	String lat = this.isNorth ? this.latStr : "-"+this.latStr;
		return parseCoordinates(new String[]{ lat, lon }, null);
	}
    
	public double getLatitude(){
		return parseLatitude(latStr,isNorth);
	}
	
	public double getLongitude(){
		return parseLongitude(lonStr,isEast);
	}

	public String getRmcSentence() {
		return this.rmcSentence;
	}

	public int getSpeed(){
		return knotsToKmh(speed);
	}

	/**
	 * Integer division turns the ×1000 value back into whole km/h, e.g. 19000 gives 19.
	 */
	public int getFloorSpeed(){
		return getSpeed()/1000;//km/h
	}
	
	@Override
	public String toString(){
		return "[GpsRmcInfo: time:"+time+
		" floorSpeed:" + getFloorSpeed() + " " + sensorData + " floorDirec:" + direction +
		" gpsrmc:"+rmcSentence+" gpgga:"+gpggaSentence+"]";
	}

}
