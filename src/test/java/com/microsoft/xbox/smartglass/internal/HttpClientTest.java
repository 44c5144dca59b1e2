/*
 * Tests the SDK's HttpClient against a local JDK HttpServer that answers with the request's
 * method, X-Test header and body. A client is used in a fixed order: initializeClient, then
 * headers and body, execute, and finally the status, header and body getters. Every call returns
 * null on success or an error message as text, which is what the tests assert on.
 */
package com.microsoft.xbox.smartglass.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class HttpClientTest {
    private HttpServer server;
    private String url;

    /** Answers each request with its method, X-Test header and body. */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Answer", "yes");
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            // 201 rather than 200 shows that the status comes from the server and is not assumed.
            exchange.sendResponseHeaders(201, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/path";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static String body(HttpClient client) {
        String[] body = new String[1];
        // The body comes back through a one-element array, while the return value is null on
        // success or an error text.
        assertNull(client.getResponseBody(body));
        return body[0];
    }

    @Test
    public void getAndPostReadTheAnswer() {
        HttpClient post = new HttpClient();
        // Lower-case "post" is accepted, and the server still sees POST.
        assertNull(post.initializeClient(url, "post", 5000));
        assertNull(post.addRequestHeader("X-Test", "two"));
        // The euro sign checks that the body goes out as UTF-8 and that the answer is read back as
        // UTF-8.
        assertNull(post.setRequestBody("{\"a\":\"\u20ac\"}"));
        assertNull(post.execute());

        // The POST's answer is not read yet, so the GET needs a second connection of the pool.
        HttpClient get = new HttpClient();
        assertNull(get.initializeClient(url, "GET", 5000));
        assertNull(get.addRequestHeader("X-Test", "one"));
        assertNull(get.execute());
        assertEquals(201, get.getStatusCode());
        String[] headers = new String[get.getResponseHeaderCount()];
        assertNull(get.getResponseHeaderArray(headers));
        // The JDK server sends the header name as X-answer, and the client reports each header as
        // name:value with no space.
        assertTrue(Arrays.asList(headers).contains("X-answer:yes"));
        // A GET has an empty body, hence the trailing space in "GET one ".
        assertEquals("GET one ", body(get));
        assertEquals("POST two {\"a\":\"\u20ac\"}", body(post));
    }

    @Test
    public void errorsComeBackAsText() throws Exception {
        HttpClient client = new HttpClient();
        assertEquals("HTTP request method not supported.", client.initializeClient(url, "PUT", 5000));
        // After the rejected PUT, the same client can be initialized again.
        assertNull(client.initializeClient(url, "GET", 5000));
        assertEquals("Set body is only supported for HTTP POST requests", client.setRequestBody("x"));

        // The port is bound on loopback and closed at once, so connecting to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        assertNull(client.initializeClient("http://127.0.0.1:" + closed.getLocalPort() + "/", "GET", 5000));
        assertTrue(client.execute().contains("Connection refused"));
        // With no response, the status code stays 0.
        assertEquals(0, client.getStatusCode());
    }
}
