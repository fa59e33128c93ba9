/*
 * Runs the app's startup screen: it shows a waiting dialog, checks runtime permissions, then
 * drives several setup steps before opening the main screen or an alarm detail screen, or simply
 * closing. Once permissions allow, continueInit starts three strands of work. A background thread
 * waits for initPending to clear and then runs initInner and messaging setup. Main-handler posts
 * build the list of InitStatus flags, and a waiter thread polls that list every 40 ms. When every
 * flag reads done, including innerStatus set by the background thread, the waiter posts
 * finishSplash back to the handler, and jumpedHome keeps that routing from running twice.
 */
package com.bririrex.app.ui.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.cam.pelnoren_app.R;
import com.mob.MobSDK;
import com.mob.tools.log.MobUncaughtExceptionHandler;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.service.SDKConstant;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.sync.UiStatus;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.ui.service.DatabaseService;

import app.account.AccountService;
import app.callback.ResultCallback;
import app.api.ApiConfig;
import prefs.Prefs;
import app.core.AppConfig;
import app.core.AppServices;
import core.MsgIds;
import app.device3.PhoneManager;
import dialog.DialogFactory;
import dialog.DialogUtils;
import dialog.InfoDialog;
import app.config2.DeviceSupport;
import obd.ObdConfig;
import app.operate.VideoOperateMgr;
import process.ProcessHelper;
import app.resource.ResourceUpdater;
import app.service.MsgListener;
import app.welneria.LocaleRestarter;
import app.welneria.ScreenUtils;
import app.welneria.SdkBootstrap;
import app.welneria.ShareUtils;
import app.welneria.ToastUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SplashActivity extends AbsDftActivity {
    private static final String TAG = "SplashActivity";
    private DialogUtils                waitingDialog;
    /**
     * Written on the handler and read by the waiter thread; null means the list has not been built
     * yet, which the waiter treats as not done.
     */
    private volatile List<InitStatus>  initTasks;
    /** 标识应用是否成功启动 */
    private static boolean             launched;
    /**
     * Holds the shared resource updater taken from AppServices, initialised once in onCreate
     * before the permission check.
     */
    private ResourceUpdater            appConfig;
    private boolean 				   startFromFlag=false; /*是否从应用市场或其他方式调起应用*/
    private AccountService userManager;
    private BroadcastReceiver          receiver;
    private long                       startTime;
    /**
     * Set once the splash has left for another screen or closed; onWaitDone and finishSplash both
     * check it so routing happens at most once.
     */
    private boolean                    jumpedHome = false;
    /**
     * Stays true until startInitTasks has run inside continueInit; the background init thread
     * spins on it, so initInner never starts before the handler, thread pool and server prefixes
     * exist.
     */
    private volatile boolean           initPending = true;
    /**
     * Marks the instance that set the static launched flag, so only that instance clears it in
     * onDestroy.
     */
    private boolean                    ownsLaunch = false;
    /**
     * The only flag not created by a posted step: the background thread sets it after initInner,
     * and initTaskList appends it last so the waiter also waits for that thread.
     */
    private final InitStatus           innerStatus = new InitStatus();
    private boolean                    fromPush = false;
    private Uri                        dataUri;
    /**
     * Registered in initInner only when an account service exists and binding is not disabled;
     * onDestroy removes it again.
     */
    private MsgListener bindPhoneCallback = new MsgListener() {

        @Override
        public boolean msgArrival(int what, Object obj) {
            // SVR_USER_FORCE_BIND_PHONE
            if (what == 655620) {
                VLog.v(TAG, "msgArrival SVR_USER_FORCE_BIND_PHONE");
                if (userManager != null && !AppConfig.bindPhoneDisabled) {
                    User user = userManager.getCurrentUser();
                    // Prompts only when a user is logged in and that user's temporary contact is
                    // empty.
                    if (user != null && StringUtils.isEmpty(user.getTemporaryContact())) {
                        VLog.v(TAG, "verifyPhone");
                        verifyPhone();
                    }
                }
            }
            return false;
        }
    };

    /**
     * Every entry is requested, but only essentialPermissions decide whether startup continues.
     */
    private String[] requiredPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE
        ,Manifest.permission.READ_PHONE_STATE
        ,Manifest.permission.ACCESS_FINE_LOCATION
        ,Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Denying just a location permission still continues; denying storage or phone state shows the
     * retry dialog.
     */
    private String[] essentialPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            ,Manifest.permission.READ_PHONE_STATE};

    /**
     * Starts true and is only cleared by markPermissionDenied; the retry button sets it back to
     * true before asking again.
     */
    private boolean permissionsGranted = true;

    /**
     * One volatile flag per setup step, so writes from the handler and the init thread are seen by
     * the polling waiter thread.
     */
    static class InitStatus {
        volatile boolean done;
    }

    @Override
    public int getOpenEnter() {
        return 0;
    }

    @Override
    public int getOpenExit() {
        return 0;
    }

    @Override
    public int getCloseEnter() {
        return 0;
    }

    @Override
    public int getCloseExit() {
        return 0;
    }

    @Override
    public void onBackPressed() {
        //不调用父类方法，splash禁止返回
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second splash created while the first one's launched flag is still set closes at once
        // and sets up nothing.
        if (launched) {
            finish();
            return;
        }
        if (waitingDialog == null) {
            waitingDialog = DialogUtils.create(this, getString(R.string.comm_waiting));
        }
        waitingDialog.dismiss();
        waitingDialog.show();
        launched = true;
        ownsLaunch = true;
        startTime = System.currentTimeMillis();
        // The context must be in AppServices before createManagers, and checkScreenAspect and
        // checkPackageName later read it from there.
        AppServices.getInstance().context = VApplication.getContext();
        AppServices.getInstance().createManagers();
        AppServices.getInstance().activity = this;

        fromPush = getIntent().getBooleanExtra("from_push_msg", false);
        checkScreenAspect();
        appConfig = AppServices.getInstance().resourceUpdater;
        appConfig.init();
        // Either continues straight away or leaves the rest to onRequestPermissionsResult.
        checkAndRequestPermissions();
        VLog.v(TAG, "APP 启动耗时---onCreate ：" + (System.currentTimeMillis() - startTime));

    }

	public void checkAndRequestPermissions() {
	// Below Android M permissions are granted at install time, so startup goes on without asking.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            /*需要动态申请的权限列表*/
            List lackPermission = new ArrayList();
            for(String permission : requiredPermissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    lackPermission.add(permission);
                }
            }

            if (!lackPermission.isEmpty()) {
                // Request code 1 is the only code onRequestPermissionsResult accepts.
                requestPermissions((String[]) lackPermission.toArray(new String[lackPermission.size()]), 1);
                return;
            }
        }

        continueInit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A different request code or an empty permissions array (an interrupted request) falls
        // through to the retry dialog.
        if(requestCode == 1 && permissions.length >0) {
            for(int i = 0; i < permissions.length; i++) {
                markPermissionDenied(permissions[i], grantResults[i]);
            }

            if(permissionsGranted) {
                continueInit();
                return;
            }

        }

        // Reached when an essential permission was denied or the request result was not usable.
        showPermissionDialog(getString(R.string.request_permissions_result_tip));
    }

    private void markPermissionDenied(String permission, final int result) {
        // Once one essential denial is recorded, later results in the same batch cannot undo it.
        if(!permissionsGranted) {
            return;
        }

        for(String p : essentialPermissions) {
            // Example: READ_PHONE_STATE denied clears the flag; ACCESS_FINE_LOCATION denied
            // matches no entry and leaves it true.
            if(p.equals(permission) && result != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
                return;
            }
        }

    }

    private void showPermissionDialog(final String title) {
        final InfoDialog dialog = DialogFactory.createMessageDialog(this, title);
        // Not cancelable, so the user must either retry or leave the app.
        dialog.cancelable = false;
        dialog.setConfirmText(getString(R.string.request_permissions_result_too));
        dialog.setCancelText(getString(R.string.out_app_pemissions));

        dialog.setConfirmClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reset before asking again so the new results are judged from scratch rather than
                // by the earlier denial.
                permissionsGranted = true;
                checkAndRequestPermissions();
            }
        });

        dialog.setCallback(new ResultCallback() {
            @Override
            public Object callBack(Object param) {
                // Leaving closes both dialogs and finishes; onDestroy then clears launched because
                // this instance owns it.
                dialog.dismiss();
                if (waitingDialog != null) {
                    waitingDialog.dismiss();
                }
                finish();
                return null;
            }
        });

        dialog.show();
    }

    /**
     * Allowed packages to use this app
     */
    public static String[] allowedPackages = {"android.example.myandroid", "com.example.sample"};

    private boolean isAllowedPackage(final String packageName){
        for(String name : allowedPackages) {
            if(name.equals(packageName))
                return true;
        }

        return false;
    }

    private boolean checkPackageName() {
        String packageName = AppServices.getInstance().context.getPackageName();
        VLog.v(TAG,"packageName:" + packageName);
        // The running package passes if it equals AppConfig.allowedPackage or any entry of
        // allowedPackages; otherwise a toast is shown and routing stops.
        if((!AppConfig.allowedPackage.equals(packageName)
                && !isAllowedPackage(packageName))) {
            ToastUtils.show("APP不能使用SDK");
            return false;
        }
        return true;
    }

    private boolean checkDuplicateMsgIds() {
        boolean result = true;
        try {
            // Reads every public field of MsgIds as a static int through reflection.
            Field[] fields = MsgIds.class.getFields();
            HashSet<Integer> msgIdValueSet = new HashSet<>();
            for (Field f : fields) {
                int value = f.getInt(null);
                // The first field with a value is kept silently; each later field with the same
                // value is reported by name with its value in hex, so two fields both 0x20 produce
                // one message naming the second.
                if (!msgIdValueSet.add(value)) {
                    result = false;
                    String text = "GlobalMsgID." + f.getName() + " = " + Integer.toHexString(f.getInt(null)) + " 重复定义，请修改";
                    ToastUtils.show(text);
                    VLog.e(TAG, text);
                }
            }
        }
        catch (Exception ex) {
            // A field that cannot be read as a static int ends the scan here, and the result found
            // so far is returned.
            VLog.e(TAG, ex);
        }
        return result;
    }

    private void startInitTasks() {
        // 放到主线程里，减少线程数量
        AppServices.getInstance().handler = VApplication.getApplication().globalUiHanlder;
        initThreadPool();
        initServerConfig();
        // Posting defers building the list; each init step inside posts its own runnable, so their
        // bodies run later on the handler in the order base, bundle data, third-party SDKs.
        AppServices.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                initTaskList();
            }
        });
        // 保证：在所有初始化操作完成后，再进入主页
        new VRunnable("splash_initInner") {
            private void waitInitTasks() {
                while (true) {
                    // A null list counts as not done, so the waiter keeps polling until
                    // initTaskList has published it.
                    boolean allDone = initTasks != null;
                    if (initTasks != null) {
                        for (int i = 0; i < initTasks.size(); i++) {
                            if (!initTasks.get(i).done) {
                                allDone = false;
                                break;
                            }
                        }
                    }
                    if (allDone) {
                        break;
                    }
                    else {
                        // Polls every 40 ms with no timeout, so a flag that is never set keeps
                        // this thread looping and the splash never routes.
                        TimeUtils.sleep(40);
                    }
                }
            }

            @Override
            protected void onEnd() {
                super.onEnd();
                // Routing starts activities and touches UI state, so it is handed back to the
                // handler instead of running on the waiter thread.
                AppServices.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onWaitDone();
                    }
                });
            }

            protected void onWaitDone() {
                // Skips routing if the activity is already finishing or has already left.
                if (!SplashActivity.this.isFinishing() && !jumpedHome) {
                    finishSplash();
                }
            }

            @Override
            public void vrun() {
                VLog.v(TAG, "APP 启动耗时---waitInitOk start：" + (System.currentTimeMillis() - startTime));
                waitInitTasks();
                VLog.v(TAG, "APP 启动耗时---waitInitOk end：" + (System.currentTimeMillis() - startTime));
            }
        }.start();
    }

    private void initTaskList() {
        // Filled before it is handed over: the waiter thread would take an empty list as all done.
        List<InitStatus> tasks = new ArrayList<>();
        // Each step returns its flag at once; the flag turns true only when the step's posted
        // runnable finishes.
        tasks.add(initBase());
        tasks.add(initBundleData());
        tasks.add(initThirdPartySdk());
        tasks.add(innerStatus);
        initTasks = tasks;
    }

    private void continueInit() {
        SDKConstant.initEvents();
        initLayout();

        // Started before initPending is cleared below; the thread spins until that happens.
        launchInitThread();
        if (initPending) {
            VLog.v(TAG, "APP 启动耗时---onResume ：" + (System.currentTimeMillis() - startTime));
            startInitTasks();
            // Cleared only after startInitTasks, so the spinning init thread begins initInner with
            // the handler, thread pool and API config already in place.
            initPending = false;
        }
    }

    private void initLayout() {
    }

    private InitStatus initBase() {
        final long startMillis = System.currentTimeMillis();
        VLog.v(TAG, "initBase start : " + startMillis);
        final InitStatus status = new InitStatus();
        AppServices.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                //初始化数据库相关
                DatabaseService.init(SplashActivity.this);

                ToastUtils.init();
                if (AppConfig.uiAbilityTestEnabled) {
                    VApplication.getApplication().startUIAbilityTest();
                }
                // In debug mode a duplicate message id returns before marking this step done, so
                // the waiter never finishes and the splash stays up.
                if(AppConfig.debugMode && !checkDuplicateMsgIds()){
                    return;
                }
                status.done = true;
                VLog.v(TAG, "initBase cost : " + (System.currentTimeMillis() - startMillis));
            }
        });
        return status;
    }

    private InitStatus initBundleData() {
        final long startMillis = System.currentTimeMillis();
        VLog.v(TAG, "initBundleData start = " + startMillis);
        final InitStatus status = new InitStatus();
        AppServices.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // An int extra equal to 1 means the app was opened from outside; any other
                    // value or no extra means false.
                    startFromFlag = (getIntent().getIntExtra("extra_start_from_flag", 0) == 1);

                    dataUri = getIntent().getData();
                    if (dataUri != null) {     // 从app 内部链接传入
                        // 先取id
                        String sid = dataUri.getQueryParameter("id");
                        long id = 0;
                        // Example: id=42 gives id 42 and sets startFromFlag true; a missing or
                        // non-numeric id like "abc" leaves 0 and sets it false.
                        if (!StringUtils.isEmpty(sid) && StringUtils.isNumbers(sid)) {
                            id = Long.parseLong(sid);
                        }
                        String detailWebPath = "http://app.vendor.example/d/res/" + id;     // 服务器web地址
                        // Whenever a data URI is present, this result replaces the value taken
                        // from the extra.
                        startFromFlag = id > 0 ? true : false;
                        VLog.v(TAG, "detail webLink : "+detailWebPath);
                    }
                }catch (Exception e){

                }
                finally{
                    // Marked done in finally so a failure while parsing the intent cannot block
                    // the waiter.
                    status.done = true;
                    VLog.v(TAG, "initBundleData cost = " + (System.currentTimeMillis() - startMillis));
                }
            }
        });
        return status;
    }

    /**
     * Runs on the init thread after innerStatus is already done, so the waiter does not wait for
     * it and routing may happen while it is still running.
     */
    private void initMessaging() {
        //启动消息处理器
        VApplication.getApplication().initMsgHandler();
        LocaleRestarter.init(this);
        AppServices.getInstance().cleanLogs();
        if (DeviceSupport.isThirdPartyEnabled()) {
            initExtra();
        }
    }

    private synchronized void initInner() {
        // Falls back to the app_ver string resource if the package info lookup fails.
        String tag = getResources().getString(R.string.app_ver);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tag = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        AppServices.getInstance().tag = tag;
        // initAll runs before the config manager is asked for its default path, and the listener
        // is registered last, once the account service is available.
        AppServices.getInstance().initAll();
        AppServices.getInstance().configManager.initPaths(AppServices.getInstance().configManager.getDefaultPath());
        VideoOperateMgr.loadCdnConfig();
        SdkBootstrap.init();
        userManager = AppServices.getInstance().accountService;
        if (userManager != null && !AppConfig.bindPhoneDisabled) {
            VLog.v(TAG, "Register SVR_USER_FORCE_BIND_PHONE");
            userManager.addListener(655620, bindPhoneCallback);
        }
    }

    private void launchInitThread() {
        new Thread() {
            public void run() {
                // Sleeps in 40 ms steps until continueInit clears initPending.
                while (initPending) {
                    TimeUtils.sleep(40);
                }
                VLog.v(TAG, "APP 启动耗时---initInner start  ：" + (System.currentTimeMillis() - startTime));
                initInner();
                // Set after initInner but before initMessaging, which therefore is never awaited.
                innerStatus.done = true;
                VLog.v(TAG, "APP 启动耗时---initInner end  ：" + (System.currentTimeMillis() - startTime));
                initMessaging();
            };
        }.start();
    }

    private void initExtra() {
    }

    /**
     * 检测手机屏幕是否长屏
     */
    private void checkScreenAspect() {
        // Uses the longer side over the shorter side, so orientation does not matter: 1080x2160
        // gives 2.0 and sets PhoneManager.enabledFlag, while 1080x1920 gives about 1.78 and leaves
        // it unchanged; nothing here ever clears the flag.
        DisplayMetrics dmetrics = ScreenUtils.getDisplayMetrics(AppServices.getInstance().context);
        float width = dmetrics.widthPixels;
        float height = dmetrics.heightPixels;
        if (width < height) {
            float temp = width;
            width = height;
            height = temp;
        }
        if (width / height >= 1.8888888F) {
            PhoneManager.enabledFlag =true;
        }
    }

    private void initShareSdk(){
        long beginMillis = System.currentTimeMillis();
        // Turns off MobSDK's own uncaught exception handling and logging before initialising it
        // with the app key and secret read from the manifest meta-data entries KEY and SKEY.
        MobUncaughtExceptionHandler.disable();
        MobUncaughtExceptionHandler.closeLog();
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String appkey = appInfo.metaData.getString("KEY");
            String appSecret = appInfo.metaData.getString("SKEY");

            MobSDK.init(AppServices.getInstance().context, appkey, appSecret);
        } catch (PackageManager.NameNotFoundException ex) {
            // A failed package lookup is only logged; ShareUtils is still initialised below.
            VLog.e(TAG, "init sms sdk failed.", ex);
        }
        VLog.v(TAG, "MobSDK.init cost = " + (System.currentTimeMillis() - beginMillis));
        beginMillis = System.currentTimeMillis();
        ShareUtils.getInstance().init(AppServices.getInstance().context);
        VLog.v(TAG, "ShareUtils.init cost = " + (System.currentTimeMillis() - beginMillis));
    }

    private InitStatus initThirdPartySdk(){
        final long startMillis = System.currentTimeMillis();
        VLog.v(TAG, "initThirdSDK start = " + startMillis);
        final InitStatus status = new InitStatus();
    	AppServices.getInstance().handler.post(new Runnable() {
			
			@Override
			public void run() {
			    // When third-party support is off, the step is marked done right away.
			    if (DeviceSupport.isThirdPartyEnabled()) {
			        long beginMillis = System.currentTimeMillis();
	                initBaiduSdk();
	                VLog.v(TAG, "initBaiduSDK cost = " + (System.currentTimeMillis() - beginMillis));
	                beginMillis = System.currentTimeMillis();
	                initShareSdk();
	                VLog.v(TAG, "initShareSDK cost = " + (System.currentTimeMillis() - beginMillis));
			    }
                status.done = true;
                VLog.v(TAG, "initThirdSDK cost = " + (System.currentTimeMillis() - startMillis));
			}
		});
       return status;
    }

    private void initBaiduSdk() {
    }
    
    private void initThreadPool(){
    	// Example: 4 CPUs give a core size of 12 and a queue of round(1.33)=1; 8 CPUs give 24,
    	// capped to 20, and a queue of round(2.67)=3.
    	int cpuNum = PhoneManager.getCpuCount();
		int corePoolSize = cpuNum*3;
		int waitQueueSize = Math.round(cpuNum/3.0F);
		if(corePoolSize<12){
			corePoolSize = 12;
		}else if(corePoolSize>20){
			corePoolSize = 20;
		}
		if(waitQueueSize<1){
			waitQueueSize = 1;
		}else if(waitQueueSize>4){
			waitQueueSize = 4;
		}
    	// Core size is kept within 12 to 20, the maximum is fixed at 45 and the wait queue stays
    	// within 1 to 4.
    	VThreadPool.init(corePoolSize,45,waitQueueSize);
    	VLog.setExecutor(VThreadPool.getInstance().getThreadPool());
    	// In debug mode, logs the chosen sizes and shows a toast if the pool did not take the
    	// requested core or maximum size.
    	if(AppConfig.debugMode){
            VLog.e(TAG, "cpuNum:"+cpuNum+" corePoolSize:"+corePoolSize+
                    " maximumPoolSize:45 waitQueueSize:"+waitQueueSize);
    	    if(VThreadPool.getInstance().getThreadPool().getCorePoolSize()!=corePoolSize
    	            || VThreadPool.getInstance().getThreadPool().getMaximumPoolSize()!=45){
    	        ToastUtils.show("VThreadPool init failed.");
    	    }
    	}
    }
    private void initServerConfig(){
        // Copies server keys and URL prefixes from string resources into ApiConfig; each abroad
        // flag is true only when its resource is exactly "true".
        ApiConfig.setBaiduKeys(getString(R.string.vyou_baidu_map_key), getString(R.string.vyou_baidu_trans_app_id)
                , getString(R.string.vyou_baidu_trans_secret));
        ApiConfig.setAmazonS3Config(getString(R.string.vyou_amazon_s3_cognito_pool_id)
                , getString(R.string.vyou_amazon_s3_upload_pre_path), getString(R.string.vyou_amazon_s3_bucket_names)
                , getString(R.string.vyou_amazon_s3_region));
        ApiConfig.setQqCloudAppId(getString(R.string.vyou_qq_cloud_app_id));
        ApiConfig.setQiniuDownloadPrefixes(getString(R.string.vyou_qiniu_cloud_down_pre_video), getString(R.string.vyou_qiniu_cloud_down_pre_other));
        ApiConfig.setUpdateServerPrefixes(getString(R.string.vyou_server_update_pre_release), getString(R.string.vyou_server_update_pre_beta));
        ApiConfig.setApiServerPrefixes(getString(R.string.vyou_server_api_pre_release_http)
                , getString(R.string.vyou_server_api_pre_release_https), getString(R.string.vyou_server_api_share_release_https)
                , getString(R.string.vyou_server_api_shopping_release_http)
                , "true".equals(getString(R.string.vyou_server_api_pre_release_abroad))
                , getString(R.string.vyou_server_api_pre_beta_http)
                , getString(R.string.vyou_server_api_pre_beta_https)
                , "true".equals(getString(R.string.vyou_server_api_pre_beta_abroad)));
    }
    
    /**
     * 跳入Main页面
     */
    private void jumpToMain() {
        // On a package mismatch it returns without finishing or setting jumpedHome, so the splash
        // stays open; finishSplash still dismisses the waiting dialog.
        if (!checkPackageName()) {
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        // Clears any activities above an existing main screen so the main screen ends up on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        startActivity(intent);
        finish();
        jumpedHome = true;
        VLog.v(TAG, "APP 启动耗时---jumpIntoMainHome ：" + (System.currentTimeMillis() - startTime));
    }

    private void finishSplash() {
        VLog.v(TAG, "splash onresume init done...isCallFinish:" + jumpedHome);
        // 获取上一个版本信息
        String oldAppVer = (String) Prefs.get("app_last_version_tagstring", "v1.0.0.1");
        if (jumpedHome) {
            return;
        }
        VApplication.getApplication().isNeedInitSplash = false;
        // An external start only closes the splash and opens no screen.
        if (startFromFlag) {
            finish();
            jumpedHome = true;
        }else if (fromPush && ObdConfig.alarmInfo != null) {
            Intent intent = new Intent(this, JACAlarmDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("jac_alarm_detail", ObdConfig.alarmInfo);
            startActivity(intent);
            finish();
            jumpedHome = true;
        } else {
            jumpToMain();
        }

        // The background process service starts whatever route was taken, whenever UiStatus asks
        // for a reboot.
        if (UiStatus.needReboot) {
            ProcessHelper.prepare();
            startService(new Intent(this,BgProcessService.class));
        }
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        VLog.v(TAG, "onDestroy");
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (userManager != null) {
            userManager.removeListener(bindPhoneCallback);
        }
        super.onDestroy();
        // Only the instance that set launched clears it, so the duplicate splash finished in
        // onCreate cannot reset it.
        if (ownsLaunch) {
            launched = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void verifyPhone() {
    }
}
