/*
 * Checks that Api.findOne reaches each of its three callbacks, always on the main thread. A local
 * JDK HttpServer answers with success for orderId 42 and with an error body for any other id. A
 * port that was opened and then closed produces the connection failure. The helper drives
 * Robolectric's paused main looper until a callback records its result.
 */
package com.taltanix.daijia.consumer.xmsudaclient.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /** 等回调在主线程上到来, 记下是哪一个 */
    static String findOne(String urlHost, long orderId) throws InterruptedException {
        // A one-element array so the anonymous callback can write the result back to this method.
        String[] answer = {null};
        Thread main = Thread.currentThread();
        Api.getInstance().findOne(urlHost, orderId, new Api.ApiCallbackJson1() {
            @Override
            public void doSuccess(JsonElement data) {
                // Records "off main" if a callback ever runs on the worker thread, so the
                // assertion fails with a clear value.
                answer[0] = Thread.currentThread() == main ? "success " + data : "off main";
            }

            @Override
            public void doError(String message) {
                answer[0] = Thread.currentThread() == main ? "error " + message : "off main";
            }

            @Override
            public void connErr() {
                answer[0] = Thread.currentThread() == main ? "connErr" : "off main";
            }
        });
        // Polls up to 500 times at 10 ms, about five seconds. Each pass runs posted main-thread
        // tasks, because Robolectric's main looper only runs them when idled. Returns null on
        // timeout.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    @Test
    public void findOneReachesSuccessErrorAndConnErr() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/daijia/findOne", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Only the exact query "orderId=42" succeeds; orderId 7 gets code 1 and a message.
            String body = query.equals("orderId=42")
                    ? "{\"code\":0,\"data\":{\"id\":42}}"
                    : "{\"code\":1,\"message\":\"订单不存在\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/daijia/findOne?";
            // data prints as compact JSON text, so the expected string contains the object
            // {"id":42}.
            assertEquals("success {\"id\":42}", findOne(url, 42));
            assertEquals("error 订单不存在", findOne(url, 7));
        } finally {
            server.stop(0);
        }
        int closedPort;
        // Binds a free port and closes it at once; nothing listens there afterwards, so the
        // request is refused and connErr follows.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("connErr", findOne("http://127.0.0.1:" + closedPort + "/api/daijia/findOne?", 42));
    }
}
