/*
 * Builds form-encoded POST requests and reports each outcome through overridable callbacks. A
 * PostRequest subclass supplies onResponseSuccess and may add parameters; run collects them (by
 * default the app id, build version, device id and language from AppConfiguration), encodes and
 * posts them, reads the body when hasOutput allows, and then calls one of the three callbacks.
 * executeAsync runs all of this on a new thread, so the callbacks arrive on that thread and not on
 * the caller's.
 */
package com.ralvenix.utils;

import android.util.Log;

import com.ralvenix.data.AppConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpUtil {

    private static final String TAG = "HttpUtil";

    /**
     * Each put replaces a value already stored under the same key, so a subclass that adds its own
     * "language" after this call wins.
     */
    public static void appendCommonUrlRequestParameters(Map<String, String> parameters) {
        parameters.put("appId", AppConfiguration.getBundleId());
        parameters.put("buildVersion", AppConfiguration.getBundleVersion());
        parameters.put("deviceId", AppConfiguration.getCurrentDeviceID());
        parameters.put("language", AppConfiguration.getLanguage());
    }

    /**
     * Pooled keep-alive connections are broken on old Android versions.
     */
    public static void disableConnectionReuseIfNecessary() {
        // The property is process-wide and is set only below FROYO; newer versions keep their
        // default connection reuse.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * A form POST: status 200 gives onResponseSuccess with the body, another status
     * onResponseFail, and an I/O error onConnectionFail.
     */
    public static abstract class PostRequest {
        private final String url;

        public PostRequest(String url) {
            this.url = url;
        }

        /**
         * An override that skips super drops the four common parameters; one that calls super
         * first and then puts a key again replaces the common value.
         */
        public void onPrepareParameters(Map<String, String> parameters) {
            appendCommonUrlRequestParameters(parameters);
        }

        /**
         * When a subclass returns false the body is never read and onResponseSuccess receives "".
         */
        protected boolean hasOutput() {
            return true;
        }

        public abstract void onResponseSuccess(String response);

        public void onResponseFail() {
            Log.w(TAG, "Request failed: " + url);
        }

        public void onConnectionFail() {
            Log.w(TAG, "Connection failed: " + url);
        }

        public void executeAsync() {
            execute(true);
        }

        /**
         * With async false the request and its callback run on the caller's thread and block it
         * until they finish; Android forbids network I/O on the main thread, so only the async
         * form suits that thread.
         */
        public void execute(boolean async) {
            if (async) {
                new Thread(this::run).start();
            } else {
                run();
            }
        }

        private void run() {
            // A fresh map each run means repeated executions of one request rebuild the parameters
            // from scratch.
            Map<String, String> parameters = new HashMap<>();
            onPrepareParameters(parameters);
            StringBuilder body = new StringBuilder();
            try {
                // HashMap order is unspecified, so the pairs can appear in any order; for example
                // {a=1, b=x y} encodes to "a=1&b=x+y" or "b=x+y&a=1", and a null value is sent as
                // the text "null".
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                // A malformed URL throws MalformedURLException, an IOException, so it ends in
                // onConnectionFail like a network error.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Closing the stream completes the request body before the response code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Only 200 counts as success; a 201 or 204 goes to onResponseFail and its body is
                // never read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    onResponseFail();
                    return;
                }
                String response = "";
                if (hasOutput()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        // Chunks are collected as raw bytes and decoded once at the end, so a
                        // multi-byte UTF-8 character split across two 2048-byte reads still
                        // decodes correctly.
                        byte[] buffer = new byte[2048];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            bytes.write(buffer, 0, read);
                        }
                    }
                    response = bytes.toString("UTF-8");
                }
                onResponseSuccess(response);
            } catch (IOException e) {
                Log.w(TAG, e);
                onConnectionFail();
            }
        }
    }
}
