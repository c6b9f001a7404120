/*
 * Stand-in for the app's backend: a small HTTP server on 127.0.0.1, run inside the JVM of a run or
 * test. It answers the api/v1/ paths the app calls (register, createAlarm, getListAlarm,
 * getDataSyncContact) from users and alarms kept in memory, and serves the video files of a given
 * folder under /videos/<name>. Answers have the APIResponse shape: {"code":"200","data":...}, or
 * another code with error_message.
 */
package com.alvatia.backend;

import com.alvatia.library.alarm.AlarmListModel;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.pojo.RawModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class BackendServer {
    private static final String API = "/api/v1/";
    private static final String VIDEOS = "/videos/";

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final File videoDir;
    private final String defaultVideo;
    /**
     * Registered users by msisdn, and each msisdn's alarms.
     */
    private final Map<String, ContactItem> users = new LinkedHashMap<>();
    private final Map<String, List<AlarmListModel>> alarms = new HashMap<>();
    private int nextCallerId = 1001;
    private int nextAlarmId = 1;

    /**
     * Binds 127.0.0.1 on port (0 picks a free one). videoDir holds the files served under
     * /videos/; defaultVideo names the file given to users whose request names no video.
     */
    public BackendServer(int port, File videoDir, String defaultVideo) throws IOException {
        this.videoDir = videoDir;
        this.defaultVideo = defaultVideo;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API, this::handleApi);
        server.createContext(VIDEOS, this::handleVideo);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The value for the app's "base_url" preference, e.g. "http://127.0.0.1:40123/api/v1/".
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + API;
    }

    /**
     * The full URL under which a file of the video folder is served.
     */
    public String getVideoUrl(String name) {
        return "http://127.0.0.1:" + getPort() + VIDEOS + name;
    }

    /**
     * What the register path does: returns the user of msisdn, creating it first (a new caller_id,
     * the named video or else the default one) when the msisdn is new. videoCaller may be a file
     * name in the video folder, a full URL, or null.
     */
    public synchronized ContactItem register(String msisdn, String name, String videoCaller) {
        ContactItem user = users.get(msisdn);
        if (user == null) {
            user = new ContactItem();
            user.caller_id = String.valueOf(nextCallerId++);
            user.msisdn = msisdn;
            user.name = name == null ? "" : name;
            user.video_caller = toVideoUrl(videoCaller == null ? defaultVideo : videoCaller);
            user.status = "1";
            user.created_date = String.valueOf(System.currentTimeMillis());
            users.put(msisdn, user);
        }
        return user;
    }

    private String toVideoUrl(String video) {
        return video.contains("://") ? video : getVideoUrl(video);
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(API.length());
        Map<String, String> form = readForm(exchange);
        Object data;
        try {
            switch (path) {
                case "register": {
                    RawModel raw = decode(form.get("request"));
                    if (raw.getMsisdn() == null) {
                        throw new IllegalArgumentException("msisdn is missing");
                    }
                    data = register(raw.getMsisdn(), raw.getName(), raw.getVideo_caller());
                    break;
                }
                case "createAlarm":
                    data = createAlarm(decode(form.get("request")));
                    break;
                case "getListAlarm":
                    data = listAlarms(form.get("msisdn"));
                    break;
                case "getDataSyncContact":
                    data = registeredAmong(decode(form.get("request")).getMsisdn_sync());
                    break;
                default:
                    answer(exchange, 404, error("404", "unknown path " + path));
                    return;
            }
        } catch (RuntimeException e) {
            answer(exchange, 200, error("400", String.valueOf(e.getMessage())));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", "200");
        body.add("data", gson.toJsonTree(data));
        answer(exchange, 200, body);
    }

    private synchronized List<AlarmListModel> createAlarm(RawModel raw) {
        if (raw.getMsisdn() == null || raw.getTimeInMs() == null) {
            throw new IllegalArgumentException("msisdn or timeInMs is missing");
        }
        ArrayList<Integer> repeat = new ArrayList<>();
        if (raw.getRepeat() != null) {
            for (String day : raw.getRepeat().split("\\D+")) {
                if (!day.isEmpty()) repeat.add(Integer.parseInt(day));
            }
        }
        int id = raw.getId_alarm() != null ? Integer.parseInt(raw.getId_alarm()) : nextAlarmId++;
        String video = raw.getVideostock() != null ? toVideoUrl(raw.getVideostock()) : null;
        AlarmListModel alarm = new AlarmListModel(id, raw.getMsisdn(), raw.getLabel(), raw.getYear(),
                raw.getMonth(), raw.getDate(), raw.getHour() == null ? null : raw.getHour() + ":" + raw.getMinute(), "1", video, null,
                Long.parseLong(raw.getTimeInMs()), repeat);
        List<AlarmListModel> list = alarms.computeIfAbsent(raw.getMsisdn(), k -> new ArrayList<>());
        list.removeIf(a -> a.getId_alarm() == id);
        list.add(alarm);
        return list;
    }

    private synchronized List<AlarmListModel> listAlarms(String msisdn) {
        if (msisdn == null) {
            throw new IllegalArgumentException("msisdn is missing");
        }
        return new ArrayList<>(alarms.getOrDefault(msisdn, new ArrayList<>()));
    }

    /**
     * msisdnSync is the comma-joined list of numbers the app sends; the answer holds the
     * registered users among them.
     */
    private synchronized List<ContactItem> registeredAmong(String msisdnSync) {
        if (msisdnSync == null) {
            throw new IllegalArgumentException("msisdn_sync is missing");
        }
        List<ContactItem> found = new ArrayList<>();
        for (String msisdn : new LinkedHashSet<>(Arrays.asList(msisdnSync.split(",")))) {
            ContactItem user = users.get(msisdn.trim());
            if (user != null) found.add(user);
        }
        return found;
    }

    /**
     * Undoes EncryptedManager: reverse the string, then Base64-decode twice, giving RawModel JSON.
     */
    private RawModel decode(String request) {
        if (request == null) {
            throw new IllegalArgumentException("request is missing");
        }
        String reversed = new StringBuilder(request).reverse().toString();
        byte[] json = Base64.getDecoder().decode(Base64.getDecoder().decode(reversed));
        return gson.fromJson(new String(json, StandardCharsets.UTF_8), RawModel.class);
    }

    private void handleVideo(HttpExchange exchange) throws IOException {
        File file = new File(videoDir, exchange.getRequestURI().getPath().substring(VIDEOS.length()));
        if (!file.isFile()) {
            answer(exchange, 404, error("404", "no video " + file.getName()));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JsonObject error(String code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("error_message", message);
        return body;
    }

    private void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
