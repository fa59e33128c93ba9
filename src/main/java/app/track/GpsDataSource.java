/*
 * Returns a new, empty LocationInfo for every sample request whatever the interval; its start and
 * stop hooks take no action.
 */
package app.track;

import android.content.Context;

import gps.LocationInfo;

public class GpsDataSource {

    public GpsDataSource(Context context) {
        super();
    }

    public LocationInfo createSample() {
        return new LocationInfo();
    }


    public LocationInfo getSample(int interval) {
        return createSample();
    }

    public void onStart3() {
    }

    public void onStop() {
    }
}
