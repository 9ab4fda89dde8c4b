/*
 * Tests the REST server's task queue and the REST client against a local JDK HTTP server that
 * answers with the status and body named in the request path. Each request is logged as method,
 * body path, query, request body and Authorization header, and callbacks put their results in a
 * queue that a helper polls while idling the paused main looper, so callbacks posted there can
 * run. The first test queues a post and a put while offline, brings the network up, checks answers
 * and requests, then stops the server; the second covers error and relaxed parsing edge cases.
 */
package com.galtavik.android.utils.rest;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RestTest {
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private HttpServer http;
    private String base;

    /** Answers /<status>/<body> with that status and body (none for "-"), and records each request. */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the base URL.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // At most four parts keep any later slashes in the body: /api/200/{"a":1} splits into
            // an empty string, api, 200 and {"a":1}.
            String[] path = exchange.getRequestURI().getPath().split("/", 4);
            requests.add(exchange.getRequestMethod() + " " + path[3] + "?" + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes()) + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = path[3].getBytes();
            // A length of -1 tells the HTTP server no body follows; otherwise the body echoes the
            // path's last part.
            exchange.sendResponseHeaders(Integer.parseInt(path[2]), path[3].equals("-") ? -1 : body.length);
            exchange.getResponseBody().write(path[3].equals("-") ? new byte[0] : body);
            exchange.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    @After
    public void stop() {
        http.stop(0);
    }

    /**
     * Idles the main looper, then waits up to 20 ms, 200 times, about four seconds in all, before
     * failing.
     */
    private Object result() throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object result = results.poll(20, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no callback");
    }

    @Test
    public void postAndPutWaitForTheNetworkAndSendBodyQueryAndHeaders() throws Exception {
        boolean[] online = {false};
        // The network check reads online[0], so tasks queued while it is false are not sent until
        // it is true and processing resumes.
        RestServer server = new RestServer(() -> online[0], base) {{
            setCustomHeader("Authorization", "Basic x");
            Hashtable<String, String> query = new Hashtable<>();
            query.put("k", "v w");
            // The leading slash is optional, as both resources land under /api; the space in the
            // query value goes out as %20.
            addPostTask("/200/{\"a\":1}", query, new ByteArrayInputStream("{\"p\":1}".getBytes()), results::add, results::add);
            addPutTask("200/{\"b\":2}", null, new ByteArrayInputStream("{\"q\":2}".getBytes()), results::add, results::add);
        }};
        // Nothing is sent while offline.
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
        online[0] = true;
        server.resumeProcessing();
        // The two tasks may finish in either order, so the results are sorted before comparing.
        TreeSet<String> got = new TreeSet<>();
        got.add(result().toString());
        got.add(result().toString());
        assertEquals("[{\"a\":1}, {\"b\":2}]", got.toString());
        HashSet<String> sent = new HashSet<>();
        requests.drainTo(sent);
        // The put has no query, so the raw query is null and the log prints it as null; both
        // requests carry the custom Authorization header.
        assertTrue(sent.toString(), sent.contains("POST {\"a\":1}?k=v%20w {\"p\":1} Basic x")
                && sent.contains("PUT {\"b\":2}?null {\"q\":2} Basic x"));
        server.stopRestServer();
        // Stopped while it waits for a task: once woken, it takes no more.
        Thread.sleep(100);
        server.addGetTask("200/{}", null, results::add, results::add, false);
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
    }

    private Object get(String resource, boolean relaxed) throws Exception {
        new RestAPI(base).get(resource, null, results::add, results::add, relaxed, null);
        return result();
    }

    @Test
    public void anErrorWithoutBodyKeepsItsStatusAndBareValuesFailEvenRelaxed() throws Exception {
        RestAPI.RestException denied = (RestAPI.RestException) get("401/-", false);
        // A 401 without body keeps its status and leaves the response text null.
        assertEquals(401 + "null", denied.getResponseCode() + denied.getResponseText());
        // Even with relaxed parsing, a bare number body ends in a JSONException.
        assertTrue(get("200/42", true) instanceof JSONException);
    }
}
