/*
 * Callback interface for device entry updates, state changes and network task updates.
 */
package app.device3;

import app.device.Device;
import app.device4.VNetworkInfo;

public interface DataListener {
    void onEntryUpdate(Device device);

    void onStateChanged(boolean z);

    void onTaskUpdate(VNetworkInfo vNetworkInfo);
}
