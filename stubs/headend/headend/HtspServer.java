/*
 * Stand-in for the box's headend, HTSP side (port 9982): hello, authenticate, enableAsyncMetadata
 * (tags, the mapped channels and their programmes, then initialSyncCompleted) and getTicket, from
 * the state of Headend. Its codec is its own, written from the protocol: a message is a 32-bit
 * big-endian length and a run of fields; a field is type, name length, 32-bit data length, name,
 * data; types 1 map, 2 signed 64-bit little-endian in the fewest bytes, 3 string, 4 binary, 5 list.
 */
package headend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class HtspServer extends Thread {

    private static final long TAG_TV = 1, TAG_RADIO = 2;
    private final Headend headend;
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();

    HtspServer(Headend headend, int port) throws IOException {
        super("htsp");
        setDaemon(true);
        this.headend = headend;
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
    }

    void close() {
        try {
            server.close();
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> session(s), "htsp-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket s) {
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                Map<String, Object> req = decode(ByteBuffer.wrap(frame));
                Map<String, Object> reply = new LinkedHashMap<>();
                List<Map<String, Object>> after = new ArrayList<>();
                switch (String.valueOf(req.get("method"))) {
                    case "hello":
                        // This reply has no servercapability list, which tvheadend's hello
                        // includes.
                        reply.put("htspversion", 25L);
                        reply.put("servername", "headend stand-in");
                        reply.put("serverversion", "4.2");
                        reply.put("challenge", challenge);
                        break;
                    case "authenticate":
                        if (!allowed(String.valueOf(req.get("username")), (byte[]) req.get("digest"), challenge)) {
                            reply.put("noaccess", 1L);
                        }
                        break;
                    case "enableAsyncMetadata":
                        after = metadata(req.get("epg") != null && (Long) req.get("epg") != 0);
                        break;
                    case "getTicket":
                        // This path is not served: Headend's HTTP side answers it with 404,
                        // whereas tvheadend streams the channel there for a valid ticket.
                        reply.put("path", "/stream/channelid/" + req.get("channelId"));
                        byte[] t = new byte[16];
                        random.nextBytes(t);
                        StringBuilder hex = new StringBuilder();
                        for (byte b : t) {
                            hex.append(String.format("%02x", b));
                        }
                        reply.put("ticket", hex.toString());
                        break;
                    default:
                        reply.put("error", "unknown method");
                        break;
                }
                reply.put("seq", req.get("seq"));
                synchronized (out) {
                    out.write(frame(reply));
                    for (Map<String, Object> m : after) {
                        out.write(frame(m));
                    }
                    out.flush();
                }
            }
        } catch (IOException e) {
            // client gone
        }
    }

    private boolean allowed(String user, byte[] digest, byte[] challenge) {
        // An empty user name always passes in this stub, whereas tvheadend still applies its
        // access entries to anonymous logins.
        if (user.isEmpty()) {
            return true;
        }
        for (Map<String, String> u : headend.table.users) {
            if (u.get("username").equals(user)) {
                try {
                    MessageDigest sha = MessageDigest.getInstance("SHA-1");
                    sha.update(u.get("password").getBytes(StandardCharsets.UTF_8));
                    sha.update(challenge);
                    return Arrays.equals(sha.digest(), digest);
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    private List<Map<String, Object>> metadata(boolean epg) {
        List<Map<String, Object>> out = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        // These tags carry no members list, unlike tvheadend's tagAdd.
        out.add(tag(TAG_TV, "TV channels"));
        out.add(tag(TAG_RADIO, "Radio channels"));
        long eventId = 1;
        synchronized (headend) {
            for (Headend.Channel c : headend.channels) {
                Headend.Broadcast b = c.service.broadcast;
                // channelAdd here has no eventId or nextEventId, which tvheadend sends for
                // channels that have EPG data.
                Map<String, Object> m = message("channelAdd");
                m.put("channelId", (long) c.id);
                m.put("channelNumber", (long) c.number);
                m.put("channelName", b.name);
                m.put("tags", new ArrayList<Object>(Arrays.asList("Radio".equals(b.type) ? TAG_RADIO : TAG_TV)));
                Map<String, Object> svc = new LinkedHashMap<>();
                svc.put("name", b.name);
                svc.put("type", b.type);
                m.put("services", new ArrayList<Object>(Arrays.asList(svc)));
                out.add(m);
                if (epg) {
                    for (Headend.Programme p : b.programmes) {
                        Map<String, Object> e = message("eventAdd");
                        e.put("eventId", (long) c.id * 1000 + eventId++);
                        e.put("channelId", (long) c.id);
                        e.put("start", now + p.start * 60L);
                        e.put("stop", now + (p.start + p.minutes) * 60L);
                        e.put("title", p.title);
                        out.add(e);
                    }
                }
            }
        }
        out.add(message("initialSyncCompleted"));
        return out;
    }

    private static Map<String, Object> tag(long id, String name) {
        Map<String, Object> m = message("tagAdd");
        m.put("tagId", id);
        m.put("tagName", name);
        return m;
    }

    private static Map<String, Object> message(String method) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("method", method);
        return m;
    }

    static byte[] frame(Map<String, Object> msg) {
        byte[] body = fields(msg.entrySet().iterator(), true);
        return ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
    }

    @SuppressWarnings("unchecked")
    private static byte[] fields(java.util.Iterator<?> items, boolean named) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (items.hasNext()) {
            Object item = items.next();
            String name = named ? ((Map.Entry<String, Object>) item).getKey() : "";
            Object v = named ? ((Map.Entry<String, Object>) item).getValue() : item;
            if (v == null) {
                continue;
            }
            byte type;
            byte[] data;
            if (v instanceof Map) {
                type = 1;
                data = fields(((Map<String, Object>) v).entrySet().iterator(), true);
            } else if (v instanceof List) {
                type = 5;
                data = fields(((List<Object>) v).iterator(), false);
            } else if (v instanceof Long) {
                type = 2;
                long n = (Long) v;
                int len = 0;
                while (len < 8 && (n >>> (8 * len)) != 0) {
                    len++;
                }
                data = new byte[len];
                for (int i = 0; i < len; i++) {
                    data[i] = (byte) (n >>> (8 * i));
                }
            } else if (v instanceof byte[]) {
                type = 4;
                data = (byte[]) v;
            } else {
                type = 3;
                data = v.toString().getBytes(StandardCharsets.UTF_8);
            }
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            ByteBuffer f = ByteBuffer.allocate(6 + n.length + data.length);
            f.put(type).put((byte) n.length).putInt(data.length).put(n).put(data);
            out.write(f.array(), 0, f.capacity());
        }
        return out.toByteArray();
    }

    static Map<String, Object> decode(ByteBuffer buf) {
        Map<String, Object> map = new LinkedHashMap<>();
        List<Object> list = new ArrayList<>();
        decodeInto(buf, map, list);
        return map;
    }

    private static void decodeInto(ByteBuffer buf, Map<String, Object> map, List<Object> list) {
        while (buf.hasRemaining()) {
            int type = buf.get() & 0xff;
            byte[] name = new byte[buf.get() & 0xff];
            byte[] data = new byte[buf.getInt()];
            buf.get(name).get(data);
            Object v;
            if (type == 1 || type == 5) {
                Map<String, Object> subMap = new LinkedHashMap<>();
                List<Object> subList = new ArrayList<>();
                decodeInto(ByteBuffer.wrap(data), subMap, subList);
                v = type == 1 ? subMap : subList;
            } else if (type == 2) {
                long n = 0;
                for (int i = 0; i < data.length; i++) {
                    n |= (data[i] & 0xffL) << (8 * i);
                }
                v = n;
            } else if (type == 4) {
                v = data;
            } else {
                v = new String(data, StandardCharsets.UTF_8);
            }
            if (name.length > 0) {
                map.put(new String(name, StandardCharsets.UTF_8), v);
            } else {
                list.add(v);
            }
        }
    }
}
