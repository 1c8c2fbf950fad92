/*
 * Stand-in for the car-key SDK's key server (the backend of api/RestService.java, which can't be had here):
 * a small HTTP server on 127.0.0.1 (ephemeral port) that serves every endpoint under /rest/sdk/v3/ with the
 * envelope {"serverError":{…}, "serverInformation":{"serverTime": ms}, "response": …}, checks each request's
 * auth-signature (SHA-512 of instance id + token + method + URL + body + timestamp, as AbstractApi signs it) and
 * keeps its own state: access devices and their API tokens, the server clock, vehicles, keys with their virtual
 * keys, uploaded syntheses and logs. Every reply is computed from that state. Tests seed vehicles and keys with
 * addVehicle/addKey and act as its operator with cancelKey/denyDevice/outage; the SDK is pointed here by the
 * system property "callebex.sdk.url" (see Url.getUrl).
 * GET authenticate/time is not signature-checked: it only gives the public clock.
 */
package com.callebex.keyserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class KeyServer {

    private static final String BASE = "/rest/sdk/v3/";
    private static final long MAX_CLOCK_DELAY = 5 * 60 * 1000L;

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new HashMap<>();          // by app id
    private final Map<Long, JsonObject> vehicles = new LinkedHashMap<>();
    private final Map<Long, Key> keys = new LinkedHashMap<>();
    public final List<JsonObject> syntheses = new ArrayList<>();
    public final List<JsonObject> logs = new ArrayList<>();
    /** While non-zero the server is down: every request is answered with this HTTP status and no body. */
    public volatile int outage;
    /** Paths of the requests refused during an outage. */
    public final List<String> refused = new ArrayList<>();
    private final List<String> denied = new ArrayList<>();
    private long nextId = 1;

    private static final class Device {
        String appId, instanceId, deviceToken, apiToken, pushDeviceId;
    }

    private static final class Key {
        long id, vehicleId;
        String owner, extId, beginDate, endDate, security;
        boolean singleShot, enabled, ended;
        final List<JsonObject> tokens = new ArrayList<>();
    }

    private static final class Failure extends Exception {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }

    public KeyServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(BASE, this::handle);
        http.start();
    }

    /** Base URL of the REST API, for the "callebex.sdk.url" setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE;
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized long addVehicle(String vin) {
        long id = nextId++;
        JsonObject v = new JsonObject();
        v.addProperty("id", id);
        v.addProperty("extId", "V" + id);
        v.addProperty("vin", vin);
        v.addProperty("brand", "Brand");
        v.addProperty("model", "Model");
        v.addProperty("plate", "PL-" + id);
        vehicles.put(id, v);
        return id;
    }

    /** A key of one day for the access device with that token; enabled keys hold one virtual key. */
    public synchronized long addKey(String accessDeviceToken, long vehicleId, boolean enabled) {
        Key key = new Key();
        key.id = nextId++;
        key.owner = accessDeviceToken;
        key.vehicleId = vehicleId;
        key.extId = "K" + key.id;
        key.beginDate = date(now() - 3600_000L);
        key.endDate = date(now() + 86400_000L);
        keys.put(key.id, key);
        if (enabled) {
            enable(key, 1);
        }
        return key.id;
    }

    /** The push id the access device with that token last authenticated with, null if none. */
    public synchronized String pushDeviceId(String accessDeviceToken) {
        for (Device device : devices.values()) {
            if (device.deviceToken.equals(accessDeviceToken)) {
                return device.pushDeviceId;
            }
        }
        return null;
    }

    /** The operator denies the access device with that token: its requests are refused with ACCESS_DENIED (1). */
    public synchronized void denyDevice(String accessDeviceToken) {
        denied.add(accessDeviceToken);
    }

    /** The operator ends a key: the server lists it no more. */
    public synchronized void cancelKey(long id) {
        keys.get(id).ended = true;
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private static String date(long ms) {
        return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b & 0xFF));
        }
        return s.toString();
    }

    private static String sha512(String s) {
        try {
            return toHex(MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        if (outage != 0) {
            refused.add(path);
            exchange.sendResponseHeaders(outage, -1);
            exchange.close();
            return;
        }
        if (path.equals("authenticate/time")) {
            reply = Long.toString(now());
        } else {
            JsonObject error = new JsonObject();
            JsonElement response = JsonNull.INSTANCE;
            try {
                JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                Device device = check(exchange, path, body, in);
                response = answer(path, query(exchange), in, device);
                error.addProperty("error", 0);
                error.addProperty("authenticated", true);
            } catch (Failure | RuntimeException e) {
                int code = e instanceof Failure ? ((Failure) e).code : 102; // a missing or malformed parameter
                error.addProperty("error", code);
                error.addProperty("authenticated", code != 1 && code < 110 || (code > 120 && code != 1901));
                error.addProperty("message", "error " + code);
            }
            error.addProperty("disconnectDevice", false);
            JsonObject information = new JsonObject();
            information.addProperty("serverTime", now());
            JsonObject envelope = new JsonObject();
            envelope.add("serverError", error);
            envelope.add("serverInformation", information);
            envelope.add("response", response);
            reply = envelope.toString();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Finds the signing access device and checks the signature and the clock; authentication registers the device. */
    private Device check(HttpExchange exchange, String path, String body, JsonObject in) throws Failure {
        String appId = exchange.getRequestHeaders().getFirst("auth-appId");
        String signature = exchange.getRequestHeaders().getFirst("auth-signature");
        String stamp = exchange.getRequestHeaders().getFirst("auth-timestamp");
        Device device = devices.get(appId);
        String token;
        if (path.startsWith("authenticate/")) {
            String[] ids;
            try {
                token = in.get("deviceToken").getAsString();
                ids = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8).split(";");
            } catch (RuntimeException e) {
                throw new Failure(1901);
            }
            if (ids.length != 2 || !ids[0].equals(appId)) {
                throw new Failure(1901);
            }
            device = new Device();
            device.appId = appId;
            device.instanceId = ids[1];
            device.deviceToken = token;
        } else if (device == null) {
            throw new Failure(112);
        } else {
            token = device.apiToken;
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
        String expected = sha512(device.instanceId + "+" + token + "+" + exchange.getRequestMethod() + "+" + url + "+" + body + "+" + stamp);
        if (!expected.equals(signature)) {
            throw new Failure(113);
        }
        if (Math.abs(Long.parseLong(stamp) - now()) > MAX_CLOCK_DELAY) {
            throw new Failure(114);
        }
        if (denied.contains(device.deviceToken)) {
            throw new Failure(1);
        }
        return device;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private JsonElement answer(String path, Map<String, String> query, JsonObject in, Device device) throws Failure {
        JsonObject out = new JsonObject();
        switch (path) {
            case "authenticate/accessDevice":
                device.apiToken = hex(16);
                device.pushDeviceId = text(in, "pushDeviceId");
                devices.put(device.appId, device);
                out.addProperty("token", device.apiToken);
                return out;
            case "vehicle/list": {
                int page = Integer.parseInt(query.get("page"));
                int size = Integer.parseInt(query.get("size"));
                JsonArray list = new JsonArray();
                new ArrayList<>(vehicles.values()).stream().skip((long) page * size).limit(size).forEach(list::add);
                out.add("vehicleList", list);
                return out;
            }
            case "keys": {
                JsonArray list = new JsonArray();
                for (Key key : keys.values()) {
                    if (!key.ended && key.owner.equals(device.deviceToken)) {
                        list.add(json(key, null));
                    }
                }
                out.add("keys", list);
                return out;
            }
            case "key":
                out.add("key", json(find(device, query.get("id") == null ? null : Long.valueOf(query.get("id")), query.get("extId")), null));
                return out;
            case "key/create": {
                Long vehicleId = text(in, "vehicleId") == null ? null : in.get("vehicleId").getAsLong();
                for (JsonObject v : vehicles.values()) {
                    if (v.get("extId").getAsString().equals(text(in, "vehicleExtId"))) {
                        vehicleId = v.get("id").getAsLong();
                    }
                }
                if (vehicleId == null || !vehicles.containsKey(vehicleId)) {
                    throw new Failure(1202);
                }
                Key key = new Key();
                key.id = nextId++;
                key.owner = device.deviceToken;
                key.vehicleId = vehicleId;
                key.extId = text(in, "extId");
                key.beginDate = text(in, "beginDate") == null ? date(now()) : text(in, "beginDate");
                key.endDate = text(in, "endDate");
                key.security = text(in, "security");
                key.singleShot = in.has("singleShotSecurity") && in.get("singleShotSecurity").getAsBoolean();
                checkDates(key.beginDate, key.endDate);
                keys.put(key.id, key);
                if (in.has("enableNow") && in.get("enableNow").getAsBoolean()) {
                    enable(key, tokenNbr(in));
                }
                out.add("key", json(key, null));
                return out;
            }
            case "key/enable": {
                Key key = find(device, in.get("id").getAsLong(), null);
                if (text(in, "security") != null) {
                    key.security = text(in, "security");
                }
                enable(key, tokenNbr(in));
                out.add("key", json(key, null));
                return out;
            }
            case "key/update": {
                Key key = find(device, in.get("id").getAsLong(), null);
                checkDates(text(in, "beginDate"), text(in, "endDate"));
                key.beginDate = text(in, "beginDate");
                key.endDate = text(in, "endDate");
                boolean enable = key.enabled || (in.has("enableNow") && in.get("enableNow").getAsBoolean());
                if (key.singleShot && in.has("tokenNbr")) {
                    key.tokens.clear();
                }
                if (enable) {
                    enable(key, tokenNbr(in));
                }
                out.add("key", json(key, null));
                return out;
            }
            case "key/generateToken": {
                Key key = find(device, in.get("id").getAsLong(), null);
                key.singleShot = true;
                out.add("key", json(key, tokens(key, tokenNbr(in))));
                return out;
            }
            case "key/restitute": {
                Key key = find(device, in.get("id").getAsLong(), null);
                store(key.id, in);
                key.ended = true;
                out.add("key", json(key, null));
                return out;
            }
            case "synthesis":
                store(find(device, in.get("id").getAsLong(), null).id, in);
                return out;
            case "report/log":
                for (JsonElement action : in.getAsJsonArray("actions")) {
                    logs.add(action.getAsJsonObject());
                }
                return out;
            case "time": {
                JsonObject vehicle = vehicles.get(Long.valueOf(query.get("vehicleId")));
                boolean holder = false;
                for (Key key : keys.values()) {
                    holder |= key.enabled && !key.ended && key.owner.equals(device.deviceToken) && vehicle != null
                            && key.vehicleId == vehicle.get("id").getAsLong();
                }
                if (!holder) {
                    throw new Failure(1202);
                }
                // 4 bytes of server time (s) and 4 bytes of SHA-512(moduleRandom;time;vin) the module can check.
                String time = String.format("%08x", now() / 1000);
                out.addProperty("time", time + sha512(query.get("moduleRandom") + ";" + time + ";" + vehicle.get("vin").getAsString()).substring(0, 8));
                return out;
            }
            default:
                throw new Failure(101);
        }
    }

    private static String text(JsonObject in, String name) {
        return in.has(name) && !in.get(name).isJsonNull() ? in.get(name).getAsString() : null;
    }

    private static int tokenNbr(JsonObject in) {
        return in.has("tokenNbr") ? in.get("tokenNbr").getAsInt() : 1;
    }

    private static void checkDates(String begin, String end) throws Failure {
        if (begin == null || end == null) {
            throw new Failure(102);
        }
        if (!Instant.parse(end).isAfter(Instant.parse(begin))) {
            throw new Failure(2601);
        }
    }

    private Key find(Device device, Long id, String extId) throws Failure {
        for (Key key : keys.values()) {
            if (!key.ended && key.owner.equals(device.deviceToken)
                    && ((id != null && key.id == id) || (id == null && extId != null && extId.equals(key.extId)))) {
                return key;
            }
        }
        throw new Failure(2621);
    }

    private void store(long keyId, JsonObject in) {
        if (in.has("syntheses")) {
            for (JsonElement synthesis : in.getAsJsonArray("syntheses")) {
                synthesis.getAsJsonObject().addProperty("keyId", keyId);
                syntheses.add(synthesis.getAsJsonObject());
            }
        }
    }

    private void enable(Key key, int tokenNbr) {
        if (key.tokens.isEmpty()) {
            tokens(key, key.singleShot ? tokenNbr : 1);
        }
        key.enabled = true;
    }

    /** Adds n virtual keys to the key and returns them. */
    private List<JsonObject> tokens(Key key, int n) {
        List<JsonObject> added = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            JsonObject token = new JsonObject();
            token.addProperty("bluetoothName", "CBX-" + key.vehicleId);
            token.addProperty("bluetoothMacAddress", String.format("CB:00:00:00:%02X:%02X", (key.vehicleId >> 8) & 0xFF, key.vehicleId & 0xFF));
            token.addProperty("random", hex(8));
            token.addProperty("t2", hex(4));
            token.addProperty("tokenPart1", hex(16));
            token.addProperty("tokenPart2", hex(16));
            token.addProperty("index", key.tokens.size());
            key.tokens.add(token);
            added.add(token);
        }
        return added;
    }

    /** The key as RestKey JSON; the listed virtual keys (all when null) go out for single-shot keys. */
    private JsonObject json(Key key, List<JsonObject> virtualKeys) {
        JsonObject out = new JsonObject();
        out.addProperty("id", key.id);
        out.addProperty("extId", key.extId);
        out.addProperty("beginDate", key.beginDate);
        out.addProperty("endDate", key.endDate);
        out.addProperty("singleShotSecurity", key.singleShot);
        out.add("vehicle", vehicles.get(key.vehicleId));
        List<JsonObject> sent = virtualKeys == null ? key.tokens : virtualKeys;
        if (key.enabled && !sent.isEmpty()) {
            out.add("virtualKey", sent.get(0));
            if (key.singleShot) {
                JsonArray list = new JsonArray();
                sent.forEach(list::add);
                out.add("virtualKeys", list);
            }
        }
        return out;
    }
}
