/*
 * Builds one session that holds a DAO for each of seven entity tables over a shared Database. The
 * constructor copies each DAO's config from the supplied map, gives each copy its own identity
 * scope of the requested type, then creates the DAO on that copy and registers it under its entity
 * class, so the session's generic entity calls find the right DAO. clear() empties every scope,
 * and the getters hand out the same DAO instances for the life of the session.
 */
package com.lornenex.app.lib.parse.control.db;

import com.lornenex.app.lib.parse.control.entity.AccSpeedInfo;
import com.lornenex.app.lib.parse.control.entity.GPSInfo;
import com.lornenex.app.lib.parse.control.entity.M7VideoFile;
import com.lornenex.app.lib.parse.control.entity.OBDInfo;
import com.lornenex.app.lib.parse.control.entity.PoseInfo;
import com.lornenex.app.lib.parse.control.entity.VideoParseStateInfo;
import com.lornenex.app.lib.parse.control.entity.VideoTrackInfo;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {
    /**
     * These are per-session copies of the configs. Each one holds the identity scope that caches
     * entities loaded through its DAO, which is why the constructor clones them rather than
     * sharing the map's instances.
     */
    private final DaoConfig accSpeedInfoDaoConfig;
    private final DaoConfig oBDInfoDaoConfig;
    private final DaoConfig poseInfoDaoConfig;
    private final DaoConfig gPSInfoDaoConfig;
    private final DaoConfig m7VideoFileDaoConfig;
    private final DaoConfig videoParseStateInfoDaoConfig;
    private final DaoConfig videoTrackInfoDaoConfig;
    /**
     * There is one DAO per entity, created once in the constructor and returned by the getters
     * below, and each is bound to this session.
     */
    private final AccSpeedInfoDao accSpeedInfoDao;

  private final GPSInfoDao gPSInfoDao;

  private final M7VideoFileDao m7VideoFileDao;

  private final OBDInfoDao oBDInfoDao;

    private final PoseInfoDao poseInfoDao;

  private final VideoParseStateInfoDao videoParseStateInfoDao;

    private final VideoTrackInfoDao videoTrackInfoDao;

    /**
     * The map must hold a config for all seven DAO classes. Configs are cloned and scoped before
     * any DAO is built, because each DAO receives its config at construction. The same
     * IdentityScopeType applies to every table.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        accSpeedInfoDaoConfig = daoConfigMap.get(AccSpeedInfoDao.class).clone();
        accSpeedInfoDaoConfig.initIdentityScope(type);
        gPSInfoDaoConfig = daoConfigMap.get(GPSInfoDao.class).clone();
        gPSInfoDaoConfig.initIdentityScope(type);
        m7VideoFileDaoConfig = daoConfigMap.get(M7VideoFileDao.class).clone();
        m7VideoFileDaoConfig.initIdentityScope(type);
        oBDInfoDaoConfig = daoConfigMap.get(OBDInfoDao.class).clone();
        oBDInfoDaoConfig.initIdentityScope(type);
        poseInfoDaoConfig = daoConfigMap.get(PoseInfoDao.class).clone();
        poseInfoDaoConfig.initIdentityScope(type);
        videoParseStateInfoDaoConfig = daoConfigMap.get(VideoParseStateInfoDao.class).clone();
        videoParseStateInfoDaoConfig.initIdentityScope(type);
        videoTrackInfoDaoConfig = daoConfigMap.get(VideoTrackInfoDao.class).clone();
        videoTrackInfoDaoConfig.initIdentityScope(type);
        accSpeedInfoDao = new AccSpeedInfoDao(accSpeedInfoDaoConfig, this);
        gPSInfoDao = new GPSInfoDao(gPSInfoDaoConfig, this);
        m7VideoFileDao = new M7VideoFileDao(m7VideoFileDaoConfig, this);
        oBDInfoDao = new OBDInfoDao(oBDInfoDaoConfig, this);
        poseInfoDao = new PoseInfoDao(poseInfoDaoConfig, this);
        videoParseStateInfoDao = new VideoParseStateInfoDao(videoParseStateInfoDaoConfig, this);
        videoTrackInfoDao = new VideoTrackInfoDao(videoTrackInfoDaoConfig, this);
        // Registration maps each entity class to its DAO, so base-session methods that take an
        // entity or entity class can dispatch to the right DAO without the caller naming it.
        registerDao(AccSpeedInfo.class, accSpeedInfoDao);
        registerDao(GPSInfo.class, gPSInfoDao);
        registerDao(M7VideoFile.class, m7VideoFileDao);
        registerDao(OBDInfo.class, oBDInfoDao);
        registerDao(PoseInfo.class, poseInfoDao);
        registerDao(VideoParseStateInfo.class, videoParseStateInfoDao);
        registerDao(VideoTrackInfo.class, videoTrackInfoDao);
    }

    /**
     * Empties each table's identity scope, so entities cached in this session are dropped and
     * later loads read rows fresh from the database. The stored rows are not touched.
     */
    public void clear() {
        accSpeedInfoDaoConfig.clearIdentityScope();
        gPSInfoDaoConfig.clearIdentityScope();
        m7VideoFileDaoConfig.clearIdentityScope();
        oBDInfoDaoConfig.clearIdentityScope();
        poseInfoDaoConfig.clearIdentityScope();
        videoParseStateInfoDaoConfig.clearIdentityScope();
        videoTrackInfoDaoConfig.clearIdentityScope();
    }

    public AccSpeedInfoDao getAccSpeedInfoDao() {
        return accSpeedInfoDao;
    }

  public GPSInfoDao getGPSInfoDao() {
    return gPSInfoDao;
  }

  public M7VideoFileDao getM7VideoFileDao() {
    return m7VideoFileDao;
  }

  public
    OBDInfoDao getOBDInfoDao() {
        return oBDInfoDao;
    }

    public
    PoseInfoDao getPoseInfoDao() {
        return poseInfoDao;
    }

  public VideoParseStateInfoDao getVideoParseStateInfoDao() {
    return videoParseStateInfoDao;
  }

    public VideoTrackInfoDao getVideoTrackInfoDao() {
        return videoTrackInfoDao;
    }

}
