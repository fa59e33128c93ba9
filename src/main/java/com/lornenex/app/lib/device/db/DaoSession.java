package com.lornenex.app.lib.device.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.lornenex.app.lib.device.module.DeviceFileInfo;
import com.lornenex.app.lib.device.module.DeviceInfo;
import com.lornenex.app.lib.device.module.FWVersionInfo;
import com.lornenex.app.lib.device.module.FilePageInfo;
import com.lornenex.app.lib.device.module.GroupInfo;
import com.lornenex.app.lib.device.module.QueryLog;
import com.lornenex.app.lib.device.module.DeviceManagerInfo;
import com.lornenex.app.lib.device.module.DeviceVersionInfo;
import com.lornenex.app.lib.device.module.DeviceWiFiInfo;
import com.lornenex.app.lib.device.module.DvrInfoCmdInfo;

/**
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig deviceFileInfoDaoConfig;
    private final DaoConfig deviceInfoDaoConfig;
    private final DaoConfig fWVersionInfoDaoConfig;
    private final DaoConfig filePageInfoDaoConfig;
    private final DaoConfig groupInfoDaoConfig;
    private final DaoConfig queryLogDaoConfig;
    private final DaoConfig deviceManagerInfoDaoConfig;
    private final DaoConfig deviceVersionInfoDaoConfig;
    private final DaoConfig deviceWiFiInfoDaoConfig;
    private final DaoConfig dvrInfoCmdInfoDaoConfig;

    private final DeviceFileInfoDao deviceFileInfoDao;
    private final DeviceInfoDao deviceInfoDao;
    private final FWVersionInfoDao fWVersionInfoDao;
    private final FilePageInfoDao filePageInfoDao;
    private final GroupInfoDao groupInfoDao;
    private final QueryLogDao queryLogDao;
    private final DeviceManagerInfoDao deviceManagerInfoDao;
    private final DeviceVersionInfoDao deviceVersionInfoDao;
    private final DeviceWiFiInfoDao deviceWiFiInfoDao;
    private final DvrInfoCmdInfoDao dvrInfoCmdInfoDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        deviceFileInfoDaoConfig = daoConfigMap.get(DeviceFileInfoDao.class).clone();
        deviceFileInfoDaoConfig.initIdentityScope(type);

        deviceInfoDaoConfig = daoConfigMap.get(DeviceInfoDao.class).clone();
        deviceInfoDaoConfig.initIdentityScope(type);

        fWVersionInfoDaoConfig = daoConfigMap.get(FWVersionInfoDao.class).clone();
        fWVersionInfoDaoConfig.initIdentityScope(type);

        filePageInfoDaoConfig = daoConfigMap.get(FilePageInfoDao.class).clone();
        filePageInfoDaoConfig.initIdentityScope(type);

        groupInfoDaoConfig = daoConfigMap.get(GroupInfoDao.class).clone();
        groupInfoDaoConfig.initIdentityScope(type);

        queryLogDaoConfig = daoConfigMap.get(QueryLogDao.class).clone();
        queryLogDaoConfig.initIdentityScope(type);

        deviceManagerInfoDaoConfig = daoConfigMap.get(DeviceManagerInfoDao.class).clone();
        deviceManagerInfoDaoConfig.initIdentityScope(type);

        deviceVersionInfoDaoConfig = daoConfigMap.get(DeviceVersionInfoDao.class).clone();
        deviceVersionInfoDaoConfig.initIdentityScope(type);

        deviceWiFiInfoDaoConfig = daoConfigMap.get(DeviceWiFiInfoDao.class).clone();
        deviceWiFiInfoDaoConfig.initIdentityScope(type);

        dvrInfoCmdInfoDaoConfig = daoConfigMap.get(DvrInfoCmdInfoDao.class).clone();
        dvrInfoCmdInfoDaoConfig.initIdentityScope(type);

        deviceFileInfoDao = new DeviceFileInfoDao(deviceFileInfoDaoConfig, this);
        deviceInfoDao = new DeviceInfoDao(deviceInfoDaoConfig, this);
        fWVersionInfoDao = new FWVersionInfoDao(fWVersionInfoDaoConfig, this);
        filePageInfoDao = new FilePageInfoDao(filePageInfoDaoConfig, this);
        groupInfoDao = new GroupInfoDao(groupInfoDaoConfig, this);
        queryLogDao = new QueryLogDao(queryLogDaoConfig, this);
        deviceManagerInfoDao = new DeviceManagerInfoDao(deviceManagerInfoDaoConfig, this);
        deviceVersionInfoDao = new DeviceVersionInfoDao(deviceVersionInfoDaoConfig, this);
        deviceWiFiInfoDao = new DeviceWiFiInfoDao(deviceWiFiInfoDaoConfig, this);
        dvrInfoCmdInfoDao = new DvrInfoCmdInfoDao(dvrInfoCmdInfoDaoConfig, this);

        registerDao(DeviceFileInfo.class, deviceFileInfoDao);
        registerDao(DeviceInfo.class, deviceInfoDao);
        registerDao(FWVersionInfo.class, fWVersionInfoDao);
        registerDao(FilePageInfo.class, filePageInfoDao);
        registerDao(GroupInfo.class, groupInfoDao);
        registerDao(QueryLog.class, queryLogDao);
        registerDao(DeviceManagerInfo.class, deviceManagerInfoDao);
        registerDao(DeviceVersionInfo.class, deviceVersionInfoDao);
        registerDao(DeviceWiFiInfo.class, deviceWiFiInfoDao);
        registerDao(DvrInfoCmdInfo.class, dvrInfoCmdInfoDao);
    }

    public void clear() {
        deviceFileInfoDaoConfig.clearIdentityScope();
        deviceInfoDaoConfig.clearIdentityScope();
        fWVersionInfoDaoConfig.clearIdentityScope();
        filePageInfoDaoConfig.clearIdentityScope();
        groupInfoDaoConfig.clearIdentityScope();
        queryLogDaoConfig.clearIdentityScope();
        deviceManagerInfoDaoConfig.clearIdentityScope();
        deviceVersionInfoDaoConfig.clearIdentityScope();
        deviceWiFiInfoDaoConfig.clearIdentityScope();
        dvrInfoCmdInfoDaoConfig.clearIdentityScope();
    }

    public DeviceFileInfoDao getDeviceFileInfoDao() {
        return deviceFileInfoDao;
    }

    public DeviceInfoDao getDeviceInfoDao() {
        return deviceInfoDao;
    }

    public FWVersionInfoDao getFWVersionInfoDao() {
        return fWVersionInfoDao;
    }

    public FilePageInfoDao getFilePageInfoDao() {
        return filePageInfoDao;
    }

    public GroupInfoDao getGroupInfoDao() {
        return groupInfoDao;
    }

    public QueryLogDao getQueryLogDao() {
        return queryLogDao;
    }

    public DeviceManagerInfoDao getDeviceManagerInfoDao() {
        return deviceManagerInfoDao;
    }

    public DeviceVersionInfoDao getDeviceVersionInfoDao() {
        return deviceVersionInfoDao;
    }

    public DeviceWiFiInfoDao getDeviceWiFiInfoDao() {
        return deviceWiFiInfoDao;
    }

    public DvrInfoCmdInfoDao getDvrInfoCmdInfoDao() {
        return dvrInfoCmdInfoDao;
    }

}
