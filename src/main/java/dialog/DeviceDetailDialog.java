package dialog;

import android.content.Context;

import com.cam.pelnoren_app.R;

import app.device.Device;

/**
 * One-button dialog with a camera's name, model, firmware version and id.
 */
public class DeviceDetailDialog extends LoadingDialog {

    public DeviceDetailDialog(Context context, Device device) {
        super(context, "device_detail_dlg");
        setButtonStyle(ButtonStyle.ONE_BUTTON_VIEW, true);
        setMessage(context.getString(R.string.core_device_detail, device.deviceName,
                device.model, device.version, device.devUuid));
    }
}
