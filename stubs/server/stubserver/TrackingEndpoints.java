/*
 * Mounts four HTTP handlers on a given server and keeps what they receive in static lists;
 * register empties those lists, so records last until the next register. The config handler stores
 * the name=value pairs of the query and builds its JSON from the static switches, pointing every
 * URL at the request's Host header. The log and DOM handlers share unzip, which answers 400 and
 * yields null for a body that is not a zip, not POSTed or has no entries. The log handler decodes
 * each non-empty line from Base64 and keeps an upload only when all of its lines decode. The boot
 * handler just records the URI.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the usage-tracking SDK's collector (com.elrelix: config GET /conf/, log upload
 * /upload, DOM upload /domup/) and the boot service's config server (com.renronia: GET /pns/...),
 * as contexts of the stand-in wallet server. It keeps what they receive in memory.
 */
public final class TrackingEndpoints {
    /** The config the collector hands out: its version and what it asks the SDK to track. */
    public static volatile String configVer = "1.0.1";
    public static volatile boolean trackPV = true, trackClick = true, trackDom = false;

    private static final List<Map<String, String>> configRequests = new CopyOnWriteArrayList<>();
    private static final List<String> logLines = new CopyOnWriteArrayList<>();
    private static final List<Map<String, byte[]>> domUploads = new CopyOnWriteArrayList<>();
    private static final List<String> bootRequests = new CopyOnWriteArrayList<>();

    private TrackingEndpoints() {
    }

    /** Adds the contexts to server and starts from empty records. */
    public static void register(HttpServer server) {
        configRequests.clear();
        logLines.clear();
        domUploads.clear();
        bootRequests.clear();
        server.createContext("/conf/", TrackingEndpoints::config);
        server.createContext("/upload", TrackingEndpoints::logs);
        server.createContext("/domup/", TrackingEndpoints::dom);
        server.createContext("/pns/", TrackingEndpoints::boot);
    }

    /** The query fields of each config GET (the SDK's base info: deviceID, appVer, configVer...). */
    public static List<Map<String, String>> configRequests() {
        return configRequests;
    }

    /** Every uploaded log line, Base64-decoded: "2,<type>|<base fields>,<user>|<type fields>". */
    public static List<String> logLines() {
        return logLines;
    }

    /** Each DOM upload's files (dom.txt, bigIMG.png) by name. */
    public static List<Map<String, byte[]>> domUploads() {
        return domUploads;
    }

    /** Path and query of each boot-service GET. */
    public static List<String> bootRequests() {
        return bootRequests;
    }

    private static void config(HttpExchange ex) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        configRequests.add(query);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        String answer = "{\"baseTime\":" + System.currentTimeMillis() / 1000
                + ",\"logUrl\":\"" + base + "upload\",\"configUrl\":\"" + base + "conf/\",\"domUrl\":\"" + base + "domup/\""
                + ",\"config\":{\"configVer\":\"" + configVer + "\""
                + ",\"defaultStrategy\":{\"allSwitch\":true,\"dateSwitch\":false,\"flockSwitch\":true,\"validLogDays\":7}"
                + ",\"defaultModel\":{\"isTrackPV\":" + trackPV + ",\"isTarckClick\":" + trackClick
                + ",\"isTrackDom\":" + trackDom + ",\"isTrackErrorLog\":true}"
                + ",\"threshold\":{\"flockDrive\":{\"wifiThreshold\":3,\"wwanThreshold\":5,\"logCountInSingleFile\":10}}}}";
        reply(ex, HttpURLConnection.HTTP_OK, answer);
    }

    private static void logs(HttpExchange ex) throws IOException {
        Map<String, byte[]> files = unzip(ex);
        if (files == null) return;
        List<String> lines = new ArrayList<>();
        for (byte[] file : files.values()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(file), StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                try {
                    if (!line.isEmpty()) lines.add(new String(Base64.getDecoder().decode(line.trim()), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    reply(ex, HttpURLConnection.HTTP_BAD_REQUEST, "{\"resultCode\":\"4000\",\"resultMsg\":\"a line is not Base64\"}");
                    return;
                }
            }
        }
        logLines.addAll(lines);
        reply(ex, HttpURLConnection.HTTP_OK, "{\"resultCode\":\"1000\",\"lines\":" + logLines.size() + "}");
    }

    private static void dom(HttpExchange ex) throws IOException {
        Map<String, byte[]> files = unzip(ex);
        if (files == null) return;
        domUploads.add(files);
        reply(ex, HttpURLConnection.HTTP_OK, "{\"resultCode\":\"1000\"}");
    }

    private static void boot(HttpExchange ex) throws IOException {
        bootRequests.add(ex.getRequestURI().toString());
        reply(ex, HttpURLConnection.HTTP_OK, "{\"resultCode\":\"1000\"}");
    }

    /** The POSTed zip's entries, or null after answering 400 when the body is not one. */
    private static Map<String, byte[]> unzip(HttpExchange ex) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(ex.getRequestBody())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                files.put(e.getName(), readAll(zip));
            }
        } catch (IOException | IllegalArgumentException e) {
            reply(ex, HttpURLConnection.HTTP_BAD_REQUEST, "{\"resultCode\":\"4000\",\"resultMsg\":\"not a zip\"}");
            return null;
        }
        if (!"POST".equals(ex.getRequestMethod()) || files.isEmpty()) {
            reply(ex, HttpURLConnection.HTTP_BAD_REQUEST, "{\"resultCode\":\"4000\",\"resultMsg\":\"POST a zip\"}");
            return null;
        }
        return files;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
