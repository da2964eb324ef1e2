package com.garveren.dvb.utils;

import android.app.Application;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.garveren.dvb.greendao.gen.DaoMaster;
import com.garveren.dvb.greendao.gen.DaoSession;
import com.garveren.dvb.interfaces.HTSListener;
import com.garveren.dvb.receiver.RxNetworkReceiver;
import com.garveren.modellibrary.model.Channel;
import com.garveren.modellibrary.model.ChannelTag;
import com.orhanobut.logger.AndroidLogAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's state: the headend's channels and tags as HTSService reports them, the listeners that
 * hear of them, the favourites database and the log files under files/dvb/.
 */
public class TVHClientApplication extends Application {

    private static TVHClientApplication instance;
    private final List<HTSListener> listeners = new CopyOnWriteArrayList<HTSListener>();
    private final List<Channel> channels = new CopyOnWriteArrayList<Channel>();
    private final List<ChannelTag> channelTags = new CopyOnWriteArrayList<ChannelTag>();
    private volatile boolean loading = false;
    private volatile int protocolVersion = 10;
    private DaoSession daoSession;
    private Logger fileLogger;

    public static TVHClientApplication getInstances() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        XLog.init(LogLevel.ALL);
        com.orhanobut.logger.Logger.addLogAdapter(new AndroidLogAdapter());
        enableLogToFile();
    }

    /**
     * Starts a fresh log file printer on files/dvb/, so lines go to a new file once the old ones
     * were uploaded and deleted.
     */
    public void enableLogToFile() {
        String folder = getFilesDir().getPath() + "/dvb/";
        FuncUtil.ensureDir(folder);
        FilePrinter printer = new FilePrinter.Builder(folder)
                .fileNameGenerator(new DateFileNameGenerator())
                .build();
        fileLogger = new Logger.Builder().printers(printer).build();
    }

    public void log(String tag, String msg) {
        fileLogger.d(tag + ": " + msg);
    }

    public synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "collect-db");
            daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return daoSession;
    }

    public void addListener(HTSListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(HTSListener listener) {
        listeners.remove(listener);
    }

    public void sendMessage(String action, Object obj) {
        for (HTSListener l : listeners) {
            l.onMessage(action, obj);
        }
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public Channel getChannel(long id) {
        for (Channel ch : channels) {
            if (ch.id == id) {
                return ch;
            }
        }
        return null;
    }

    public void addChannel(Channel channel) {
        removeChannel(channel.id);
        channels.add(channel);
    }

    /**
     * Replaces the channel of the same id, keeping its programmes, and tells the listeners.
     */
    public void updateChannel(Channel channel) {
        Channel old = getChannel(channel.id);
        if (old != null) {
            channel.epg.addAll(old.epg);
            channels.set(channels.indexOf(old), channel);
        } else {
            channels.add(channel);
        }
        sendMessage("CHANNEL_UPDATE", channel);
    }

    public void removeChannel(long id) {
        Channel old = getChannel(id);
        if (old != null) {
            channels.remove(old);
        }
    }

    public void removeChannels() {
        channels.clear();
    }

    public List<ChannelTag> getChannelTags() {
        return channelTags;
    }

    public void addChannelTag(ChannelTag tag) {
        removeChannelTag(tag.id);
        channelTags.add(tag);
    }

    public void removeChannelTag(long id) {
        for (ChannelTag t : channelTags) {
            if (t.id == id) {
                channelTags.remove(t);
            }
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        sendMessage("LOADING", loading);
    }

    /**
     * Whether the phone has a network at all.
     */
    public boolean isConnected() {
        return RxNetworkReceiver.isConnected(this);
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int version) {
        protocolVersion = version;
    }
}
