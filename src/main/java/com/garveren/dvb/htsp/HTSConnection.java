/*
 * Runs one HTSP session on its own thread: run connects, sends hello and then reads messages until
 * closed, passing each to handle. handle carries the login forward (hello reply, then
 * authenticate, then enableAsyncMetadata) and copies tags, channels and programmes into the shared
 * TVHClientApplication state. Every failure ends the session and is reported once as a
 * connection-state action through the application. getTicket and close may be called from other
 * threads.
 */
package com.garveren.dvb.htsp;

import com.garveren.dvb.utils.TVHClientApplication;
import com.garveren.modellibrary.model.Channel;
import com.garveren.modellibrary.model.ChannelTag;
import com.garveren.modellibrary.model.HttpTicket;
import com.garveren.modellibrary.model.Program;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One HTSP session with the headend: hello, authenticate, enableAsyncMetadata, then the server's
 * tags, channels and programmes into the app until the initial sync completes. Replies are matched
 * to their requests by seq.
 */
public class HTSConnection extends Thread {

    /**
     * Milliseconds; used for the connect and for reads until authentication succeeds.
     */
    private static final int TIMEOUT = 5000;
    private final TVHClientApplication app;
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final Socket socket = new Socket();
    private OutputStream out;
    private long seq = 0;
    /**
     * Maps a seq to the method of a request still awaiting its reply; concurrent because send can
     * run on a caller's thread while handle removes entries on this one.
     */
    private final Map<Long, String> pending = new ConcurrentHashMap<Long, String>();
    /**
     * Volatile so that close from another thread stops the read loop.
     */
    private volatile boolean closed = false;

    public HTSConnection(TVHClientApplication app, String host, int port, String username, String password) {
        super("HTSConnection");
        this.app = app;
        this.host = host;
        this.port = port;
        // Null credentials become empty strings, so authenticate always carries a username and
        // digest hashes an empty password.
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
    }

    @Override
    public void run() {
        InputStream in;
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            // Reads time out too, so a headend that never answers hello ends as a timeout instead
            // of blocking the thread.
            socket.setSoTimeout(TIMEOUT);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            HTSMessage hello = new HTSMessage("hello");
            hello.put("htspversion", 23L);
            hello.put("clientname", "dvb");
            hello.put("clientversion", "3.8.2.8");
            send(hello);
        } catch (ConnectException e) {
            fail("action_connection_state_refused");
            return;
        } catch (SocketTimeoutException e) {
            fail("action_connection_state_timeout");
            return;
        } catch (IOException e) {
            fail("action_connection_state_server_down");
            return;
        }
        try {
            while (!closed) {
                handle(HTSMessage.read(in));
            }
        } catch (SocketTimeoutException e) {
            fail("action_connection_state_timeout");
        } catch (IOException e) {
            fail("action_connection_state_lost");
        }
    }

    private void fail(String action) {
        // Only the first failure is reported: once close has set closed, the exception it causes
        // in the read loop sends nothing.
        if (!closed) {
            close();
            app.sendMessage(action, null);
        }
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public boolean isOpen() {
        return isAlive() && !closed;
    }

    public void getTicket(long channelId) {
        HTSMessage m = new HTSMessage("getTicket");
        m.put("channelId", channelId);
        try {
            send(m);
        } catch (IOException e) {
            fail("action_connection_state_lost");
        }
    }

    private synchronized void send(HTSMessage m) throws IOException {
        // Numbering and recording under the lock makes each seq unique and puts the entry into
        // pending before its reply can arrive.
        long s = ++seq;
        m.put("seq", s);
        pending.put(s, m.getMethod());
        out.write(m.toBytes());
        out.flush();
    }

    private void handle(HTSMessage m) throws IOException {
        // A seq found in pending gives the request's method and removes the entry; a missing or
        // unknown seq falls back to the message's own method, which is how messages the server
        // sends unasked, such as channelAdd, are dispatched.
        String method = m.containsKey("seq") ? pending.remove(m.getLong("seq", -1)) : null;
        if (method == null) {
            method = m.getMethod();
        }
        switch (method) {
            case "hello":
                // Stores the server's protocol version and answers its challenge with the digest.
                app.setProtocolVersion((int) m.getLong("htspversion", 0));
                HTSMessage auth = new HTSMessage("authenticate");
                auth.put("username", username);
                auth.put("digest", digest((byte[]) m.get("challenge")));
                send(auth);
                break;
            case "authenticate":
                if (m.getLong("noaccess", 0) != 0) {
                    fail("action_connection_state_auth");
                    return;
                }
                // 0 turns the read timeout off, so a quiet but live session is not dropped after 5
                // s.
                socket.setSoTimeout(0);
                // Cached channels and tags are cleared before the server sends them all again, so
                // a reconnect keeps no stale entries; loading stays true until
                // initialSyncCompleted.
                app.removeChannels();
                app.getChannelTags().clear();
                app.setLoading(true);
                HTSMessage enable = new HTSMessage("enableAsyncMetadata");
                enable.put("epg", 1L);
                send(enable);
                break;
            case "getTicket":
                app.sendMessage("TICKET_ADD", new HttpTicket(m.getString("path", ""), m.getString("ticket", "")));
                break;
            case "tagAdd":
            case "tagUpdate":
                ChannelTag tag = new ChannelTag();
                tag.id = m.getLong("tagId", 0);
                tag.name = m.getString("tagName", "");
                app.addChannelTag(tag);
                break;
            case "tagDelete":
                app.removeChannelTag(m.getLong("tagId", 0));
                break;
            case "channelAdd":
                app.addChannel(channel(new Channel(), m));
                break;
            case "channelUpdate":
                Channel old = app.getChannel(m.getLong("channelId", 0));
                Channel ch = new Channel();
                // The old channel's name, numbers, type and tags are copied first, so fields
                // missing from the update keep their values after channel() runs.
                if (old != null) {
                    ch.name = old.name;
                    ch.number = old.number;
                    ch.numberMinor = old.numberMinor;
                    ch.type = old.type;
                    ch.tags = old.tags;
                }
                app.updateChannel(channel(ch, m));
                break;
            case "channelDelete":
                app.removeChannel(m.getLong("channelId", 0));
                break;
            case "eventAdd":
            case "eventUpdate":
                Channel owner = app.getChannel(m.getLong("channelId", 0));
                if (owner != null) {
                    Program p = new Program();
                    p.id = m.getLong("eventId", 0);
                    p.channelId = owner.id;
                    p.start = m.getLong("start", 0);
                    p.stop = m.getLong("stop", 0);
                    p.title = m.getString("title", "");
                    // Removing any programme with this event id first turns an update into a
                    // replacement, even if the old entry sat under another channel.
                    removeEvent(p.id);
                    owner.epg.add(p);
                }
                break;
            case "eventDelete":
                removeEvent(m.getLong("eventId", 0));
                break;
            case "initialSyncCompleted":
                app.setLoading(false);
                app.sendMessage("action_connection_state_ok", null);
                break;
            default:
                break;
        }
    }

    private void removeEvent(long eventId) {
        for (Channel c : app.getChannels()) {
            for (Program p : c.epg) {
                if (p.id == eventId) {
                    c.epg.remove(p);
                }
            }
        }
    }

    private static Channel channel(Channel ch, HTSMessage m) {
        ch.id = m.getLong("channelId", 0);
        // Each field falls back to the value already in ch, which lets an update keep unsent
        // fields; channelId has no such fallback and defaults to 0.
        ch.name = m.getString("channelName", ch.name);
        ch.number = (int) m.getLong("channelNumber", ch.number);
        ch.numberMinor = (int) m.getLong("channelNumberMinor", ch.numberMinor);
        if (m.containsKey("tags")) {
            List<Long> tags = new ArrayList<Long>();
            for (Object o : m.getList("tags")) {
                tags.add((Long) o);
            }
            ch.tags = tags;
        }
        List<Object> services = m.getList("services");
        // The type comes from the first service only; with no services the earlier type stays.
        if (!services.isEmpty()) {
            ch.type = ((HTSMessage) services.get(0)).getString("type", "");
        }
        return ch;
    }

    /**
     * SHA-1 of the password followed by the server's challenge.
     */
    private byte[] digest(byte[] challenge) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(password.getBytes("UTF-8"));
            // A hello reply without a challenge hashes the password alone.
            if (challenge != null) {
                md.update(challenge);
            }
            return md.digest();
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
