/*
 * Checks the upload code against the local server that the StartedApp.Server rule provides. The
 * first test writes two random files to the app cache and uploads them with
 * RetrofitHelper.retrofit_upload_files. It waits on a latch for the Result callback, checks the
 * Progress sequence, and downloads each returned URL to compare its bytes. The second test builds
 * UploadFileService itself with Retrofit and Gson and calls its multipart methods synchronously.
 * Each test calls MLOC.init before it reads MLOC.ipAdd, projectTag or userId.
 */
package com.elbefen.imstarrtc.retrofit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.StartedApp;
import com.elbefen.imstarrtc.helper.NetInterfaceLayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RetrofitHelperTest {
    /**
     * JUnit applies this rule around every test method in the class.
     */
    @Rule
    public final StartedApp.Server server = new StartedApp.Server();

    /** As UPFileDispose uploads a video and its frame: one percentage that rises to 100, URLs come back in order and download. */
    @Test
    public void uploadReportsPercentAndReturnsDownloadableUrls() throws Exception {
        MLOC.init(RuntimeEnvironment.getApplication());
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Sizes of 300,000 and 100,000 bytes give the upload enough data to report several
        // progress steps, and the assertion needs more than two.
        byte[] video = new byte[300_000], frame = new byte[100_000];
        // Fixed seeds of 1 and 2 make each file's content repeatable and different from the
        // other's. If the two URLs came back swapped, the byte comparisons would then fail.
        new Random(1).nextBytes(video);
        new Random(2).nextBytes(frame);
        File f0 = new File(dir, "clip.mp4"), f1 = new File(dir, "frame.jpg");
        Files.write(f0.toPath(), video);
        Files.write(f1.toPath(), frame);

        // A copy-on-write list, so Progress calls that come on another thread can add while the
        // test thread later reads.
        List<Long> progress = new CopyOnWriteArrayList<>();
        // Slot 0 holds "isOK code" and slot 1 holds the still-encoded data. An array is used so
        // the anonymous callback can write to it.
        String[] result = new String[2];
        // Result counts this down once, which releases the await below.
        CountDownLatch done = new CountDownLatch(1);
        RetrofitHelper.retrofit_upload_files(new JSONArray().put(f0.getPath()).put(f1.getPath()), new RetrofitHelper.RetrofitResultInterface() {
            @Override
            public void Result(boolean isOK, int code, String data, String msg, String ext) {
                result[0] = isOK + " " + code;
                result[1] = data;
                done.countDown();
            }

            @Override
            public void Progress(long p) {
                progress.add(p);
            }
        });
        // await returns false after 20 seconds, so a missing callback fails the test instead of
        // hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals("true 200", result[0]);
        assertTrue(progress.size() > 2);
        // The sequence must end at exactly 100, for example 0, 40, 75, 100.
        assertEquals(100L, (long) progress.get(progress.size() - 1));
        // one progress over both files: it never drops back
        for (int i = 0; i < progress.size(); i++) {
            // The first value is only compared against 0. Every later value must be at least its
            // predecessor and at most 100.
            assertTrue(progress.get(i) >= (i == 0 ? 0 : progress.get(i - 1)) && progress.get(i) <= 100);
        }

        // The response data is a des3-encoded JSON array of paths, and it must be decoded before
        // parsing.
        JSONArray urls = new JSONArray(NetInterfaceLayer.des3.decode(result[1]));
        assertEquals(2, urls.length());
        assertTrue(urls.getString(0).endsWith("clip.mp4"));
        // The returned URLs are relative, so the server base from MLOC.ipAdd is put in front
        // before downloading.
        assertArrayEquals(video, download(MLOC.ipAdd + urls.getString(0)));
        assertArrayEquals(frame, download(MLOC.ipAdd + urls.getString(1)));
    }

    /** The other upload methods of UploadFileService send their multipart requests and get the server's answer. */
    @Test
    public void uploadServiceMethodsReachTheServer() throws Exception {
        MLOC.init(RuntimeEnvironment.getApplication());
        // This service goes to the same base URL but does not go through RetrofitHelper, so its
        // methods are tested on their own.
        UploadFileService service = new Retrofit.Builder().baseUrl(MLOC.ipAdd)
                .addConverterFactory(GsonConverterFactory.create()).build().create(UploadFileService.class);
        MediaType text = MediaType.parse("text/plain");
        byte[] avatar = {1, 2, 3, 4, 5};
        Map<String, RequestBody> params = new HashMap<>();
        // The "parameter" part is the des3-encoded JSON of project, type and user_id, sent as
        // plain text.
        params.put("parameter", RequestBody.create(text, NetInterfaceLayer.des3.encode(
                new JSONObject().put("project", MLOC.projectTag).put("type", "normal").put("user_id", MLOC.userId).toString())));
        // execute() runs the call synchronously on the test thread, so no latch is needed here.
        Response<ResponseBody> stored = service.uploadFiles4(params, RequestBody.create(MediaType.parse("image/jpeg"), avatar)).execute();
        // The body is JSON whose "data" field holds the encoded array of stored file URLs.
        JSONArray urls = new JSONArray(NetInterfaceLayer.des3.decode(new JSONObject(stored.body().string()).getString("data")));
        assertArrayEquals(avatar, download(MLOC.ipAdd + urls.getString(0)));

        // these two carry no parameter: the server reads their parts and asks for it
        RequestBody png = RequestBody.create(MediaType.parse("image/png"), avatar);
        // Retrofit fills errorBody() only for non-2xx replies, so reaching the text here also
        // proves the server refused the request.
        assertTrue(service.uploadFiles2("a.png", png, png, png, png).execute().errorBody().string().contains("缺少参数 parameter"));
        assertTrue(service.uploadFile2(RequestBody.create(text, "描述")).execute().errorBody().string().contains("缺少参数 parameter"));
    }

    /**
     * Reads the whole response at the given URL into memory. Try-with-resources closes the stream
     * even when the read throws.
     */
    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
