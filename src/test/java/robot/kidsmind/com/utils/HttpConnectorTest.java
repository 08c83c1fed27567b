/*
 * Tests HttpConnector's asynchronous GET and POST against a JDK HttpServer on a free local port.
 * /echo answers with the request method, the Content-Type header and the body, and /missing
 * answers 404 with no body. Both listener kinds store their outcome in one AtomicReference, and
 * await polls it while draining the main looper, so callbacks posted there can run.
 */
package robot.kidsmind.com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import robot.kidsmind.com.RobotTestCase;

public class HttpConnectorTest extends RobotTestCase {

    private HttpServer server;
    private String base;
    private final AtomicReference<String> answer = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base takes the real one after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A missing Content-Type header prints as "null", which is why a GET echoes "GET null
            // ".
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops at once, so the next test's server starts fresh.
        server.stop(0);
    }

    private String await() throws InterruptedException {
        // Gives up after 250 rounds of 20 ms, about five seconds, and then fails on the null
        // answer.
        for (int i = 0; i < 250 && answer.get() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no answer", answer.get());
        return answer.get();
    }

    private IPostListener postListener() {
        return new IPostListener() {
            @Override
            public void httpReqResult(String result) {
                answer.set(result);
            }

            @Override
            public void doError() {
                answer.set("error");
            }
        };
    }

    private IGetListener getListener() {
        return new IGetListener() {
            @Override
            public void httpReqResult(String result) {
                answer.set(result);
            }

            @Override
            public void doError(Exception e) {
                answer.set("get error");
            }
        };
    }

    @Test
    public void postSendsJsonBodyAndHandsBackTheReply() throws Exception {
        // The POST must carry Content-Type application/json, and the echoed reply comes back
        // whole.
        HttpConnector.getInstance().httpPost(base + "/echo", "{\"a\":1}", null, postListener());
        assertEquals("POST application/json {\"a\":1}", await());
    }

    @Test
    public void getHandsBackTheReply() throws Exception {
        HttpConnector.getInstance().httpGet(base + "/echo", getListener());
        assertEquals("GET null ", await());
    }

    @Test
    public void failuresReachTheErrorCallbacks() throws Exception {
        // A POST with an empty body is expected to end in doError.
        HttpConnector.getInstance().httpPost(base + "/echo", "", null, postListener());
        assertEquals("error", await());

        // Clearing the answer makes await wait for the GET's own result instead of returning the
        // POST's.
        answer.set(null);
        HttpConnector.getInstance().httpGet(base + "/missing", getListener());
        // A 404 must reach doError(Exception).
        assertEquals("get error", await());
    }
}
