/*
 * Wraps a GpsDataSource in the BaseService lifecycle. onRelease creates the data source and
 * registers this object with LanguageMgr for message 65537, which stops the source. createSample
 * starts the source, and getLocationInfo reads samples with a capped rate. Both of these need
 * onRelease to have run first, or dataSource is null.
 */
package app.track;

import android.content.Context;
import android.location.LocationManager;

import app.locale.LanguageMgr;
import app.service.BaseService;
import app.service.MsgListener;
import gps.LocationInfo;

public class LocationGpsSource extends BaseService implements MsgListener {


    public GpsDataSource dataSource;

    public LocationGpsSource(final Context context) {
        super(context);

    }

    /**
     * 返回GPS或网络定位是否启用
     */
    public static boolean isGpsEnabled(Context ctx) {
        final LocationManager locMgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnable = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnable = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGpsEnable || isNetworkEnable;
    }

    /**
     * 获取一个采样，采样率最大为20
     */
    public LocationInfo getLocationInfo(int samplingRate) {
        final int rate = samplingRate;
        // Rates above 20 become 20; lower values, including zero and negatives, pass through
        // unchanged.
        samplingRate = rate > 20 ? 20 : rate;
        return dataSource.getSample(samplingRate);
    }


    @Override
    public void createSample() {
        dataSource.onStart3();
    }

    @Override
    public void onStart3() {
    }

    @Override
    public void onRelease() {
        dataSource = new GpsDataSource(this.context);
        LanguageMgr.getInstance().addListener(65537, this);

    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        switch (what) {

        case 65537:
            dataSource.onStop();
            break;
        default:
            break;
        }
        // Returns false after handling any message, including 65537.
        return false;
    }

}
