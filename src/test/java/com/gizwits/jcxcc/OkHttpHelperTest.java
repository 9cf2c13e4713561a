/*
 * Checks OkHttpHelper against a local MockWebServer that is started before each test and shut down
 * after it. Each test queues replies with answer or enqueue, calls a helper method, then uses
 * takeRequest to inspect what arrived. Replies and recorded requests pair up in queue order, so
 * each call needs one reply queued before it. Downloads report through callbacks on another
 * thread, so those tests wait on a Recorder latch before asserting.
 */
package com.gizwits.jcxcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OkHttpHelperTest {

    public enum Color { RED }

    public static class Item {
        public String name;
        public Color color;
    }

    /**
     * Exact body expected for item(): the keys appear as color then name, the reverse of Item's
     * field order, so string comparisons depend on that key order.
     */
    private static final String ITEM_JSON = "{\"color\":\"RED\",\"name\":\"x\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new test instance per test method, so each test gets its own server and port.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url("/").toString() + path.substring(1);
    }

    private static Item item() {
        Item item = new Item();
        item.name = "x";
        item.color = Color.RED;
        return item;
    }

    private void answer(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    @Test
    public void getReturnsRawBody() throws Exception {
        answer("plain");
        assertEquals("plain", OkHttpHelper.get(url("/a")));
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void getAppendsFieldsAsQueryPairsToEachFormOfUrl() throws Exception {
        // Each pair is the URL as passed and the path the server must see; a trailing "?" or "&"
        // must not produce an empty or doubled separator.
        String[][] forms = {
                {"/q", "/q?color=RED&name=x"},
                {"/q?", "/q?color=RED&name=x"},
                {"/q?p=v", "/q?p=v&color=RED&name=x"},
                {"/q?p=v&", "/q?p=v&color=RED&name=x"},
        };
        for (String[] form : forms) {
            answer("{\"name\":\"y\",\"color\":\"RED\"}");
            // The reply names "y", not "x", so the assertion proves the result was parsed from the
            // response rather than echoed from the sent object.
            Item got = OkHttpHelper.get(url(form[0]), item(), Collections.singletonMap("X-Token", "t"), Item.class);
            assertEquals("y", got.name);
            assertEquals(Color.RED, got.color);
            RecordedRequest request = server.takeRequest();
            assertEquals(form[1], request.getPath());
            assertEquals("t", request.getHeader("X-Token"));
            assertEquals(HeaderContent.userAgent.getValue(), request.getHeader("User-Agent"));
        }
        answer("ok");
        // The cast selects the Object overload; the value holds a space, "&", "=", "+" and a
        // non-ASCII character, which must decode back intact, proving each was escaped in the
        // query.
        OkHttpHelper.get(url("/q"), (Object) Collections.singletonMap("k", "a b&c=d+中"));
        assertEquals("a b&c=d+中", server.takeRequest().getRequestUrl().queryParameter("k"));
    }

    @Test
    public void postSendsObjectAsJsonStringAsIsAndNothingWithZeroLength() throws Exception {
        answer(ITEM_JSON);
        assertEquals("x", OkHttpHelper.post(url("/p"), item(), Item.class).name);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // An object body arrives as its JSON form with a JSON content type.
        assertEquals(ITEM_JSON, request.getBody().readUtf8());
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));

        answer("ok");
        // A String body is sent as it is, not wrapped as JSON.
        assertEquals("ok", OkHttpHelper.post(url("/p"), "a=1"));
        assertEquals("a=1", server.takeRequest().getBody().readUtf8());

        answer("ok");
        assertEquals("ok", OkHttpHelper.post(url("/p")));
        request = server.takeRequest();
        // A call with no body still sends an empty body, declared by Content-Length 0, with no
        // Content-Type.
        assertEquals(0, request.getBodySize());
        assertEquals("0", request.getHeader("Content-Length"));
        assertNull(request.getHeader("Content-Type"));
    }

    /**
     * Sends an object, a String and no body through the given calls and checks each reached the
     * server with the method and body.
     */
    private void checkThreeBodies(String method, Function<Object, String> withBody, Function<String, String> noBody)
            throws Exception {
        // Runs once with an object, expected on the wire as ITEM_JSON, and once with a String,
        // expected unchanged.
        for (Object params : new Object[]{item(), "a=1"}) {
            answer("ok");
            assertEquals("ok", withBody.apply(params));
            RecordedRequest request = server.takeRequest();
            assertEquals(method, request.getMethod());
            assertEquals(params instanceof String ? params : ITEM_JSON, request.getBody().readUtf8());
        }
        answer("ok");
        assertEquals("ok", noBody.apply(url("/r")));
        RecordedRequest request = server.takeRequest();
        assertEquals(method, request.getMethod());
        assertEquals("0", request.getHeader("Content-Length"));
    }

    @Test
    public void putSendsEachKindOfBody() throws Exception {
        // params is typed Object, so the cast is what reaches the String overload; without it both
        // branches would call the Object one.
        checkThreeBodies("PUT", params -> params instanceof String
                ? OkHttpHelper.put(url("/r"), (String) params)
                : OkHttpHelper.put(url("/r"), params), OkHttpHelper::put);
    }

    @Test
    public void deleteSendsEachKindOfBody() throws Exception {
        checkThreeBodies("DELETE", params -> params instanceof String
                ? OkHttpHelper.delete(url("/r"), (String) params)
                : OkHttpHelper.delete(url("/r"), params), OkHttpHelper::delete);
    }

    @Test
    public void failedRequestThrowsWithMethodAndUrl() throws Exception {
        String url = url("/gone");
        // The URL is built while the server runs; shutting it down then makes every call fail to
        // connect.
        server.shutdown();
        String[] methods = {"GET", "POST", "PUT", "DELETE"};
        Supplier<?>[] calls = {
                () -> OkHttpHelper.get(url), () -> OkHttpHelper.post(url), () -> OkHttpHelper.put(url), () -> OkHttpHelper.delete(url),
        };
        for (int i = 0; i < methods.length; i++) {
            try {
                calls[i].get();
                fail(methods[i] + " did not throw");
            } catch (OkHttpException e) {
                // The message is the fixed prefix, the method, ": " and the full URL.
                assertEquals("请求出错===> " + methods[i] + ": " + url, e.getMessage());
            }
        }
    }

    /**
     * Callbacks run off the test thread, so fields are volatile and the latch opens on success or
     * failure; progress keeps only the last reported value.
     */
    static class Recorder implements DownloadListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile float progress;
        volatile String path;
        volatile boolean failed;

        @Override
        public void onDownloading(float progress) {
            this.progress = progress;
        }

        @Override
        public void onDownloadSuccess(String targetFilePath, long time) {
            path = targetFilePath;
            done.countDown();
        }

        @Override
        public void onDownloadFailed() {
            failed = true;
            done.countDown();
        }

        boolean await(long seconds) throws InterruptedException {
            return done.await(seconds, TimeUnit.SECONDS);
        }
    }

    @Test
    public void downloadNamesFileByHeaderElseUrlElseCaller() throws Exception {
        // 600 KiB of seeded random bytes, the same on every run, so a truncated or reordered copy
        // fails the byte comparison.
        byte[] data = new byte[600 * 1024];
        new Random(1).nextBytes(data);
        File dir = tmp.newFolder("d");
        // A pre-existing c.bin one byte longer than data; the third case passes only if the
        // download replaces it rather than appending or leaving the tail.
        Files.write(new File(dir, "c.bin").toPath(), new byte[data.length + 1]);
        // Case one: the header name wins over the URL's last segment. Case two: the URL segment is
        // used with its query removed. Case three: a non-empty caller name wins over the URL.
        String[][] cases = { // Content-Disposition, url, caller's name, expected name
                {"attachment; filename=\"a.txt\"", "/f/x.bin", "", "a.txt"},
                {null, "/f/b.bin?v=1", "", "b.bin"},
                {null, "/f/x.bin", "c.bin", "c.bin"},
        };
        for (String[] c : cases) {
            MockResponse response = new MockResponse().setBody(new Buffer().write(data));
            if (c[0] != null) {
                response.setHeader("Content-Disposition", c[0]);
            }
            server.enqueue(response);
            Recorder recorder = new Recorder();
            OkHttpHelper.download(url(c[1]), dir.getPath(), c[2], recorder);
            // Returns false if neither callback fired within ten seconds.
            assertTrue(recorder.await(10));
            File expected = new File(dir, c[3]);
            assertEquals(expected.getAbsolutePath(), recorder.path);
            // The final progress report must be exactly 100.
            assertEquals(100.0f, recorder.progress, 0.0f);
            assertArrayEquals(data, Files.readAllBytes(expected.toPath()));
        }
    }

    @Test
    public void downloadRefusesNameLeavingTheFolder() throws Exception {
        File dir = tmp.newFolder("d");
        // "../x" would resolve to a file beside the target folder instead of inside it.
        server.enqueue(new MockResponse().setBody("evil").setHeader("Content-Disposition", "attachment; filename=\"../x\""));
        Recorder recorder = new Recorder();
        OkHttpHelper.download(url("/f"), dir.getPath(), recorder);
        assertTrue(recorder.await(10));
        assertTrue(recorder.failed);
        // The root still holds only the folder, so nothing was written outside it.
        assertArrayEquals(new String[]{"d"}, tmp.getRoot().list());
    }

    @Test
    public void downloadReportsRefusedConnection() throws Exception {
        String url = url("/f");
        server.shutdown();
        Recorder recorder = new Recorder();
        // A refused connection is reported through onDownloadFailed rather than thrown to the
        // caller.
        OkHttpHelper.download(url, tmp.getRoot().getPath(), recorder);
        assertTrue(recorder.await(10));
        assertTrue(recorder.failed);
    }
}
