/*
 * Runs ElbefenSocket against a loopback line server that is started on a free port before each
 * test and closed after it. The server counts accepted connections, so the tests can tell a reused
 * kept socket from one-shot ones. One test mixes plain and gzip replies on a kept socket and on
 * one-shot calls; the other has two threads share one instance at once.
 */
package com.elbefen.imstarrtc.helper;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ElbefenSocketTest {
    private ServerSocket server;
    /**
     * Incremented on the accept thread and read by the test thread, hence atomic.
     */
    private final AtomicInteger connections = new AtomicInteger();

    /** Answers "echo <line>" per line (after 300 ms for "slow ..."), or "+ <len>" and <len> gzip bytes for "regzip <line>". */
    @Before
    public void startServer() throws Exception {
        // Port 0 picks any free port, bound to loopback; tests read it back through getLocalPort.
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // Once stopServer closes the socket, accept throws and the catch returns, ending this
            // loop; the daemon flag below keeps the thread from holding the JVM open.
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    connections.incrementAndGet();
                    new Thread(() -> serve(s)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads UTF-8 lines until the client closes and flushes after each reply, so the client gets
     * it before sending again; any error just ends this connection.
     */
    private static void serve(Socket s) {
        try (Socket c = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = c.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("regzip ")) {
                    ByteArrayOutputStream gz = new ByteArrayOutputStream();
                    try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
                        // substring(7) drops the "regzip " prefix; the test expects
                        // socketGetGZIPToString("b") to come back as this text, 压缩:b.
                        z.write(("压缩:" + line.substring(7)).getBytes(StandardCharsets.UTF_8));
                    }
                    // The length line in ASCII announces how many raw gzip bytes follow, with no
                    // line end after them.
                    out.write(("+ " + gz.size() + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(gz.toByteArray());
                } else {
                    if (line.startsWith("slow ")) Thread.sleep(300);
                    out.write(("echo " + line + "\r\n").getBytes(StandardCharsets.US_ASCII));
                }
                out.flush();
            }
        } catch (Exception ignored) {
        }
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void talksLinesAndGzipLinesOnKeptAndOneShotSockets() {
        int port = server.getLocalPort();
        ElbefenSocket kept = new ElbefenSocket("127.0.0.1", port);
        assertEquals("echo a", kept.socketGetData("a", 2000));
        assertEquals("压缩:b", kept.socketGetGZIPToString("b", 2000));
        assertEquals("echo c", kept.socketGetData("c", 2000));
        // Three calls, with a gzip one in between, went over a single connection.
        assertEquals(1, connections.get());
        kept.closeKeepSocket();

        assertEquals("echo d", ElbefenSocket.singleSocketGetData("127.0.0.1", port, "d", 2000));
        assertEquals("压缩:e", ElbefenSocket.singleSocketGetGZIPToString("127.0.0.1", port, "e", 2000));
        // Each one-shot call opens its own connection: 1 kept plus 2 gives 3.
        assertEquals(3, connections.get());
    }

    /** Two threads call one instance at once: one takes the kept socket, the other a one-shot one, and each gets its own reply. */
    @Test
    public void twoCallersAtOnceEachGetTheirOwnReply() throws Exception {
        // both start by dropping the idle kept socket: held there together, one goes on and the other
        // only once the first waits for its reply
        CyclicBarrier together = new CyclicBarrier(2);
        ElbefenSocket kept = new ElbefenSocket("127.0.0.1", server.getLocalPort()) {
            @Override
            public void closeKeepSocket() {
                try {
                    // await returns 0 to the last thread to arrive, and that thread sleeps 100 ms
                    // so the other goes first; a 500 ms barrier timeout is swallowed and the close
                    // still runs.
                    if (together.await(500, TimeUnit.MILLISECONDS) == 0) Thread.sleep(100);
                } catch (Exception ignored) {
                }
                super.closeKeepSocket();
            }
        };
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // The "slow" prefix makes the server wait 300 ms, so the first call is still waiting
            // for its reply when the second one gets past the barrier.
            Future<String> a = pool.submit(() -> kept.socketGetData("slow a", 2000));
            Future<String> b = pool.submit(() -> kept.socketGetData("slow b", 2000));
            assertEquals("echo slow a", a.get(5, TimeUnit.SECONDS));
            assertEquals("echo slow b", b.get(5, TimeUnit.SECONDS));
            assertEquals(2, connections.get()); // neither had to reconnect
        } finally {
            // shutdownNow interrupts any call still blocked, so no pool thread outlives the test.
            pool.shutdownNow();
        }
    }
}
