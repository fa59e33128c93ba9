/*
 * Watches app visibility, screen on and lock state, and battery level, and reports changes to the
 * PhoneManager through notifyMessage. The constructor only stores references; start must run
 * before the other methods, since it fetches the keyguard and activity managers, creates the
 * shared state objects and registers the receivers. Battery changes are sent at once, while screen
 * events and run-scene requests are debounced: each waits 2 s on the thread pool and reports only
 * if no later request arrived.
 */
package app.status;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.device3.PhoneManager;
import app.device4.BatteryInfo;
import app.device4.ScreenLockInfo;

/**
 *场景状态管理器，比如应用是否在前台运行，屏幕是否锁定，电池最新状态，等待功能
 */
public class SceneStatusManager extends BaseStorage {
	/**
	 * Receiver of every notification; its statManager is also used when the run scene changes.
	 */
	private PhoneManager callback;
	private KeyguardManager keyguardManager;
	private Context context;
	private ActivityManager activityManager;

	private BatteryInfo batteryState;
	//延时检测，是否执行到了屏幕锁定状态
	private static boolean lockToggle = true;
	/**
	 * Sequence numbers for the two debounced updates; a delayed task reports only if its number is
	 * still the latest.
	 */
	private final AtomicInteger lockSeq = new AtomicInteger();
	private final AtomicInteger sceneSeq = new AtomicInteger();
	private ScreenLockInfo screenState;
    /**
     * Both toggles are static, so every instance shares them. Each update flips the toggle and
     * bumps a per-instance counter; its delayed task runs only if no later update happened.
     */
    private static boolean sceneToggle = true;
    /**
     * Last value of isInForeground seen by updateRunScene, starting as true.
     */
    private boolean wasInScene = true;
	public SceneStatusManager(PhoneManager handler, Context ctx) {
		callback = handler;
		context = ctx;
	}

	/**
	 * Returns true when the named process (the app's own package when empty) is listed and either
	 * its importance is outside the allowed set or the keyguard is in restricted input mode. With
	 * containForgod only FOREGROUND is allowed; otherwise VISIBLE is too. An unlisted process or
	 * an empty list gives false.
	 */
	private boolean isProcessImportant(boolean containForgod, String processName) {
		if(StringUtils.isEmpty(processName)) {
			processName = context.getPackageName();
		}
		List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
		if (processList == null || processList.isEmpty()){
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processList) {
			if (process.processName.equals(processName)) {
                boolean re = false;
                if(containForgod) {
                    re = process.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                } else {
					re = process.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND
							&& process.importance != RunningAppProcessInfo.IMPORTANCE_VISIBLE;
				}
                boolean inKeyguard = keyguardManager.inKeyguardRestrictedInputMode();
                VLog.i("StatusMgr", "process.importance: "+process.importance + "  RestrictedInputMode: " + inKeyguard);
                return re || inKeyguard;
			}
		}

		return false;
	}
    /**
     *强制控制一次屏幕的状态更新
     */
	private void refreshScreenState(){
		try {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// isScreenOn is looked up by reflection and its Boolean result unboxed; any failure
			// leaves screenState unchanged and schedules no update.
			Method powerMethod = PowerManager.class.getMethod("isScreenOn");
			screenState.screenOn = (boolean) (Boolean) powerMethod.invoke(pm);
			screenState.screenLocking = keyguardManager.inKeyguardRestrictedInputMode();
			// The fresh values are still reported through the 2 s debounce.
			updateLockScene();
		} catch (Exception e) {
		}
	}
    /**
     *开始一个延时执行状态更新功能
     */
	private void updateLockScene(){
		// Debounce: each event bumps the counter, so earlier tasks see a changed
		// value and skip. Only the last event notifies, 2 s after it arrives.
		lockToggle = !lockToggle;
		// Example: events at 0 s and 1 s take numbers 1 and 2; the first task wakes at 2 s, sees 2
		// and stays silent, and the second reports at 3 s.
		final int seq = lockSeq.incrementAndGet();
		VThreadPool.start(new VRunnable("update_lock_scene_status") {
			boolean snapshot = lockToggle;
			@Override
			public void vrun() {
				TimeUtils.sleep(2000);
				if(lockSeq.get() == seq){
					// Reports a fresh snapshot, re-reading the lock state rather than using the
					// value stored at event time.
					callback.notifyMessage(131074, getScreenState());
				}
			}
		});
	}


	/**
	 * 获取手机电池电量状态。
	 */
	public BatteryInfo getBatteryState() {
		// Returns a copy so callers cannot change the stored state; batteryState exists only after
		// start.
		return new BatteryInfo(batteryState.level, batteryState.scale, batteryState.status);
	}
	/**
	 * 获取运行进程信息
	 */
	public RunningAppProcessInfo getRunningProcessInfo(){
		String processName = context.getPackageName();
		// Null when the process list is empty or lacks this package.
		List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
		if (processList == null || processList.isEmpty()){
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo process : processList) {
			if (process.processName.equals(processName)) {
				return process;
			}
		}
		return null;
	}
	/**
	 * 获取屏幕锁定状态。
	 */
	public ScreenLockInfo getScreenState(){
		// screenOn comes from the last broadcast or refresh, while the lock flag is queried live.
		return new ScreenLockInfo(screenState.screenOn, keyguardManager.inKeyguardRestrictedInputMode());
	}

	
	
	
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		// Reused across broadcasts to hold the new values for comparison.
		BatteryInfo battery = new BatteryInfo();
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// Missing extras default to level 0, scale 100 and unknown status.
				battery.level = intent.getIntExtra("level", 0);
				battery.scale = intent.getIntExtra("scale", 100);
				battery.status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
				// Notifies only when BatteryInfo.equals reports a difference; the stored object is
				// updated in place and a copy is sent.
				if(!battery.equals(batteryState)){
					batteryState.level = battery.level;
					batteryState.scale = battery.scale;
					batteryState.status = battery.status;
					BatteryInfo result = getBatteryState();
					callback.notifyMessage(131073, result);
				}
			}
		}
	};

	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only ON and OFF change screenOn; USER_PRESENT just refreshes the lock flag, and
			// every action schedules a debounced report.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// 屏幕关闭
				screenState.screenOn = false;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// 屏幕点亮
				screenState.screenOn = true;
			}
			screenState.screenLocking = keyguardManager.inKeyguardRestrictedInputMode();
			
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				
			}
			updateLockScene();
		}
	};


	public void start() {
		// Services and state objects are created before the receivers are registered, since both
		// receivers dereference them.
		keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		batteryState = new BatteryInfo();
		screenState = new ScreenLockInfo();
		
		IntentFilter batteryFilter = new IntentFilter();
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		screenFilter.setPriority(800);
		context.registerReceiver(batteryReceiver, batteryFilter);
		context.registerReceiver(screenReceiver, screenFilter);
		
		// Reads the current screen state once, since the receivers see only later changes.
		refreshScreenState();
	}
	/**
	 * 程序是否处于后台（不在前台也不可见）或锁屏状态。
	 */
	public boolean isInForeground() {
		// With false, FOREGROUND and VISIBLE both yield false unless the keyguard is restricting
		// input.
		return isProcessImportant(false, null);
	}
	/**
	 * 关键状态，锁屏，前台后台
	 */
	public boolean isImportantState(){
        // With true, only FOREGROUND yields false, and even then a restricted keyguard gives true.
        return isProcessImportant(true, null);
    }
	
	public void updateRunScene(){
        sceneToggle = !sceneToggle;
        // Same debounce as updateLockScene, with its own counter.
        final int seq = sceneSeq.incrementAndGet();
        try{
            VThreadPool.start(new VRunnable("update_run_scene_status") {
                boolean snapshot = sceneToggle;
                @Override
                public void vrun() {
                    TimeUtils.sleep(2000);
                    if(sceneSeq.get() == seq){
                        boolean inForeground = isInForeground();
                        // When the previous value was true and the new one false,
                        // restoreOriginalNetwork(false) is called once for that change.
                        if(wasInScene && !inForeground){
                            callback.statManager.restoreOriginalNetwork(false);
                        }
                        wasInScene = inForeground;
                        // Sends the negated new value; e.g. an isInForeground result of true sends
                        // false.
                        callback.notifyMessage(131075, !wasInScene, false);
                    }
                }
            });
        }catch (Exception e){
            VLog.e("StatusMgr", e);
        }
	}
}
