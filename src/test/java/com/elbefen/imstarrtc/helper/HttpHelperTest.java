/*
 * Starts a JDK HttpServer on a free loopback port whose handler replies with the request method,
 * the X-Api-Token header and the body. It then checks that the POST, PUT and DELETE form helpers
 * send all three and return the reply body as text.
 */
package com.elbefen.imstarrtc.helper;

import static org.junit.Assert.assertEquals;

import com.elbefen.imstarrtc.MLOC;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The form requests of HttpHelper that no screen calls yet, against a server on a free port that echoes them. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    @Test
    public void formPostPutAndDeleteCarryTheTokenAndBodyAndAnswerTheReply() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Api-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // Sending the exact length first lets the client read the body to its end.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // MLOC.token is shared static state, so the old value is kept and restored in finally for
        // later tests.
        String token = MLOC.token, url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        MLOC.token = "t1";
        try {
            assertEquals("POST t1 a=1&b=2", HttpHelper.get_Https_Post(url, "a=1&b=2"));
            assertEquals("PUT t1 a=3", HttpHelper.get_Https_Put(url, "a=3"));
            assertEquals("DELETE t1 a=4", HttpHelper.get_Https_Delete(url, "a=4"));
        } finally {
            MLOC.token = token;
            server.stop(0);
        }
    }
}
