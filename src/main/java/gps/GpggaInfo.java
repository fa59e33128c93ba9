package gps;

/**
 *
 * 功能：GPGGA
 * <p>
 * GPGGA表示GPS定位信息。
 * <p>
 * 语法格式如下：<br>
 * $GPGGA,hhmmss.sss,ddmm.mmmm,a,dddmm.mmmm,b,x,xx,x.x,x.x,M,x.x,M,x.x,xxxx*cs<cr><lf>
 * <p>
 * hhmmss.sss：时分秒.毫秒，即UTC时间；<br>
 * ddmm.mmmm：纬度，dd.mmmm（dd度，mm.mmmm分）；<br>
 * a：N（北纬）或S（南纬）；<br>
 * dddmm.mmmm：经度dddd.mmmm（ddd度，mm.mmmm分）；<br>
 * b：W（西经）或E（东经）；<br>
 * x：GPS状态标示，0=定位不可用或无效，1=定位可用，2=无DGPS数据；<br>
 * xx：正在使用的卫星数量；<br>
 * x.x：HDOP（水平精度因子），数值越小，精度越高；<br>
 * x.x：orthometric high（海拔高度），以geodial（大地椭球面）为基准；<br>
 * M：米（固定值）；
 * x.x：geoidal seperation（地面椭球面相对大地水准面的高度），以geodial为基准，-表示在geodial之下；
 * M：米（固定值）；<br>
 * x.x：使用DGPS的年龄；<br>
 * xxxx：基站识别号（0000~1023），位置计算中不使用差分接收器，该字段可空；<br>
 * cs：校验和；<br>
 * <cr>：回车；<lf>：换行；
 *
 */
public class GpggaInfo {
    /**
     * 原始GPGGA语句
     */
	public final String sentence;
    /**
     * 海拔高度，单位米 , 负数表示低于海平面 
     */
	public final double altitude;
    /**
     * UTC时间，格式为 hhmmss.sss
     */
	public final String time;
    /**
     * 纬度，格式为 ddmm.mmmm
     */
	public final String latitude;
    /**
     * 经度，格式为 dddmm.mmmm
     */
	public final String longitude;
	/**
	 * 是否解析成功
	 */
	public final boolean valid;

	/**
	 * 字段序号：
	 * 0-$GPGGA
	 * 1-UTC时间
	 * 2-纬度
	 * 3-N/S
	 * 4-经度
	 * 5-E/W
	 * 6-定位质量
	 * 7-卫星数
	 * 8-HDOP
	 * 9-海拔高度值
	 * 10-M 单位M
	 */
	public GpggaInfo(final String sentence,final String time,final String latitude,final String longitude,final double altitude){
		// Instances built from caller values are always marked valid; only parse() produces
		// invalid ones.
		this(sentence,time,latitude,longitude,altitude,true);
	}

	private GpggaInfo(final String sentence,final String time,final String latitude,final String longitude,final double altitude,final boolean valid){
		this.sentence = sentence;
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.valid = valid;
	}

	/**
	 * Takes fields 1, 2, 4 and 9 by position. Any failure falls to the catch: a null sentence,
	 * fewer than ten fields, or an empty or non-numeric altitude.
	 */
	public static GpggaInfo parse(String sentence){
		try{
			String[] toks = sentence.split(",");
			return new GpggaInfo(sentence,
					toks[1] /* time */,
					toks[2] /* latitude */,
					toks[4] /* longitude */,
					Double.parseDouble(toks[9]) /* altitude */);
		}catch(Exception ex){
			// The fallback has valid=false and altitude 10000.00, the same as GpsRmcInfo's
			// default, so applyGpgga ignores it.
			return new GpggaInfo(
					"$GPGGA,000000.000,0000.0000,N,00000.0000,E,0,00,0.0,0.0,M,0.0,M,,0000*61",
					"000000.000","0000.0000","00000.0000", 10000.00, false);
		}
	}
}
