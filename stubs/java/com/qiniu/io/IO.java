package com.qiniu.io;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.qiniu.auth.JSONObjectRet;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
            JSONObject response = new JSONObject(post(fields, uri.getLastPathSegment(), data));
            answer = () -> ret.onSuccess(response);
        } catch (Exception e) {
            answer = () -> ret.onFailure(e);
        }
        // The callbacks run on the app's main thread, where the callers' handlers live.
        new Handler(context.getMainLooper()).post(answer);
    }

    /** The file store's wire form: POST <server>files/upload, multipart/form-data, the file last. */
    private static String post(Map<String, String> fields, String fileName, byte[] data) throws IOException {
        Properties config = new Properties();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("config.properties")) {
            config.load(in);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(config.getProperty("server") + "files/upload").openConnection();
        String boundary = "qiniu" + System.nanoTime();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                        + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (status != 200) {
            throw new IOException("upload failed: HTTP " + status + " " + body);
        }
        return body;
    }
}
