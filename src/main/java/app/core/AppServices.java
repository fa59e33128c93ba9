package app.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import app.account.AccountService;
import app.alarm.JacAlarmManager;
import app.allavio.AllaVioAdService;
import app.cdn.CdnUrlResolver;
import app.config.ConfigManager;
import app.device2.DeviceManager2;
import app.device3.PhoneManager;
import app.download2.MediaScanManager;
import app.events.VideoOperator;
import app.feedback2.FeedbackService;
import app.flow.FlowController;
import app.livevideo.LiveVideoService;
import app.resource.ResourceUpdater;
import app.service.BaseService;
import app.sport.SportTrackManager;
import app.track.LocationGpsSource;
import app.track.TrackService;
import app.track2.TrackManager;
import app.update3.UpdateManager;
import stats.CountTracker;
import stats.ShareTracker;
import ui.overlay.StatusOverlay;
import settings.CacheCleaner;

import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.util.ArrayList;

/**
 * 全局引用，以及动态数据类，所有数据均放在此类中
 *
 */
public class AppServices {

	public Context context;
	public Activity activity;
	public Handler handler;

	private static volatile AppServices instance;
	private static volatile boolean initialized = false; // 记录初始化开关
	/**
	 * True until initAll finishes phase two; isReady() reports the opposite, so it turns true only
	 * after that point.
	 */
	private boolean initializing = true;
	public String tag = "";

	/**
	 * 注意：新增service需要同步修改@initAll
	 */
	public ConfigManager configManager;
	public MediaScanManager mediaScanManager;
	public PhoneManager phoneManager;
	public DeviceManager2 deviceManager;
	public UpdateManager updateManager;
	public LiveVideoService liveVideoService;
	public FeedbackService feedbackService;
	public JacAlarmManager alarmManager;
	public CdnUrlResolver cdnUrlResolver;
	public VideoOperator videoOperator;
	public TrackService trackService;
	public LocationGpsSource locationGpsSource;
	public AccountService accountService;
	public ResourceUpdater resourceUpdater;
	public AllaVioAdService adService;
	public CountTracker countTracker;
	public ShareTracker shareTracker;
	public VodService vodManager;
	public SportTrackManager sportTrackManager;
	public FlowController flowManager;

	public AppServices() {
		initialized = true;
		initializing = true;
	}

	static class InitStep{
		int step;
		boolean done;
		InitStep(int step){
			this.step = step;
		}
	}

	/**
	 * Runs one phase of one service on its own thread and returns at once; the caller polls done.
	 * With AppConfig.debugMode, done is set at the end of vrun, otherwise in onEnd.
	 */
	private InitStep startStep(final InitStep step,final BaseService service){
		new VRunnable("doInitOnThread_"+step.step+"_"+service.tag) {
			@Override
			protected void onEnd() {
				super.onEnd();
				if(!AppConfig.debugMode) {
					step.done = true;
				}
			}
			@Override
			public void vrun() {
				// Step 1 calls onRelease, 2 createSample, 3 onStart3; any other number runs
				// nothing but is still marked done.
				switch (step.step){
					case 1:
						service.onRelease();
						break;
					case 2:
						service.createSample();
						break;
					case 3:
						service.onStart3();
						break;
				}
				if(AppConfig.debugMode) {
					step.done = true;
				}
			}
		}.start();
		return step;
	}

	/**
	 * Busy-waits in 10 ms sleeps with no timeout until every step is done, so one step that never
	 * finishes blocks the caller.
	 */
	private void waitForSteps(ArrayList<InitStep> steps){
		while(true){
			boolean isOk = true;
			for (InitStep step : steps) {
				if(!step.done){
					isOk = false;
					break;
				}
			}
			if(isOk){
				break;
			} else{
				TimeUtils.sleep(10);
			}
		}
	}

	/**
	 * The lock is taken while instance is null or initialized is false. The constructor sets
	 * initialized and reset() clears only instance, so the next call builds a fresh object with no
	 * services assigned.
	 */
	public static AppServices getInstance() {
		if (instance == null || !initialized) {

			synchronized (AppServices.class) {
				if (instance == null) {
					instance = new AppServices();
				}
			}
		}
		return instance;
	}

	public void reset(){
		AppServices.instance = null;
	}
	
	public void initAll() {
		// Final so the phase-3 runnable can use it. TrackManager and StatusOverlay are held only
		// in this list, not in fields.
		final ArrayList<BaseService> services = new ArrayList<>();
		ArrayList<InitStep> initSteps = new ArrayList<>();
		long firstTime = System.currentTimeMillis();
		services.add(alarmManager = new JacAlarmManager(context));
		services.add(configManager = new ConfigManager(context));
		services.add(phoneManager = new PhoneManager(context));
		services.add(deviceManager = new DeviceManager2(context));
		services.add(liveVideoService = new LiveVideoService(context));
		services.add(mediaScanManager = new MediaScanManager(context));
		services.add(accountService = new AccountService(context));
		services.add(locationGpsSource = new LocationGpsSource(context));
		services.add(trackService = new TrackService(context));
		services.add(TrackManager.getInstance(context));
		services.add(feedbackService = new FeedbackService(context));
		services.add(videoOperator = new VideoOperator(context));
		services.add(vodManager = new VodService(context));
		services.add(shareTracker = new ShareTracker(context));
		services.add(countTracker = new CountTracker(context));
		services.add(flowManager = FlowController.getInstance(context));
		services.add(new StatusOverlay(context));
		services.add(sportTrackManager = new SportTrackManager(context));
		services.add(cdnUrlResolver = new CdnUrlResolver(context));
		services.add(updateManager = new UpdateManager(context));
		VLog.v("firstInit", "******* step 1 --- new ******* "+(System.currentTimeMillis()-firstTime));

		// step1
		long t1 = System.currentTimeMillis();
		// Phase 1: every service runs onRelease concurrently, so list order does not sequence
		// them, and phase 2 starts only after all have finished. FlowController relies on this,
		// because its onRelease creates the listener list.
		for (final BaseService service : services) {
			InitStep initStep = startStep(new InitStep(1),service);
			initSteps.add(initStep);
		}
		waitForSteps(initSteps);
		initSteps.clear();
		VLog.v("firstInit", "******* step 2 --- preInit ******* "+(System.currentTimeMillis()-t1));

		// step2
		long t2 = System.currentTimeMillis();
		// Phase 2 runs createSample, again concurrently and fully awaited.
		for (final BaseService service : services) {
			InitStep initStep = startStep(new InitStep(2),service);
			initSteps.add(initStep);
		}
		waitForSteps(initSteps);
		initializing = false;
		VLog.v("firstInit", "******* step 3 --- init ******* "+(System.currentTimeMillis()-t2));

		// Phase 3 runs onStart3 in the background and is never awaited, so initAll returns before
		// it completes.
		new VRunnable("doInitOnThread_start_init_data") {
			@Override
			public void vrun() {
				for (final BaseService service : services) {
					startStep(new InitStep(3),service);
				}
			}
		}.start();
	}
	
	public void cleanLogs(){
		CacheCleaner.clean(false);
		LogcatUtils.cleanLogcatFile(VLog.FolderPath, 5);
	}
	
	/**
	 * AppService是否已经初始化完成
	 */
	public boolean isReady() {
		if (!AppServices.initialized)
			return false;
		if (context == null)
			return false;
		return !initializing;
	}

    /**
     * These two are not in initAll's list, so they go through none of the three phases.
     */
    public void createManagers() {
		adService = new AllaVioAdService(context);
		resourceUpdater = new ResourceUpdater(context);
	}

}
