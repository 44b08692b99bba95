package com.qiniu.io;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.qiniu.auth.JSONObjectRet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Stand-in for the old Qiniu upload SDK's IO: putFile uploads the file, on the calling thread, to
 * the stand-in wallet server's file store, whose host is the app's setting (config.properties
 * "server"), and hands its JSON answer ({"hash", "key", the "x:" params}) to the callback on the
 * main thread.
 */
public class IO {

    /** No key of one's own: the store keeps the file under its hash. */
    public static final String UNDEFINED_KEY = null;

    public static void putFile(Context context, String token, String key, Uri uri, PutExtra extra, JSONObjectRet ret) {
        Runnable answer;
        try {
            byte[] data = Files.readAllBytes(new File(uri.getPath()).toPath());
            Map<String, String> fields = new LinkedHashMap<String, String>(extra.params);
            fields.put("token", token);
            if (key != null) {
                fields.put("key", key);
            }
            if (extra.checkCrc == 1) {
                CRC32 crc = new CRC32();
                crc.update(data);
                fields.put("crc32", String.valueOf(crc.getValue()));
            }
            JSONObject response = new JSONObject(post(fields, data));
            answer = () -> ret.onSuccess(response);
        } catch (Exception e) {
            answer = () -> ret.onFailure(e);
        }
        // The callbacks run on the app's main thread, where the callers' handlers live.
        new Handler(context.getMainLooper()).post(answer);
    }

    /** The file store's wire form: POST <server>files/upload?token=..&key=..&x:..=.., the file as the body. */
    private static String post(Map<String, String> fields, byte[] data) throws IOException {
        Properties config = new Properties();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("config.properties")) {
            config.load(in);
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            query.append(query.length() == 0 ? '?' : '&').append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(config.getProperty("server") + "files/upload" + query).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data);
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("upload failed: HTTP " + status + " " + body);
        }
        return body;
    }
}
