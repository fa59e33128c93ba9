package com.lornenex.app.lib.novatek.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.lornenex.app.lib.novatek.db.WiFiCommand;

/**
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class NovatekDaoSession extends AbstractDaoSession {

    private final DaoConfig wiFiCommandDaoConfig;

    private final WiFiCommandDao wiFiCommandDao;

    public NovatekDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        wiFiCommandDaoConfig = daoConfigMap.get(WiFiCommandDao.class).clone();
        wiFiCommandDaoConfig.initIdentityScope(type);

        wiFiCommandDao = new WiFiCommandDao(wiFiCommandDaoConfig, this);

        registerDao(WiFiCommand.class, wiFiCommandDao);
    }

    public void clear() {
        wiFiCommandDaoConfig.clearIdentityScope();
    }

    public WiFiCommandDao getWiFiCommandDao() {
        return wiFiCommandDao;
    }

}
