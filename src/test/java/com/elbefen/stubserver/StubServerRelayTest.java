package com.elbefen.stubserver;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The IM relay of RELAY.md, as the StarRTC stand-in client speaks it. */
public class StubServerRelayTest {
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = StubServer.start(0);
    }

    @AfterClass
    public static void stop() {
        StubServer.stop(port);
    }

    private static JSONObject call(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void c2cAndGroupItemsReachPollOnce() throws Exception {
        for (String u : new String[]{"100001", "100002", "100003"}) call("POST", "/im/login", "userId=" + u);
        assertEquals(200, call("POST", "/im/send", "fromId=100001&targetId=100002&kind=c2c&contentData=a%2Bb").getIntValue("code"));
        String gid = call("POST", "/im/group/create", "creator=100001&name=g").getJSONObject("data").getString("groupId");
        call("POST", "/im/group/add", "groupId=" + gid + "&members=100002,100003");
        call("POST", "/im/send", "fromId=100002&targetId=" + gid + "&kind=group&contentData=hi");
        assertEquals(404, call("POST", "/im/send", "fromId=100001&targetId=1&kind=group&contentData=x").getIntValue("code"));
        assertEquals(403, call("POST", "/im/group/delete", "groupId=" + gid + "&userId=100002").getIntValue("code"));

        JSONArray got = call("GET", "/im/poll?userId=100002&wait=0", null).getJSONArray("data");
        JSONObject c2c = got.getJSONObject(0);
        assertEquals("c2c", c2c.getString("kind"));
        assertEquals("100001", c2c.getString("fromId"));
        assertEquals("a+b", c2c.getString("contentData"));
        for (Object o : got) assertEquals(false, "group".equals(((JSONObject) o).getString("kind"))); // not to the sender

        JSONArray third = call("GET", "/im/poll?userId=100003&wait=0", null).getJSONArray("data");
        JSONObject group = third.getJSONObject(third.size() - 1);
        assertEquals("group", group.getString("kind"));
        assertEquals(gid, group.getString("groupId"));
        assertEquals("hi", group.getString("contentData"));
        assertEquals(0, call("GET", "/im/poll?userId=100003&wait=0", null).getJSONArray("data").size());

        call("GET", "/im/poll?userId=100001&wait=0", null); // drains the group notices
        long t = System.currentTimeMillis();
        new Thread(() -> {
            try {
                Thread.sleep(300);
                call("POST", "/im/send", "fromId=100003&targetId=100001&kind=c2c&contentData=late");
            } catch (Exception ignored) {
            }
        }).start();
        JSONArray late = call("GET", "/im/poll?userId=100001&wait=5000", null).getJSONArray("data");
        assertEquals(1, late.size());
        assertEquals("late", late.getJSONObject(0).getString("contentData"));
        assertEquals(true, System.currentTimeMillis() - t < 4000);
    }
}
