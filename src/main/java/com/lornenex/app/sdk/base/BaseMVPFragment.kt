/*
 * Base class for MVP fragments that talk to a device socket service while DeviceMessageService is
 * running. Subclasses that return true from userListener bind the service in onStart and register
 * mServiceCallback. The callback is switched off in onPause and onSupportInvisible, switched back
 * on in onResume and onSupportVisible, and the service is unbound in onDestroy. Socket results and
 * network-loss events both arrive off the main thread, so they are posted as Messages to one
 * main-looper FragmentHandler. That handler calls onReceive for what=1 and backHome for what=2.
 * The class also builds a loading dialog on demand, driven by showLoading and setDialogMsg.
 */
package com.lornenex.app.sdk.base

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.common.base.VerifyException
import com.gyf.immersionbar.ImmersionBar
import com.lornenex.app.lib.device.aidl.ISocketCallback
import com.lornenex.app.lib.device.aidl.ISocketService
import com.lornenex.app.lib.device.exception.CmdException
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.service.DeviceMessageService
import com.lornenex.app.sdk.BuildConfig
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.ui.device.DeviceInfoFrag
import com.lornenex.app.sdk.util.ActivityHelper
import com.lornenex.app.sdk.util.ToastUtil
import com.lordenor.lib.mvp.MvpFragment
import com.lordenor.lib.mvp.MvpPresenter
import com.lordenor.lib.mvp.MvpView
import com.lordenor.lib.utils.BaseUtils.isServiceRunning
import com.lordenor.lib.widget.AppToolbar

import java.lang.ref.WeakReference

abstract class BaseMVPFragment<V : MvpView, P : MvpPresenter<V>> : MvpFragment<V, P>(),
    DialogInterface.OnDismissListener {
    /**
     * Looked up in initView by R.id.toolbar; stays null when the layout has no such view.
     */
    var mAppToolbar: AppToolbar? = null

    /**
     * 连接wifi管理
     */
    private var mWifiManager: WifiManager? = null
    /**
     * One Intent is reused for every bind; its action and package are set in onStart just before
     * bindService.
     */
    val mIntent: Intent by lazy { Intent() } //服务Intent
    /**
     * Created on first use by getInternalHandler, never directly.
     */
    private var mHandler: Handler? = null
    var mSocketService: ISocketService? = null
    /**
     * Set only in onServiceConnected and cleared only in onDestroy, so unbindService runs only
     * after a connection was actually made.
     */
    var mServiceIsBind = false //服务是否绑定
    /**
     * Holds the result of registerCallback, so onResume and onSupportVisible do not register
     * twice. It is cleared by onPause, onSupportInvisible and onServiceDisconnected.
     */
    var mSocketIsRegister = false
    private var dialogClose: ImageView? = null

    /**
     * The app's own package name, set in onCreate. It is the bind target package and the prefix of
     * the action that backHome starts.
     */
    var mServicePackage: String? = null
    private val sharedPreferences: SharedPreferences by lazy {
        _mActivity.getSharedPreferences(
            "device_info",
            Context.MODE_PRIVATE
        )
    }
    private var mConnectivityManager: ConnectivityManager? = null

    private var dialogMsg: TextView? = null
    private var alertDialog: AlertDialog? = null


    private val mNetworkCallback by lazy {
        object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                super.onLost(network)
                // The checks below use the activity and childFragmentManager, which are not usable
                // once the fragment is detached.
                if (!isAdded) return
                if (isServiceRunning(DeviceMessageService::class.java.name)) {
                    //无线网络断开,返回主页面
                    //App连接的不是设备时,退到主页面
                    if (getWifiSsid() == null) {
                        // The callback runs on a ConnectivityManager thread, so backHome is
                        // reached through the main-looper handler (what=2) rather than called
                        // here.
                        val message = Message()
                        message.what = 2
                        getInternalHandler().sendMessage(message)
                    } else {
                        // One back-home message is sent if any child fragment is not a
                        // DeviceInfoFrag; with no child fragments nothing is sent.
                        if (childFragmentManager.fragments.any { fragment -> fragment !is DeviceInfoFrag }) {
                            val message = Message()
                            message.what = 2
                            getInternalHandler().sendMessage(message)
                        }

                    }

                }
                showDebugLog("网络已断开:${getWifiSsid()}")
            }
        }
    }
    /**
     * The remote service invokes this on a binder thread. Each result is wrapped as what=1 with
     * the CommonInfo in obj, then delivered to onReceive on the main thread by FragmentHandler.
     */
    val mServiceCallback: ISocketCallback.Stub by lazy {
        object : ISocketCallback.Stub() {
            override fun onSocketResult(result: CommonInfo) {
                val message = Message()
                message.obj = result
                message.what = 1
                getInternalHandler().sendMessage(message)

            }

            override fun onSocketIsExit(result: CommonInfo?) {
            }
        }
    }
    val mServiceConnection: ServiceConnection by lazy {
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // asInterface turns the raw binder into an ISocketService proxy, or returns the
                // local object when the service is in the same process.
                mSocketService =
                    ISocketService.Stub.asInterface(
                        service
                    )
                // Registration is attempted as soon as the connection exists. If it fails, the
                // flag stays false and the next onResume or onSupportVisible retries it.
                mSocketIsRegister = mSocketService?.registerCallback(
                    mServiceCallback
                ) ?: false
                // Marked bound even if callback registration failed; this flag only records that
                // the connection was made.
                mServiceIsBind = true
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // The remote side is already gone, so unregistering may throw; the callback flag
                // and service are reset either way, while the binding stays until onDestroy.
                try {
                    mSocketService?.unregisterCallback(
                        mServiceCallback
                    )
                } catch (e: Exception) {
                } finally {
                    mSocketIsRegister = false
                    mSocketService = null
                }
            }
        }
    }

    /**
     * Layout resource inflated by onCreateView.
     */
    abstract fun getLayout(): Int
    /**
     * Return true to bind the socket service and receive onReceive calls. With the default false,
     * only network-loss watching and the dialog are active.
     */
    open fun userListener(): Boolean {
        return false
    }

    /**
     * The lock is the class object, so all instances share it. It ensures one handler per fragment
     * even if the first call comes from a binder or network thread.
     */
    internal fun getInternalHandler(): Handler {
        synchronized(BaseMVPFragment::class.java) {
            if (mHandler == null) {
                mHandler = MainHandlerHolder.FragmentHandler(this)
            }
            return mHandler as Handler
        }
    }

    /**
     * 获取当前连接的Wifi名称
     */
    internal fun getWifiSsid(): String? {
        // The WifiManager is fetched from the application context once and then cached.
        if (null == mWifiManager) {
            mWifiManager =
                _mActivity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        }
        mWifiManager?.let {
            val wifiInfo = it.connectionInfo
            // The system reports "<unknown ssid>" when there is no Wi-Fi or the SSID cannot be
            // read. A quoted SSID such as "\"MyCam\"" is returned as MyCam.
            return if ("<unknown ssid>" == wifiInfo.ssid) {
                null
            } else wifiInfo.ssid.replace("\"", "")

        }
        // Reached only when the system returned no WifiManager.
        return null
    }

    /**
     * ############对话框相关#############
     */
    private fun initDialog() {
        // The dialog is built once; later calls reuse the same dialog and views.
        if (alertDialog == null) {
            val layout = LayoutInflater.from(_mActivity)
                .inflate(R.layout.layout_progress_alert_dialog, null, false)
            dialogMsg = layout.findViewById(R.id.tv_dialog_title)
            dialogClose = layout.findViewById(R.id.iv_dialog_close)
            // Dismissing through the close icon also reaches onDismiss via the listener set below.
            dialogClose?.setOnClickListener { alertDialog?.dismiss() }
            // dialogMsg was assigned just above, so this call does not re-enter initDialog; it
            // only writes the default loading text.
            setDialogMsg()

            alertDialog = AlertDialog.Builder(_mActivity).setOnDismissListener(this).create()
            // Back press and outside taps do not close it; only the close icon or showLoading(31,
            // false) do.
            alertDialog?.setCancelable(false)
            alertDialog?.setView(layout)
            alertDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    /**
     * Can be called before the dialog is shown; the first call builds the dialog.
     */
    fun setDialogMsg(msg: String = resources.getString(R.string.show_loading)) {
        if (dialogMsg == null) {
            initDialog()
        }

        dialogMsg?.text = msg
    }

    fun setDialogMsg(resStr: Int) {
        val msg = _mActivity.getString(resStr)
        setDialogMsg(msg)
    }

    override fun onDismiss(dialog: DialogInterface?) {
    }


    fun showDebugLog(msg: String, logLevel: Int = 0) {
        if (BuildConfig.BUILD_TYPE == "debug") {
        }
    }

    /**
     * Shows msg, or the lost-connection text when msg is empty, then finishes every activity
     * ActivityHelper tracks. If mServicePackage is set, it starts the activity with action
     * "<package>.DeviceInfoAct", e.g. "pkg.DeviceInfoAct", and finishes this activity. If it is
     * null, only the toast and finishAll happen.
     */
    open fun backHome(msg: String = "") {
        if (isAdded) {
            ToastUtil.show(
                _mActivity,
                msg.ifEmpty { resources.getString(R.string.alert_dvr_lose_connection) })
            ActivityHelper.getInstance().finishAll()
            val intent = Intent()
            mServicePackage?.also {
                intent.action = "$it.DeviceInfoAct"
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
                _mActivity.finish()
            }

        }
    }

    /**
     * 初始化网络连接状态
     */
    fun initNetState() {
        // No criteria are added beyond the builder defaults, so the callback covers general
        // network loss, not one specific network.
        val request = NetworkRequest.Builder()
            .build()
        mConnectivityManager =
            _mActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager


        // Called from each onResume and paired with the unregister call in onPause.
        mConnectivityManager?.registerNetworkCallback(request, mNetworkCallback)
    }

    open fun initView() {
        mAppToolbar = findViewById(R.id.toolbar) as AppToolbar?

        ImmersionBar.with(this).titleBar(R.id.status_bar).init()
        // The toolbar's navigation icon acts as a back press.
        mAppToolbar?.setNavigationOnClickListener {
            _mActivity.onBackPressedSupport()
        }
    }

    /**
     * NullPointerException and VerifyException are only printed and CmdException is ignored. For
     * any other throwable, only errorCode 79 shows throwableContent as a toast, and only when it
     * is non-null.
     */
    override fun showError(errorCode: Int, throwableContent: String?, throwable: Throwable?) {
        when (throwable) {
            is NullPointerException -> {
                throwable.printStackTrace()
            }

            is VerifyException -> {
                throwable.printStackTrace()
            }

            is CmdException -> {

            }

            else -> {
                when (errorCode) {
                    79 -> {
                        throwableContent?.also {
                            ToastUtil.show(_mActivity, it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only loading code 31 is handled; showing builds the dialog first if needed.
     */
    override fun showLoading(loading: Int, isShow: Boolean) {
        when (loading) {
            31 -> {
                if (isShow) {
                    initDialog()
                    alertDialog?.show()
                } else {
                    alertDialog?.dismiss()
                }
            }
        }
    }


    /**
     * ############fragment生命周期相关#############
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mServicePackage = _mActivity?.packageName
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(getLayout(), container, false)

        return mView
    }

    override fun onStart() {
        super.onStart()
        // The service is bound only while DeviceMessageService runs.
        if (isServiceRunning(DeviceMessageService::class.java.name)) {
            if (userListener()) {
                //开启服务
                mIntent.action = "android.intent.action.SocketService"
                mIntent.setPackage(mServicePackage)

                // BIND_AUTO_CREATE starts the service if needed. onServiceConnected arrives later,
                // so mSocketService can still be null during the first onResume.
                _mActivity.bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
            }

        }

    }

    override fun onResume() {
        super.onResume()
        if (isServiceRunning(DeviceMessageService::class.java.name)) {
            // Network watching depends only on the service running, not on userListener.
            initNetState()
        }

        if (userListener()) {
            if (isServiceRunning(DeviceMessageService::class.java.name)) {
                if (!mSocketIsRegister) {
                    // Restores the registration that onPause or onSupportInvisible removed.
                    mSocketIsRegister = mSocketService?.registerCallback(mServiceCallback) ?: false
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // unregisterNetworkCallback throws if the callback was never registered, e.g. when the
            // service was not running in onResume; that case is ignored.
            mConnectivityManager?.unregisterNetworkCallback(mNetworkCallback)
        } catch (_: Exception) {
        }
        if (userListener()) {
            if (isServiceRunning(DeviceMessageService::class.java.name)) {
                // Stops socket results while paused; onResume registers again.
                mSocketService?.unregisterCallback(mServiceCallback)
                mSocketIsRegister = false
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (userListener()) {
            if (isServiceRunning(DeviceMessageService::class.java.name)) {
                try {
                    if (mServiceIsBind) {
                        // Skipped when no connection was ever made, because mServiceIsBind would
                        // be false.
                        _mActivity.unbindService(mServiceConnection)
                        mServiceIsBind = false
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Hidden fragments stop receiving socket results, mirroring onPause.
     */
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        if (userListener()) {
            if (isServiceRunning(DeviceMessageService::class.java.name)) {
                mSocketService?.unregisterCallback(mServiceCallback)
                mSocketIsRegister = false
            }
        }
    }

    /**
     * Visible again, so the callback is registered unless it already is.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        if (userListener()) {
            if (isServiceRunning(DeviceMessageService::class.java.name)) {
                if (!mSocketIsRegister) {
                    mSocketIsRegister = mSocketService?.registerCallback(mServiceCallback) ?: false
                }
            }
        }
    }

    /**
     * Subclasses overriding this should call super to keep the shared handling. For cmd "3020",
     * status "3" or "6" calls backHome, and "9" or "10" show the sd_insert or sd_remove toast.
     */
    open fun onReceive(commonInfo: CommonInfo) {
        when (commonInfo.cmd) {
            "3020" -> {
                commonInfo.status?.apply {
                    when (this) {
                        "3", "6" -> {
                            this@BaseMVPFragment.backHome()
                        }
                        "9" -> {
                            ToastUtil.show(requireContext(), getString(R.string.sd_insert))
                        }
                        "10" -> {
                            ToastUtil.show(requireContext(), getString(R.string.sd_remove))
                        }
                    }
                }
            }
        }
        showDebugLog(commonInfo.toString())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the view exists, so the toolbar and status bar lookups can find their views.
        initView()
    }


    /**
     * ########### Handler ###########
     */

    object MainHandlerHolder {

        /**
         * A nested handler holds the fragment only weakly, so queued messages do not keep a
         * destroyed fragment in memory.
         */
        class FragmentHandler<V : MvpView, P : MvpPresenter<V>>(frag: BaseMVPFragment<V, P>) :
            Handler(
                Looper.getMainLooper()
            ) {

            /**
             * The WeakReference is created on first access.
             */
            private val fragmentRefLazy = lazy { WeakReference(frag) }

            private fun getFragmentRef(): WeakReference<BaseMVPFragment<V, P>> {
                return fragmentRefLazy.value
            }

            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // Messages arriving after the fragment has been collected are dropped.
                val fragment = getFragmentRef().get() ?: return
                when (msg.what) {
                    1 -> {
                        // what=1 is sent only by onSocketResult, which always puts a CommonInfo in
                        // obj.
                        val communicationBaseInfo = msg.obj as CommonInfo
                        fragment.onReceive(communicationBaseInfo)
                    }
                    2 -> {
                        fragment.backHome()
                    }
                }
            }
        }
    }
}
