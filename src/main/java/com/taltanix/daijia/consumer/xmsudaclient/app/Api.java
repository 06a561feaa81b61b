/*
 * Fetches one order record as JSON over HTTP and hands the outcome back on the Android main
 * thread. findOne builds the URL by plain concatenation, then reads and parses the body on a new
 * worker thread. It posts exactly one of three callbacks through a handler bound to the main
 * looper, so callbacks may touch views directly.
 */
package com.taltanix.daijia.consumer.xmsudaclient.app;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Api {
    private static final Api instance = new Api();
    /**
     * Bound to the main looper; every callback is posted through it, so none runs on the worker
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Api getInstance() {
        return instance;
    }

    public interface ApiCallbackJson1 {
        void doSuccess(JsonElement data);

        void doError(String message);

        void connErr();
    }

    /**
     * GET urlHost + "orderId=" + orderId, 在后台线程请求, 回调在主线程.
     * 应答 code 为 0 时 doSuccess(data), 否则 doError(message); 连不上服务器时 connErr()
     */
    public void findOne(String urlHost, long orderId, final ApiCallbackJson1 callback) {
        final String url = urlHost + "orderId=" + orderId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // try-with-resources closes the stream even when parsing throws, and the
                    // finally then releases the connection in every case.
                    try (Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8")) {
                        // Parsing happens on the worker thread; only the finished object crosses
                        // to the main thread, which is why it is final.
                        final JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A code of 0 means success and passes the "data" element on; any
                                // other code passes the "message" text to doError.
                                if (json.get("code").getAsInt() == 0) {
                                    callback.doSuccess(json.get("data"));
                                } else {
                                    callback.doError(json.get("message").getAsString());
                                }
                            }
                        });
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.connErr();
                        }
                    });
                }
            }
        }).start();
    }
}
