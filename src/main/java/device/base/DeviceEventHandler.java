/*
 * Base for receivers of download task events on one device channel. The no-argument constructor
 * leaves the device null and the channel -1, and subclasses supply the five task callbacks.
 */
package device.base;

import app.device.Device;
import app.media.DownloadTask2;

public abstract class DeviceEventHandler {
	
	public Device device;
	
	public int channel;
	
	public DeviceEventHandler(){
		this(null, -1);
	}
	
	public DeviceEventHandler(Device device, int channel){
		this.device = device;
		this.channel = channel;
	}

	public abstract void onOpen(DownloadTask2 task);
	
	public abstract void onClose(DownloadTask2 task);
	
	public abstract void onError(DownloadTask2 task);
	
	public abstract void onData(DownloadTask2 task);
	
	public abstract void onStatus(DownloadTask2 task);
	
}
