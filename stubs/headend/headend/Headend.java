/*
 * Stand-in for the box: its TV headend and tuner, and the log upload receiver. It answers, from
 * its own state, the HTTP API calls that the set-up service makes on port 9981 (hardware tree,
 * networks, muxes, services, channels), HTSP on port 9982 (see HtspServer), and the log upload
 * POST at /up/upload_file.php. What a scan finds comes from broadcast.json: a created mux is
 * pending, then scanned for a while, then idle with the services of its frequency, if any.
 * Run on its own: java headend.Headend [upload folder]
 */
package headend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Headend {

    /** The broadcast table: what is on air. */
    static class Table {
        List<Map<String, String>> users;
        List<OnAir> muxes;
    }

    static class OnAir {
        long frequency;
        long bandwidth;
        List<Broadcast> services;
    }

    static class Broadcast {
        String name;
        String type;
        List<Programme> programmes;
    }

    static class Programme {
        int start;
        int minutes;
        String title;
    }

    static class Mux {
        String uuid;
        String network;
        long frequency;
        long bandwidth;
        int scanState = 1;
        int scanResult = 0;
    }

    static class Service {
        String uuid;
        String mux;
        Broadcast broadcast;
    }

    static class Channel {
        String uuid;
        int id;
        int number;
        Service service;
    }

    private static final int SCAN_IDLE = 0, SCAN_PEND = 1, SCAN_ACTIVE = 2;
    private static final int RESULT_OK = 1, RESULT_FAIL = 2;

    final Table table;
    public final Map<String, Map<String, Object>> networks = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> frontends = new LinkedHashMap<>();
    public final List<Mux> muxes = new ArrayList<>();
    final List<Service> services = new ArrayList<>();
    final List<Channel> channels = new ArrayList<>();
    private final Gson gson = new Gson();
    private final File uploadDir;
    private final long scanMillis;
    private int nextId = 1;
    private HttpServer http;
    private HtspServer htsp;
    private Thread tuner;

    public Headend(File uploadDir, long scanMillis) {
        this.uploadDir = uploadDir;
        this.scanMillis = scanMillis;
        table = gson.fromJson(new InputStreamReader(Headend.class.getResourceAsStream("/broadcast.json"),
                StandardCharsets.UTF_8), Table.class);
        frontends.put("frontend-dvbc", node("caption", "DVB-C #0"));
        frontends.put("frontend-dvbt", node("caption", "DVB-T #0"));
    }

    public static void main(String[] args) throws Exception {
        Headend h = new Headend(new File(args.length > 0 ? args[0] : "uploads"), 1500);
        h.start(9981, 9982);
        System.out.println("Headend stand-in: HTTP on 127.0.0.1:9981, HTSP on 127.0.0.1:9982");
    }

    public void start(int httpPort, int htspPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::serve);
        http.start();
        htsp = new HtspServer(this, htspPort);
        htsp.start();
        tuner = new Thread(this::tune, "tuner");
        tuner.setDaemon(true);
        tuner.start();
    }

    public void stop() {
        http.stop(0);
        htsp.close();
        tuner.interrupt();
    }

    private static Map<String, Object> node(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    /**
     * Ids are the kind plus a counter, such as network-1; tvheadend gives its nodes 32-digit hex
     * uuids instead.
     */
    private synchronized String uuid(String kind) {
        return kind + "-" + (nextId++);
    }

    /** The tuner: scans pending muxes one at a time. */
    private void tune() {
        try {
            while (true) {
                Mux next = null;
                synchronized (this) {
                    for (Mux m : muxes) {
                        if (m.scanState == SCAN_PEND) {
                            next = m;
                            next.scanState = SCAN_ACTIVE;
                            break;
                        }
                    }
                }
                Thread.sleep(next == null ? 50 : scanMillis);
                if (next != null) {
                    finishScan(next);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /**
     * Whether a mux scan succeeds is decided by an exact frequency and bandwidth match against
     * broadcast.json after a fixed delay, not by tuning, as it is in tvheadend.
     */
    private synchronized void finishScan(Mux mux) {
        if (!muxes.contains(mux)) {
            return;
        }
        mux.scanState = SCAN_IDLE;
        mux.scanResult = RESULT_FAIL;
        for (OnAir onAir : table.muxes) {
            if (onAir.frequency == mux.frequency && onAir.bandwidth == mux.bandwidth) {
                mux.scanResult = RESULT_OK;
                for (Broadcast b : onAir.services) {
                    Service s = new Service();
                    s.uuid = uuid("service");
                    s.mux = mux.uuid;
                    s.broadcast = b;
                    services.add(s);
                }
            }
        }
    }

    private int servicesOf(Mux mux) {
        int n = 0;
        for (Service s : services) {
            if (s.mux.equals(mux.uuid)) {
                n++;
            }
        }
        return n;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Object answer;
        int status = 200;
        try {
            if (path.equals("/up/upload_file.php") && ex.getRequestMethod().equals("POST")) {
                answer = receiveUpload(ex);
            } else {
                answer = api(path, q);
            }
        } catch (RuntimeException e) {
            answer = node("error", String.valueOf(e));
            status = 400;
        }
        if (answer == null) {
            answer = node("error", "not found");
            status = 404;
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private Map<String, Object> json(String text) {
        return gson.fromJson(text, new TypeToken<Map<String, Object>>() { }.getType());
    }

    private static Map<String, Object> entries(List<?> list) {
        Map<String, Object> m = node("entries", list);
        m.put("total", list.size());
        return m;
    }

    private synchronized Object api(String path, Map<String, String> q) {
        List<Object> list = new ArrayList<>();
        switch (path) {
            case "/api/hardware/tree":
                if ("root".equals(q.get("uuid"))) {
                    Map<String, Object> adapter = node("uuid", "adapter-0");
                    adapter.put("text", "AltoBeam atbm78xx");
                    list.add(adapter);
                } else if ("adapter-0".equals(q.get("uuid"))) {
                    for (Map.Entry<String, Map<String, Object>> fe : frontends.entrySet()) {
                        Map<String, Object> m = node("uuid", fe.getKey());
                        m.putAll(fe.getValue());
                        list.add(m);
                    }
                }
                return list;
            // Every query parameter is ignored, and all networks are returned with only uuid, text
            // and class; tvheadend loads just the nodes named by its uuid or class parameter,
            // together with their properties.
            case "/api/idnode/load":
                for (Map.Entry<String, Map<String, Object>> n : networks.entrySet()) {
                    Map<String, Object> m = node("uuid", n.getKey());
                    m.put("text", n.getValue().get("networkname"));
                    m.put("class", n.getValue().get("class"));
                    list.add(m);
                }
                return entries(list);
            case "/api/mpegts/network/create":
                Map<String, Object> net = json(q.get("conf"));
                net.put("class", q.get("class"));
                String netId = uuid("network");
                networks.put(netId, net);
                return node("uuid", netId);
            case "/api/idnode/save":
                Map<String, Object> saved = json(q.get("node"));
                Object id = saved.get("uuid");
                Map<String, Object> target = networks.containsKey(id) ? networks.get(id) : frontends.get(id);
                if (target == null) {
                    throw new IllegalArgumentException("no node " + id);
                }
                target.putAll(saved);
                return node("uuid", id);
            // Only muxes (with the services on them) and channels are removed; a network uuid in
            // the list is left in place, while tvheadend deletes any node it is given.
            case "/api/idnode/delete":
                List<String> gone = gson.fromJson(q.get("uuid"), new TypeToken<List<String>>() { }.getType());
                muxes.removeIf(m -> gone.contains(m.uuid));
                services.removeIf(s -> gone.contains(s.mux));
                channels.removeIf(c -> gone.contains(c.uuid));
                return node("deleted", gone.size());
            case "/api/mpegts/network/mux_create":
                if (!networks.containsKey(q.get("uuid"))) {
                    throw new IllegalArgumentException("no network " + q.get("uuid"));
                }
                Map<String, Object> conf = json(q.get("conf"));
                Mux mux = new Mux();
                mux.uuid = uuid("mux");
                mux.network = q.get("uuid");
                mux.frequency = ((Number) conf.get("frequency")).longValue();
                String bw = String.valueOf(conf.get("bandwidth"));
                mux.bandwidth = Math.round(Double.parseDouble(bw.replace("MHz", "")) * 1000000);
                muxes.add(mux);
                return node("uuid", mux.uuid);
            // The start, limit, sort and filter parameters that tvheadend's grids honour are
            // ignored here, so every mux is always listed.
            case "/api/mpegts/mux/grid":
                for (Mux m : muxes) {
                    Map<String, Object> e = node("uuid", m.uuid);
                    e.put("name", (m.frequency / 1000000) + "MHz");
                    e.put("frequency", m.frequency);
                    e.put("bandwidth", (m.bandwidth / 1000000) + "MHz");
                    e.put("scan_state", m.scanState);
                    e.put("scan_result", m.scanResult);
                    e.put("num_svc", servicesOf(m));
                    list.add(e);
                }
                return entries(list);
            case "/api/service/list":
                for (Service s : services) {
                    Map<String, Object> e = node("key", s.uuid);
                    e.put("val", s.broadcast.name);
                    list.add(e);
                }
                return entries(list);
            // The request's parameters are ignored, and every service without a channel is mapped;
            // tvheadend maps only the services, with the options, named in its node parameter.
            case "/api/service/mapper/start":
                for (Service s : services) {
                    if (channelOf(s) == null) {
                        Channel c = new Channel();
                        c.uuid = uuid("channel");
                        c.id = nextId++;
                        c.number = channels.size() + 1;
                        c.service = s;
                        channels.add(c);
                    }
                }
                return node("mapped", channels.size());
            case "/api/channel/list":
            case "/api/channel/grid":
                for (Channel c : channels) {
                    Map<String, Object> e = node(path.endsWith("list") ? "key" : "uuid", c.uuid);
                    e.put(path.endsWith("list") ? "val" : "name", c.service.broadcast.name);
                    e.put("number", c.number);
                    list.add(e);
                }
                return entries(list);
            default:
                return null;
        }
    }

    private Channel channelOf(Service s) {
        for (Channel c : channels) {
            if (c.service == s) {
                return c;
            }
        }
        return null;
    }

    /** Stores the file of a multipart POST under its own name. */
    private Object receiveUpload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        byte[] body = readAll(ex.getRequestBody());
        String head = new String(body, 0, Math.min(body.length, 1024), StandardCharsets.ISO_8859_1);
        int nameAt = head.indexOf("filename=\"") + 10;
        String name = new File(head.substring(nameAt, head.indexOf('"', nameAt))).getName();
        int start = head.indexOf("\r\n\r\n") + 4;
        int end = indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), start);
        uploadDir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(uploadDir, name));
        out.write(body, start, end - start);
        out.close();
        return node("stored", name);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        throw new IllegalArgumentException("no closing boundary");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
