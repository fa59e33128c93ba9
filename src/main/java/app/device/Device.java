/*
 * Models one camera and its app-side state: identity, login, storage, SIM and stream capabilities,
 * plus a relay tree of parentDev and children links. addChild, setParentDev and setParentMac keep
 * that tree in step, and getRootDevice, getTopDev and resolveTopDevice walk it to choose the
 * device to act on. Command transports are cached per stream index in streams: getOrCreateStream
 * creates them, reinitStream re-points the main one, and stopAllStreams stops them. Many
 * capability checks hand off to parentDev when the device is an unknown relay child. equals and
 * hashCode use only bssid, so duplicate checks and removals in children go by bssid.
 */
package app.device;

import android.util.SparseArray;

import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.core.AppServices;
import app.net.DeviceInfo2;
import model.TransportParams;
import app.playback.StateToggle;
import config.Constants;
import app.service.ProtocolManager;
import app.transport.base.BaseTransport;
import transport.CmdTransport;
import app.transport.base.TransportFactory;
import app.update2.UpdateInfo;
import app.util.VersionUtils;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.function.FunctionUtils;
import errors.MessageException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device extends DeviceInfo2 {
    /**
     * CHANNEL_MAIN and CHANNEL_SUB are the keys used in streams; only the main index gets address
     * and port from getOrCreateStream.
     */
    public static int CHANNEL_MAIN = 1;// 主码流/主视频
    public static int CHANNEL_SUB = 3;// 次码流/副视频
    /**
     * Values for role; isRelayDevice and isUnknownDevice test only ROLE_RELAY.
     */
    public static int ROLE_ROOT = 1;
    public static int ROLE_RELAY = 2;

    public int sessionId = -1;
    /**
     * 设备的uuid
     */
    public String devUuid = "";

    /**
     * Returns false for null or a string the pattern rejects. On a match the sixth capture group
     * is read as hexadecimal and must equal 0x32: a group of "32" gives 50 and true, "33" gives 51
     * and false. isPendingLogin applies this to devUuid.
     */
    public static boolean matchesVersionCode(String version2) {
        if (version2 == null) {
            return false;
        }
        Pattern pattern = Pattern.compile("");
        Matcher matcher = pattern.matcher(version2);
        if (matcher.matches()) {
            String type = matcher.group(6);
            // A group holding characters that are not hexadecimal makes parseInt throw
            // NumberFormatException.
            int versionValue = Integer.parseInt(type, 16);
            return versionValue == 0x32;
        } else {
            return false;
        }
    }

    /**
     * getShowName uses a non-empty alias before falling back to getConnectAddress.
     */
    public String alias;

    /**
     * 设备的用户昵称
     */
    public String nickName = "";

    public long updateTime;

    /**
     * 设备的序列号
     */
    public String serialNo = "";
    /**
     * 设备名称
     */
    public String deviceName = "";

    /**
     * 设备的ip地址
     */
    public String ipAddr = null;
    /**
     * 设备参数信息 {@link DeviceParams}
     */
    public DeviceParams params = new DeviceParams();
    /**
     * 设备标签值 {@link ValueHolder}
     */
    public ValueHolder label = new ValueHolder();
    /**
     * 设备远程文件资源信息状态 {@link RemoteResStatis}
     */
    public RemoteResStatis status = new RemoteResStatis();
    /**
     * ipc远程文件详细信息 {@link FileInfo}
     */
    public FileInfo fileInfo = new FileInfo();
    public List<FileInfo> fileList;
    /**
     * 是否配置过设备参数
     */
    public boolean hasConfig = false;
    public int connectState;
    /**
     * 是否需要同步参数给设备
     */
    public boolean needDown = false;
    /**
     * 是否支持分享功能
     */
    public boolean isSupportShare = false;
    public boolean autoReplay = false;
    /**
     * 是否正在下载文件
     */
    public boolean downloading = false;

    /**
     * 登录密码
     */
    public String loginPassword = "";
    /**
     * 用户名（APP）
     */
    public String userName = "admin";
    /**
     * 设备类型
     */
    public int devType = 1;
    /**
     * 登录用户名（设备）
     */
    public String loginName = "admin";
    /**
     * 添加设备时间
     */
    public long equipTime = System.currentTimeMillis();
    /**
     * 设备版本号
     */
    public String version = "";
    /**
     * 设备版本号扩展标记
     */
    public String eDogExtra = "";
    /**
     * 设备版本信息扩展
     */
    public int extraFlag = 0;
    /**
     * wifi网络ssid<br>
     */
    public String ssid;
    /**
     * 第三方接入设备的ssid
     */
    public String thirdSsid;
    /**
     * 硬件别名
     */
    public String hardwareId;
    /**
     * 要过滤掉的前缀
     */
    public String filtedWifiHead = "";
    /**
     * 设备的网络连接模式
     */
    public int connectMode = 1;
    /**
     * 效验密码
     */
    public boolean loginCheck = false;
    /**
     * 是否是第三方的设备
     */
    public boolean thirdSupport = false;
    /**
     * 是否是上次登录的
     */
    public boolean lastLogin = false;
    /**
     * 设备模式，1为主设备
     */
    public int mode;
    /**
     * 中继角色，{@link #ROLE_ROOT} 或 {@link #ROLE_RELAY}
     */
    public int role;
    /**
     * 网络连接参数能力
     */
    public StreamParams capacity = new StreamParams();
    /**
     * 设备的bssid地址信息
     */
    public String bssid;
    /**
     * 功能配置
     */
    public StateToggle config = new StateToggle();
    // 云连接需要用到
    public String bindedPhoneFlag = " ";
    public String serialNumber;

    /**
     * 是否允许自动重连
     */
    public boolean needAutoReconnect = true;
    /**
     * 是否自动下载
     */
    public boolean autoDown = false;
    public int localFileNum;
    /**
     * 实时远程文件个数
     */
    public int remoteFileNum;
    public int currentRate;
    public long avgSpeed;
    public long totalTime;
    public long totalMileage;
    public String statsInfo;

    /**
     * 存储卡状态值： 请使用{@link #getSdcardState()}
     */
    public int sdcardState = 0;

    /**
     * 连接等级<br>
     */
    public int loginLevel = 0;
    /**
     * 设备wifi Mac地址
     */
    public String macAddr = "";
    /**
     * 设备运行时间
     */
    public int runTime;
    /**
     * 是否已经连接
     */
    public boolean isConnected = false;
    /**
     * router 验证是否通过
     */
    public boolean routerAuthValid = true;

    /**
     * 是否合法的
     */
    public boolean isLegal = true;
    public String legalInfo;
    public String eDogVersion;
    /**
     * 扩展版本字符串
     */
    public String extraTag = "";
    public String thirdDeviceBssid;
    public String thirdAlias;
    public boolean hasSimCard = false;
    /**
     * 是否需要刷新
     */
    public boolean forceRefresh = false;
    /**
     * 对于中继设备，其所有子设备列表
     */
    public List<Device> children = new ArrayList<>();
    /**
     * 直播设备描述
     */
    public VodDevice vodDevice = new VodDevice();
    /**
     * 内置网卡卡参数
     */
    public SimCardParamInfo simCardInfo = new SimCardParamInfo();
    public long lastSeen;
    /**
     * 当前的会话状态
     */
    public int sessionState = 0;
    /**
     * 视频流类型 1--主码流，3--副码流
     */
    public int streamIndex = 1;
    /**
     * 重连次数
     */
    public int reconnectTimes = 1;

    // 预览相关----------------------------------------------
    public String rtspUrl;
    /**
     * 正在切换直连/智能盒连接（设置页）
     */
    public boolean isIovSwitching = false;
    public boolean isIpConflict = false;
    /** The camera keeps users, one of them its default (main) user. */
    public boolean supportUserManage;
    /** The default user's name as the camera last reported it; a blank name is none. */
    public String defaultUser = "";
    // --------------------------------------------------
    /**
     * 上次访问时间点
     */
    public long lastAccessDate;
    public String thirdName;
    public String model;
    public int workingStatus = 0;
    /**
     * multi-stream communication.
     * <table>
     * <tr><td>index</td><td>stream type</td></tr>
     * <tr><td>1</td><td>main stream</td></tr>
     * <tr><td>3</td><td>sub stream</td></tr>
     * </table>
     */
    public SparseArray<CmdTransport> streams = new SparseArray<>();

    /**
     * True only when the model check passes and VersionUtils.isVersionMatch accepts version.
     */
    public boolean isCustomBrand() {
        return ("".equalsIgnoreCase(model) || "".equalsIgnoreCase(model)) && VersionUtils.isVersionMatch(version, "");
    }

    /**
     * 按型号、版本及添加时间，或按升级信息判断是否旧设备
     */
    public boolean isLegacyDevice() {
        // True either for the model and version check together with equipTime before the fixed
        // cutoff 1459440000000 ms, or when the update manager holds an UpdateInfo for this device
        // with downLoadStatus 10. Because && binds tighter than ||, the update check stands on its
        // own.
        VLog.d("Device", "model:" + model + " version:" + version + " equipTime:" + equipTime);
        // The lookup runs before the expression, so the update manager is always queried, even
        // when the first clause already decides.
        UpdateInfo info = AppServices.getInstance().updateManager.findDevUpdateInfo(this);
        return ("".equalsIgnoreCase(model) || "".equalsIgnoreCase(model)) && VersionUtils.isVersionMatch(version, "")
                && equipTime < 1459440000000L || info != null && info.downLoadStatus == 10;
    }

    /**
     * 已登录且设备已被其他手机绑定
     */
    public boolean isBoundToOtherPhone() {
        // Needs a logged-in account, a bindedPhoneFlag that is non-empty and not the literal text
        // "null", and a flag that differs from this phone's device id.
        return AppServices.getInstance().accountService.isLogon() && !StringUtils.isEmpty(bindedPhoneFlag) && !"null".equals(bindedPhoneFlag)
                && !isBoundToThisPhone();
    }

    /**
     * 是否未知设备：中继子设备，或型号、ssid符合特定标识
     *
     * @return <b>true</b>:未知设备
     */
    public boolean isUnknownDevice() {
        // True for a relay child with a parent, for the model check, or for an ssid ending in
        // _ddp_rear. Storage checks treat such devices as fine, and several capability checks
        // defer to their parent.
        return (role == ROLE_RELAY && parentDev != null) || "".equals(model) || (ssid != null && ssid.endsWith("_ddp_rear"));
    }

    public boolean isAllowed() {
        // The condition is (isUnknownDevice() && parentDev != null), and in that case the parent
        // decides. Otherwise accessFlag 1 gives false, accessFlag 0 gives the negation of
        // DeviceSupport.isHeaderMatched, and any other flag gives true.
        return isUnknownDevice() && parentDev != null ? parentDev.isAllowed() : accessFlag == 1 ? false : accessFlag == 0 ? !DeviceSupport.isHeaderMatched(this) : true;
    }

    /**
     * 是否存储卡状态正常
     */
    public boolean isStorageOk() {
        if (isUnknownDevice()) {
            // An unknown device returns true whatever sdcardState holds.
            return true;
        } else {
            // States 0, 1, 4 and 5 count as OK. isStorageAvailable accepts the same states except
            // 1, so a card in state 1 is OK but not available.
            return sdcardState == 0 || sdcardState == 1 || sdcardState == 4 || sdcardState == 5;
        }
    }

    /**
     * 是否存储卡可用
     */
    public boolean isStorageAvailable() {
        if (isUnknownDevice()) {
            return true;
        } else {
            return sdcardState == 0 || sdcardState == 4 || sdcardState == 5;
        }
    }

    public Device() {

    }

    public Device(String inet) {
        // Goes through setIpAddr, so a host name passed here is resolved by InetAddress on the
        // calling thread.
        setIpAddr(inet);
    }

    @Override
    public InetAddress getAddress() {
        // address is set only through setIpAddr, so it follows the last ip that resolved or was
        // cleared.
        return address;
    }

    public boolean isThirdDevice() {
        // An unknown device with a parent is judged by the parent's model.
        String modelName = isUnknownDevice() && parentDev != null ? parentDev.model : model;

        return DeviceSupport.isAlwaysSupported(modelName);
    }

    public boolean isGroupOneModel() {
        return DeviceSupport.isSupport1296P(model);
    }

    public boolean isGroupTwoModel() {
        return DeviceSupport.isSupport2K(model);
    }

    public boolean isGroupThreeModel() {
        return DeviceSupport.isSupport2KPlus(model);
    }

    /**
     * 是否支持子码流
     *
     * @return
     */
    public boolean isSmallStreamSupported() {
        return capacity.smallStreamFlag;
    }

    /**
     * Keeps ipAddr and address together: a null or blank ip clears address, otherwise
     * InetAddress.getByName resolves it. On UnknownHostException the error is logged, ipAddr
     * already holds the new text, and address keeps its previous value.
     */
    public void setIpAddr(String ip) {
        ipAddr = ip;
        if (ip != null && ip.trim().length() > 0) {
            try {
                address = InetAddress.getByName(ipAddr);
            } catch (UnknownHostException e) {
                VLog.e("Device", e);
            }
        } else {
            address = null;
        }
    }

    public boolean hasNetworkMode() {
        // Any wifiMode above 0 counts as having a network mode.
        return capacity.wifiMode > 0;
    }

    public boolean isMobileNetwork() {
        // Only networkType 2 counts as mobile.
        return capacity.networkType == 2;
    }

    /**
     * 是否支持云连接
     *
     * @return
     */
    public boolean isSupportCloud() {
        VLog.v("Device", "isSupportCloudConnect simCardParamInfo.simSupport = " + this.ssid + " " + simCardInfo.simSupport + ", simCardParamInfo.plugstatus = " + simCardInfo.plugstatus);
        // isSupportCloud, isSupportRemoteVideo and isSupportSim apply the same test, simSupport 1
        // and plugstatus 1, and differ only in what they log.
        return simCardInfo.simSupport == 1 && simCardInfo.plugstatus == 1;

    }

    /**
     * 是否支持远程回看/分享
     */
    public boolean isSupportDownload() {
        // An unknown device with a parent reports its parent's MP4 support.
        if (isUnknownDevice() && parentDev != null) {
            return DeviceSupport.isMp4Supported(parentDev);
        } else {
            return DeviceSupport.isMp4Supported(this);
        }
    }

    /**
     * 是否支持裁剪
     */
    public boolean isSupportCropRecord() {
        if (isUnknownDevice() && parentDev != null) {
            return parentDev.isSupportCropRecord();
        } else {
            // Supported unless FunctionUtils lists the normalized model as lacking
            // function_support_record_croping.
            return !FunctionUtils.isNotSupprotFunction(DeviceSupport.normalizeModelName(model), "function_support_record_croping");
        }
    }

    /**
     * 是否支持远程视频
     *
     * @return {@code true} 支持
     */
    public boolean isSupportRemoteVideo() {
        VLog.v("Device", "isSupportRemoteVedio simCardParamInfo.simSupport = " + simCardInfo.simSupport + ", simCardParamInfo.plugstatus = " + simCardInfo.plugstatus);
        return simCardInfo.simSupport == 1 && simCardInfo.plugstatus == 1;

    }

    /**
     * 是否已经支持SIM卡
     *
     * @return 是否支持，{@code true} 支持
     */
    public boolean isSupportSim() {
        VLog.v("Device", "device = " + ssid + ", isSupportSim simCardParamInfo.simSupport = " + simCardInfo.simSupport + ", simCardParamInfo.plugstatus = " + simCardInfo.plugstatus);
        return simCardInfo.simSupport == 1 && simCardInfo.plugstatus == 1;
    }

    /**
     * 中继设备当前是否已经联通
     *
     * @return
     */
    public boolean isRelayConnected() {
        // The order of checks matters. A connected parent wins even when this device is offline.
        // Otherwise this device must itself be connected and at least one child must be connected
        // too. A connected root with no connected child returns false.
        if (!hasRelation()) {
            return false;
        }
        if (parentDev != null && parentDev.isConnected) {
            return true;
        }
        if (!isConnected) {
            return false;
        }
        if (!children.isEmpty()) {
            for (Device dev : children) {
                if (dev.isConnected) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isMainType() {
        // Only mode 1 counts as the main type.
        return mode == 1 ? true : false;
    }

    /**
     * 获取指定流类型的传输层
     *
     * @param streamType such as {@link Device#CHANNEL_MAIN}.
     * @return
     * @see TransportFactory#create(int)
     */
    public CmdTransport getOrCreateStream(int streamType) throws MessageException {
        // Creates and caches a transport per stream index on first use. CHANNEL_MAIN is
        // initialised with the command prefix for accessFlag, ipAddr and DEFAULT_PORT; CHANNEL_SUB
        // is created without init. For any other index t stays null and null is stored, so such
        // calls keep returning null.
        CmdTransport t = streams.get(streamType);
        if (t == null) {
            if (streamType == Device.CHANNEL_MAIN) {
                t = TransportFactory.create(streamType);
                TransportParams param = new TransportParams();
                param.commandPrefix = ProtocolManager.getInstance().getCommandPrefix(accessFlag);
                param.ip = ipAddr;
                param.port = Constants.DEFAULT_PORT;
                t.init(param);
            } else if (streamType == Device.CHANNEL_SUB) {
                t = TransportFactory.create(streamType);
            }
            streams.put(streamType, t);
        } else {
            // For a cached transport, a non-empty ipAddr that differs from the transport's
            // connection ip triggers reinitStream. The same transport object is then reused with
            // the new parameters.
            if (!StringUtils.isEmpty(ipAddr)) {
                if(t.getConInfo() != null){
                    if (!ipAddr.equals(t.getConInfo().ip)) {
                        /*ip 发生变化的情况下，更新底层的接口*/
                        reinitStream(streamType);
                    }
                }
            }
        }

        return t;
    }

    /**
     * 重新初始化主码流的传输层
     *
     * @param streamType
     */
    public void reinitStream(int streamType) throws MessageException {
        // Only an existing main-stream transport is re-initialised; a missing transport or any
        // other index does nothing. setParentDev and setParentMac call this after clearing ipAddr.
        CmdTransport t = streams.get(streamType);
        if (t != null && streamType == Device.CHANNEL_MAIN) {
            TransportParams param = new TransportParams();
            param.commandPrefix = ProtocolManager.getInstance().getCommandPrefix(accessFlag);
            param.ip = ipAddr;
            param.port = Constants.DEFAULT_PORT;
            t.init(param);
        }
    }

    /**
     * get the URL for basic file operating.
     *
     * @param filePath
     * @return
     */
    public String buildUrl(String filePath) {
        VLog.v("Device","params.isSmallStreamPlaying："+params.audioRecord+",issuportSmallStream="+isSmallStreamSupported());
        if(params.audioRecord && isSmallStreamSupported()){
            String[] videopath = filePath.split("\\.");
            if(videopath!=null && videopath.length>1){
                return "http://" + ipAddr + ":" + Constants.DEFAULT_PORT + "/" + videopath[0] + "" + videopath[1];
            }else{
                return "http://" + ipAddr + ":" + Constants.DEFAULT_PORT + "/" + filePath;
            }

        }else{
            return "http://" + ipAddr + ":" + Constants.DEFAULT_PORT + "/" + filePath;
        }
    }

    public Device getFirstChild() {
        // A device that only has a parent has an empty children list, so this returns null for it.
        if (hasRelation()) {
            List<Device> child = children;
            if (child != null && !child.isEmpty()) {
                for (Device dev : child) {
                    if (dev != null) {
                        return dev;
                    }
                }
            }
        }
        return null;
    }

    public int getSdcardState() {
        return sdcardState;
    }

    /**
     * 是否有最后录像时间
     *
     * @return
     */
    public boolean hasStorageSpace() {
        // Reports whether a last record time has been set (lastRecordTime > 0); free space is not
        // read.
        return params.lastRecordTime > 0;
    }

    /**
     * 获取显示的连接地址<br>
     * 优先使用deviceName，其次ssid，最后ipAddr
     *
     * @return
     */
    public String getConnectAddress() {
        // An unknown child shows its parent's address. Otherwise the order is deviceName, then
        // ssid with the model prefix stripped by DeviceSupport, then ipAddr, which may be null.
        if (isUnknownDevice() && parentDev != null) {
            return parentDev.getConnectAddress();
        }
        if (!StringUtils.isEmpty(deviceName)) {
            return deviceName;
        } else {
            String ssidTemp;
            if (StringUtils.isEmpty(ssid)) {
                ssidTemp = ipAddr;
            } else {
                ssidTemp = DeviceSupport.stripModelPrefix(ssid,this);
            }
            return ssidTemp;
        }
    }

    /**
     * Parent in the relay tree. addChild sets it on the child, and setParentDev and setParentMac
     * change or clear it.
     */
    private Device parentDev;

    /**
     * 获取父设备
     *
     * @return
     */
    public Device getParentDev() {
        return parentDev;
    }

    /**
     * 中继设备、子设备互相关联时用到
     *
     * @param dev
     */
    public void addChild(Device dev) {
        // null and this device are ignored. The child's parentMac is set to this macAddr even when
        // the child is already present. Duplicates are found by equals, that is by bssid, so a
        // second Device with the same bssid is not added and keeps its old parentDev.
        if (dev != null && dev != this) {
            dev.parentMac = macAddr;

            boolean found = false;
            for (Device child : children) {
                if (dev.equals(child)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                dev.parentDev = this;
                children.add(dev);
            }
        }
    }

    /**
     * 设置父节点
     *
     * @param parent
     */
    public void setParentDev(Device parent) {
        // Leaves the old parent's children first; List.remove matches by equals, which compares
        // bssid. Setting a non-null parent here does not add this device to parent.children; only
        // addChild does that.
        if (parentDev != null && parentDev != parent) {
            parentDev.children.remove(this);
        }

        parentDev = parent;
        // Clearing the parent also clears parentMac and ipAddr and re-initialises the main
        // transport with the blank ip. A MessageException there is only logged.
        if (parent == null) {
            parentMac = null;
            this.setIpAddr("");

            try {
                this.reinitStream(Device.CHANNEL_MAIN);
            } catch (MessageException e) {
                VLog.e("Device", e.toString());
            }
        }
    }

    private String parentMac;

    /**
     * 获取父设备Mac
     *
     * @return
     */
    public String getParentMac() {
        return parentMac;
    }

    /**
     * 设置父结点的Mac
     *
     * @param parent
     */
    public void setParentMac(String parent) {
        // A non-empty mac is only stored. A null or empty mac detaches the device the same way
        // setParentDev(null) does.
        parentMac = parent;
        if (parent == null || parent.isEmpty()) {
            if (parentDev != null) {
                parentDev.children.remove(this);
            }

            parentDev = null;
            this.setIpAddr("");

            try {
                this.reinitStream(Device.CHANNEL_MAIN);
            } catch (MessageException e) {
                VLog.e("Device", e.toString());
            }
        }
    }

    /**
     * 是否中继节点
     *
     * @return
     */
    public boolean isRelayDevice() {
        // Requires some parent or child link as well as role ROLE_RELAY.
        return (hasRelation() && role == ROLE_RELAY);
    }

    /**
     * 是否经由摄像头自身的wifi热点（固定地址）连接
     */
    public boolean isCameraMode() {
        // A camera kept from its own Wi-Fi (bssid is its MAC, as isCameraByBssid reads it) has no stored address: it is at the fixed one
        if (StringUtils.isEmpty(ipAddr) && macAddr != null && macAddr.equals(bssid)) setIpAddr(Constants.CAMERA_IP);
        // The line above can set ipAddr as a side effect, which also resolves address through
        // setIpAddr.
        return Constants.CAMERA_IP.equals(ipAddr);
    }

    /**
     * 能否在前后摄像头之间切换：前后摄像头组成中继关系时
     */
    public boolean isSupportSwitch() {
        return isRelayDevice();
    }

    /**
     * 是否中继叶子设备
     *
     * @return {@code true} 是叶子设备
     */
    public boolean isRelayLeaf() {
        return (isRelayDevice() && isLeafNode());
    }

    /**
     * 是否是中继设备的根设备
     *
     * @return
     */
    public boolean isRelayRoot() {
        return (isRelayDevice() && isRootNode());
    }

    /**
     * 是否底层叶子节点，可有父亲，但没有孩子
     *
     * @return
     */
    public boolean isLeafNode() {
        // A device with both a parent and children is neither a leaf nor a root.
        return (parentDev != null && children.size() == 0);
    }

    /**
     * 是否顶层根节点
     *
     * @return
     */
    public boolean isRootNode() {
        return (parentDev == null && children.size() != 0);
    }


    /**
     * 是否存在父、子等关系
     *
     * @return
     */
    public boolean hasRelation() {
        // A parent equal to this device (same bssid) does not count as a relation.
        return (parentDev != null && parentDev.equals(this) == false) || !children.isEmpty();
    }

    public boolean isBoundToThisPhone() {
        if (!AppServices.getInstance().accountService.isLogon()) {
            return false;
        }
        // Exact match of this phone's device id against bindedPhoneFlag.
        return AppServices.getInstance().phoneManager.getDeviceId().equals(bindedPhoneFlag);
    }

    /**
     * 按连接状态更新顶层设备
     *
     * @return
     * @see #getTopDev()
     * @see #getRootDevice()
     */
    public Device resolveTopDevice() {
        // Picks the top device by connection: a connected parent first, then the first connected
        // child, otherwise this device. The chosen parent or child also gets itself as its own
        // topDev. Only those two branches post message 265221 with the new top through
        // deviceManager.
        if (!hasRelation()) {
            return this;
        }

        if (parentDev != null && parentDev.isConnected) {
            parentDev.setTopDev(parentDev);//设置父设备为顶层设备
            setTopDev(parentDev);
            //顶层设备变化后，发送通知
            AppServices.getInstance().deviceManager.sendMessage(265221, topDev);
        } else if (isConnected) {
            for (Device dev : children) {
                if (dev.isConnected) {
                    dev.setTopDev(dev);
                    setTopDev(dev);
                    //顶层设备变化后，发送通知
                    AppServices.getInstance().deviceManager.sendMessage(265221, topDev);
                    return topDev;
                }
            }
            // Reached when this device is connected but none of its children is; it becomes top
            // without a notification.
            setTopDev(this);
        } else {
            setTopDev(this);
        }
        return topDev;
    }

    public String getShowName() {
        if (!StringUtils.isEmpty(alias)) {
            return alias;
        }
        return getConnectAddress();
    }

    /**
     * 获取根部设备，<br>
     * 无关联设备，则返回自已<br>
     * 中继设备，则按照父亲的逻辑查<br>
     *
     * @return
     */
    public Device getRootDevice() {
        // A device with no relations is its own root. A child defers to its parent. A parent that
        // has its own parent is logged as a data error, that link is cut, and this device is
        // returned. A parentless root caches itself in rootDev unless setRootDev already set
        // another device.
        if (!hasRelation()) {
            return this;
        }

        if (parentDev != null) {
            if (parentDev.parentDev != null) {
                VLog.e("Device", "data error : parentDev.parentDev != null parent = " + parentDev.deviceName + ", parentDev.parentDev = " + parentDev.parentDev.deviceName);

                parentDev.parentDev = null;
                return this;

            } else {
                return parentDev.getRootDevice();
            }
        } else {
            if (rootDev == null) {
                rootDev = this;
        }
        }

        return rootDev;
    }

    public void setRootDev(Device top) {
        rootDev = top;
    }

    private Device rootDev;

    /**
     * 断开所有的连接
     */
    public void stopAllStreams() {
        // Stops each cached transport that is a BaseTransport and skips the others. A failing stop
        // is printed and does not end the loop. The cache is not cleared, so getOrCreateStream
        // later returns the stopped objects.
        for (int i = 0, size = streams.size(); i < size; i++) {
            CmdTransport t = streams.valueAt(i);
            try {
                if (t instanceof BaseTransport) {
                    ((BaseTransport) t).stop();
                }
            } catch (MessageException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取顶层设备
     *
     * @return 返回自身或父设备
     */

    public Device getTopDev() {
        // A device with no relations returns itself and caches itself as topDev on first call.
        // With a connected parent the parent's answer is used recursively. Otherwise the topDev
        // last set by resolveTopDevice is returned, defaulting to this device.
        if (!hasRelation()) {
            if (topDev == null) {
                setTopDev(this);
            }
            return this;
        } else if (parentDev != null && parentDev.isConnected) {
            return parentDev.getTopDev();
        } else {
            if (topDev == null) {
                setTopDev(this);
                }
            return topDev;
            }
    }

    /**
     * 设置顶层设备
     *
     * @param dev 设备对象
     */
    public void setTopDev(Device dev) {
        topDev = dev;
    }

    private Device topDev;

    @Override
    public int hashCode() {
        // Built from bssid alone so that it agrees with equals.
        int prime = 31;
        int result = 1;
        result = prime * result + ((bssid == null) ? 0 : bssid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two devices are equal when they are the same class and their bssid values are both null
        // or equal; every other field is ignored.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Device other = (Device) obj;

        if (bssid == null) {
            if (other.bssid != null) {
                return false;
            }
        } else if (!bssid.equals(other.bssid)) {
            return false;
        }


        return true;
    }

    public boolean needReconnect;

    /** This phone logs in as the camera's default user. */
    public boolean isMainUser() {
        // Exact, case-sensitive comparison; a null or blank defaultUser never matches.
        return hasDefaultUser() && defaultUser.equals(loginName);
    }

    public boolean hasDefaultUser() {
        return defaultUser != null && !defaultUser.trim().isEmpty();
    }

    public String getRtspUrl() {
        // The URL is built and cached only for accessFlag 0, from ipAddr and port 8554. For other
        // flags an unset rtspUrl is returned as is. Once cached, later changes to ipAddr are not
        // reflected.
        if (StringUtils.isEmpty(rtspUrl)) {
            if (accessFlag == 0) {
                rtspUrl = "" + ipAddr + ":8554/camera";
            }
        }
        return rtspUrl;
    }

    @Override
    public String toString() {

        return "Device [devUuid=" + devUuid + ", deviceName=" + deviceName + ", cmdPort=" + cmdPort
                + ", isNeedDown=" + needDown + ", isSupportShare=" + isSupportShare + ", userName=" + userName
                + ", devType=" + devType + ", model=" + model + ", version=" + version
                + ", capacity=" + capacity + ", bindedPhoneFlag=" + bindedPhoneFlag + ", bssid=" + bssid
                + ", ssid=" + ssid + ", isLastLogin=" + lastLogin + ", isNeedAutoReConn=" + needAutoReconnect + ", isAutoDown=" + autoDown + ", remoteFileNum=" + remoteFileNum
                + ", currentRate=" + currentRate + ", avgSpeed=" + avgSpeed + ", totalTime=" + totalTime + ", totalMileage=" + totalMileage
                + ", sdcardState=" + sdcardState + ", loginLevel=" + loginLevel + ", macAddr=" + macAddr
                + ", runTime=" + runTime + ", isConnected=" + isConnected + ", isRouterAuthVaild=" + routerAuthValid
                + ", filtedWifiHead=" + filtedWifiHead + ", isLegal=" + isLegal + "" + legalInfo + " ,eDogVersion=" + eDogExtra
                + " ,lastAccessDate=" + lastAccessDate + ", workingStatus=" + workingStatus + " ,thirdDeviceSsid=" + thirdSsid
                + ", thirdDeviceBssid= " + thirdDeviceBssid + " ,ipAddrStr=" + ipAddr + "" + isIpConflict + "]";
    }

    public boolean isNotNormalMode() {
        // Unknown devices and a null params count as not normal; otherwise only gpsStatus 2 counts
        // as normal.
        if (this.isUnknownDevice()) {
            return true;
        } else {
            return params == null ? true : (params.gpsStatus == 2 ? false : true);
        }
    }
    /**
     * bssid与Mac地址一致时判定为ipc，并清空ip地址
     */
    public boolean isCameraByBssid() {
        // When bssid and macAddr are both present and equal, ipAddr is cleared directly, so
        // address is left as it was, and the global AppConfig.alarmMode is switched off.
        boolean isCamearDevice = false;
        if (!StringUtils.isEmpty(bssid) && !StringUtils.isEmpty(macAddr)) {
            isCamearDevice = macAddr.equals(bssid) ? true : false;
        }
        if (isCamearDevice) {
            ipAddr = "";
            AppConfig.alarmMode = false;
        }
        VLog.v("Device", "isCameraDeviceByBssid " + isCamearDevice + " ssid=" + ssid + " bssid=" + bssid + " macAddr=" + macAddr);
        return isCamearDevice;
    }

    public boolean hasDeviceCid() {
        // Needs cloud support (SIM supported and plugged in) and a vodDevice whose deviceCId is
        // non-null and passes the replaceBlank check.
        if(isSupportCloud() == false){
            return false;
        }
        if(vodDevice!=null){
            if(vodDevice.deviceCId!=null && "".equals(StringUtils.replaceBlank(vodDevice.deviceCId)) == false){
                return true;
            }
        }
        return false;
    }

    public boolean isPendingLogin() {
        // Only when not in offline mode and cloud is enabled is devUuid checked with
        // matchesVersionCode; otherwise the answer is false.
        if(AppConfig.offlineMode == false && AppConfig.isCloudEnabled()){
            return matchesVersionCode(devUuid);
        }
        return false;
    }

}
