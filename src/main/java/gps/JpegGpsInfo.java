/*
 * Holds a photo's latitude and longitude strings with a timestamp; isValid checks both strings
 * against one shared pattern and also requires a positive time.
 */
package gps;

import com.bririrex.app.sdk.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 图片GPS信息
 */
public class JpegGpsInfo {
	/**
	 * 纬度
	 */
	public String latitude = "0000.00000";
	/**
	 * 经度
	 */
	public String longitude = "00000.00000";
	/**
	 * 时间戳
	 */
	public long time = 0;

	/**
	 * Optional minus signs, then four or five digits, any one character and any further digits;
	 * e.g. 3130.12345 and -12130.5 match, while 313.1 does not.
	 */
	private static Pattern p = Pattern.compile("(-{0,})([0-9]{4,5}).([0-9]{0,})");

	public JpegGpsInfo(String latitude,String longitude, long time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.time = time;
	}
	
	public boolean isValid(){
		if (StringUtils.isEmpty(latitude)) {
            return false;
        }
        else {
            if (StringUtils.isEmpty(longitude)) {
                return false;
            }else{
            	Matcher m1 = p.matcher(latitude);
        		Matcher m2 = p.matcher(longitude);
        		if(m1.matches()&&m2.matches()&&time>0){
        			return true;	
        		}else{
        			return false;
        		}
            }
        }
	}

	@Override
	public String toString() {
		return "JpegGpsInfo [latitude=" + latitude + ", longitude=" + longitude + ", time=" + time + "]";
	}
	
	
}
