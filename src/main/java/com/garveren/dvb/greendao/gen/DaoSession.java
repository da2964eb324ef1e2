/*
 * Holds the DAOs of one greenDAO session, each built on its own copy of the master's config so
 * that its identity cache belongs to this session alone.
 */
package com.garveren.dvb.greendao.gen;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.garveren.dvb.ChannelCollect;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig channelCollectDaoConfig;

    private final ChannelCollectDao channelCollectDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps identity caches apart; without it, every session would share one cache of
        // entities.
        channelCollectDaoConfig = daoConfigMap.get(ChannelCollectDao.class).clone();
        channelCollectDaoConfig.initIdentityScope(type);

        channelCollectDao = new ChannelCollectDao(channelCollectDaoConfig, this);

        registerDao(ChannelCollect.class, channelCollectDao);
    }

    public void clear() {
        // Empties this session's entity cache, so later loads build fresh objects from the
        // database.
        channelCollectDaoConfig.clearIdentityScope();
    }

    public ChannelCollectDao getChannelCollectDao() {
        return channelCollectDao;
    }

}
