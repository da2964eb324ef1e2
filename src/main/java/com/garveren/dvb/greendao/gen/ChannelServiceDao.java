package com.garveren.dvb.greendao.gen;

/**
 * Declared by WelcomeService and not used: no entity or table stands behind it.
 */
public class ChannelServiceDao {
}
