package app.flow;

import android.content.Context;
import android.net.TrafficStats;

import app.service.BaseService;
import app.status.StorageManager;
import app.core.AppServices;
import prefs.Prefs;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;

/**
 * 手机流量监听提醒管理(Flow流量)
 *
 */
public class FlowController extends BaseService {

	private static String TAG = "FlowControlService";

	private static FlowController instance;

	private VTimer flowTimer;

	/**流量级别提高提醒*/
	private long lastRemindLevel;
	/** 流量提醒监听器 */
	private List<FlowListener> listeners;
	private boolean timerRunning;

	/** 基准开机流量 */
	private long baseFlow;

	// 每个提醒级别的字节数
	private long levelBytes = 200 * 1024 * 1024;
	private long intervalMs = 3 * 1000;

	public interface FlowListener {
		void onFlowChanged(long useFlow);
	}

	private FlowController(Context context) {
		super(context);
	}

	// 已跨过的完整级别数
	private long levelOf(long flow) {
		if (flow <= 0)
			return -1;
		long level = 0;
		long next = 1;
		while (true) {
			flow -= levelBytes;
			if (flow <= 0)
				return level;
			level = next;
			next++;
		}
	}

	public static FlowController getInstance(Context context) {
		synchronized (FlowController.class) {
			if (instance == null) {
				instance = new FlowController(context);
			}
			return instance;
		}
	}

	public static String formatFlow(long flow) {
		VLog.v(TAG, "flow=" + flow);
		long kb = flow / 1024;
		if (kb <= 0) {
			return flow + "B";
		}
		long mb = kb / 1024;
		if (mb <= 0) {
			return kb + "KB";
		} else {
			long gb = mb / 1024;
			if (gb <= 0) {
				// Truncated to one decimal: 1572864 bytes gives 1536 KB, 15360/1024 = 15, so
				// "1.5MB". Negative input falls through to the bytes case.
				return (kb * 10 / 1024) / 10.0 + "MB";
			}
			return (mb * 10 / 1024) / 10.0 + "GB";
		}
	}

	private long totalMobileFlow() {
		long tx = TrafficStats.getMobileTxBytes();
		long rx = TrafficStats.getMobileRxBytes();
		long flow = tx + rx;
		VLog.v(TAG, "getTotalMobileFlow=" + flow);
		return flow;
	}

	private void loadLocalConfig() {
		String levelStr = null;
		FileInputStream fis = null;
		try {
			File configFile = new File(StorageManager.cacheRootDir + "config.info");
			if (configFile.exists() && configFile.isFile()) {
				fis = new FileInputStream(configFile);
				Properties properties = new Properties();
				properties.load(fis);
				levelStr = properties.getProperty("flow_remind_level");
			}
		} catch (Exception e) {
			VLog.e("GlobalConfig.initLocalConfigFile", e);
		} finally {
			IoUtils.closeSilently(fis);
		}

		if (!StringUtils.isEmpty(levelStr) && StringUtils.isNumbers(levelStr)) {
			// The file value is in MB, so "100" becomes 104857600 bytes.
			setLevel(Long.parseLong(levelStr)*1024*1024);
		}
	}

	private synchronized void startFlowTimer() {
		if (timerRunning)
			return;
		flowTimer = new VTimer("FlowMeterTimer");
		flowTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Turning the level reminder off stops the timer on its next tick and drops all
				// listeners.
				boolean level_flag = (Boolean) Prefs.getValue("app_is_flow_control_level_tagboolean", true);
				if (!level_flag) {
					stopFlowTimer();
					return;
				}
				long flow = usedFlow();
				long fl = levelOf(flow);
				VLog.v(TAG, "lastRemindLevel=" + lastRemindLevel + "fl=" + fl);
				// lastRemindLevel is not updated here, so listeners are called on every tick until
				// isLevelRemind(true) records the level.
				if (fl > lastRemindLevel) {
					List<FlowListener> snapshot;
					synchronized (FlowController.this) {
						snapshot = new ArrayList<>(listeners);
					}
					if (snapshot.size() > 0) {
						for (FlowListener l : snapshot) {
							l.onFlowChanged(flow);
						}
					}
				}
			}
		}, intervalMs, intervalMs);
		timerRunning = true;
	}

	private synchronized void stopFlowTimer() {
		VLog.v(TAG, "stopFlowMeterTimer");
		if (flowTimer != null)
			flowTimer.cancel();
		flowTimer = null;
		timerRunning = false;
		listeners.clear();

	}

	@Override
	public void createSample() {
		loadLocalConfig();
		// TrafficStats counts since boot, so usedFlow measures mobile traffic from this point on.
		baseFlow = totalMobileFlow();
	}

	/**
	 * Needs onRelease to have run, since listeners is null before that. Nulls and duplicates are
	 * ignored, and the first listener starts the timer.
	 */
	public synchronized void addListener(FlowListener l) {
		if (l == null)
			return;
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
		if (!timerRunning) {
			startFlowTimer();
		}
	}

	public synchronized void removeListener(FlowListener l) {
		if (l == null)
			return;
		listeners.remove(l);
		// The timer runs only while at least one listener is registered.
		if (listeners.size() <= 0) {
			stopFlowTimer();
		}
	}

	public boolean shouldRemind(String url) {
		if (StringUtils.isEmpty(url))
			return false;
		if(!StringUtils.isNetworkUrl(url))
			return false;
		// Returns false for a URL already cached under its MD5 name, and also when there is no
		// network or Wi-Fi is connected.
		File vf = new File(StorageManager.videoCacheDir + StringUtils.md5hash(url));
		if (vf.exists())
			return false;

		// network
		if (!AppServices.getInstance().phoneManager.statManager.isInternetConnected())
			return false;
		if (AppServices.getInstance().phoneManager.statManager.isWifiInternetConnected())
			return false;

		// is remind flag
		if (isFirstRemind()) {
			return true;
		}
		// Passing false checks without recording the level, so this stays true until
		// isLevelRemind(true) is called.
		if (isLevelRemind(false)) {
			return true;
		}
		return false;
	}

	public long usedFlow() {
		long flow = totalMobileFlow() - baseFlow;
		VLog.v(TAG, "usedFlow=" + flow);
		return flow;
	}

	public void setLevel(long remind_level) {
		VLog.v(TAG, "setLevel=" + remind_level);
		this.levelBytes = remind_level;
	}

	public boolean isFirstRemind() {
		return (Boolean) Prefs.getValue("app_is_flow_control_first_tagboolean", true);
	}

	public boolean isLevelRemind(boolean isRemind) {
		boolean level_flag = (Boolean) Prefs.getValue("app_is_flow_control_level_tagboolean", true);
		if (!level_flag)
			return false;
		long flow = usedFlow();
		long fl = levelOf(flow);
		VLog.v(TAG, "isLevelRemind lastRemindLevel=" + lastRemindLevel + "fl=" + fl);
		if (fl > lastRemindLevel) {
			if (isRemind)
				lastRemindLevel = fl;
			return true;
		}
		return false;
	}

	public void setLevelRemind(boolean isRemind) {
		VLog.v(TAG, " setLevelRemind isRemind =" + isRemind);
		Prefs.setValue("app_is_flow_control_level_tagboolean",isRemind);
	}

	public void setFirstRemind(boolean isRemind) {
		VLog.v(TAG, " setFirstRemind isRemind =" + isRemind);
		Prefs.setValue("app_is_flow_control_first_tagboolean",isRemind);
	}

	@Override
	public void onRelease() {
		listeners = new ArrayList<>();
	}

	@Override
	public void onStart3() {
	}

}
