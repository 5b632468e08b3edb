package com.ralvenix.utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class HttpDownloadUtility {
    private static final int BUFFER_SIZE = 4096;
    public static final int DOWNLOAD_CHUNK_SIZE = 2048;

    private static HashMap<String, Integer> requestIds = new HashMap<>(5);
    private static int counter = 0;

    private static CopyOnWriteArrayList<Integer> canceledRequests = new CopyOnWriteArrayList<Integer>();

    private static void cancelRequest(int requestId) {
        canceledRequests.addIfAbsent(requestId);
    }

    private static boolean isLoadingCanceled(int requestId) {
        return canceledRequests.indexOf(requestId) != -1;
    }

    private static void loadingCanceled(int requestId) {
        canceledRequests.remove(Integer.valueOf(requestId));
    }

    /**
     * A URL that is already downloading is not fetched again. The caller only gets loadingStarted
     * with the existing request id. The URL stays registered until sendLoadingCompleted removes
     * it.
     */
    public static void downloadFile(final String fileURL, final String saveFilePath)
    {
        final int requestId;
        synchronized (HttpDownloadUtility.class) {
            Integer loadingId = requestIds.get(fileURL);
            if (loadingId != null) {
                // this file is already loading
                sendLoadingStarted(fileURL, loadingId);
                return;
            }
            // Request ids start at 0 and increase by one per download. The URL is registered
            // under the same lock, before the thread starts, so a second call for the same URL
            // sees it.
            requestId = counter++;
            requestIds.put(fileURL, requestId);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendLoadingStarted(fileURL, requestId);
                boolean withSuccess = false;

                OkHttpClient httpClient = new OkHttpClient();
                Request request = new Request.Builder().url(fileURL).build();

                try (Response response = httpClient.newCall(request).execute()) {
                    // An error status such as 404 writes no file and is reported as unsuccessful.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }

                    ResponseBody body = response.body();
                    long totalFileSize = body.contentLength();

                    //The source for the streaming operation
                    Source source = body.source();

                    //The sink where the downloaded file is saved to
                    BufferedSink sink = Okio.buffer(Okio.sink(new File(saveFilePath)));

                    //Read in chunks, notify native code of the progress and write to the sink

                    long readSoFar = 0;
                    while (true) {
                        // Reads up to DOWNLOAD_CHUNK_SIZE bytes into the sink's buffer per pass.
                        // -1 marks the end of the body.
                        long read = source.read(sink.buffer(), DOWNLOAD_CHUNK_SIZE);

                        if (read == -1) {
                            // The source is exhausted here, so flush and close move the buffered
                            // bytes to the file.
                            sink.writeAll(source);
                            sink.flush();
                            sink.close();
                            withSuccess = true;
                            break;
                        }

                        readSoFar += read;
                        // Sizes are narrowed to int, so values beyond Integer.MAX_VALUE wrap.
                        // contentLength is -1 when the server sends no length.
                        sendLoadingInProgress(requestId, (int)readSoFar, (int)totalFileSize);
                    }
                } catch (IOException e) {
                    // reported below as an unsuccessful download
                }

                // Always sent, with false after an IOException. It also frees the URL for a later
                // download.
                sendLoadingCompleted(fileURL, withSuccess);
            }
        });
        thread.start();
    }

    private static void sendLoadingStarted(final String url, final int requestId) {
        BackendForNativeCode.execNativeMethod(new Runnable() {
            @Override
            public void run() {
                loadingStarted(url, requestId);
            }
        });
    }

    private static void sendLoadingCompleted(final String url, final boolean withSuccess) {
        synchronized (HttpDownloadUtility.class) {
            requestIds.remove(url);
        }
        BackendForNativeCode.execNativeMethod(new Runnable() {
            @Override
            public void run() {
                loadingCompleted(url, withSuccess);
            }
        });
    }

    private static void sendLoadingInProgress(final int requestId, final int alreadyRead, final int contentLength) {
        BackendForNativeCode.execNativeMethod(new Runnable() {
            @Override
            public void run() {
                loadingInProgress(requestId, alreadyRead, contentLength);
            }
        });
    }

    private static native void loadingStarted(final String url, final int requestId);
    private static native void loadingCompleted(final String url, final boolean withSuccess);
    private static native void loadingInProgress(final int requestId, final int alreadyRead, final int contentLength);
}
