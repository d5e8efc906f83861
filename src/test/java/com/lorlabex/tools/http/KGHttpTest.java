/*
 * Tests KGHttp requests against a local HttpServer, which counts hits per path and echoes each
 * request. It covers GET, JSON, form and multipart bodies, retries, a dropped connection and a
 * stopped server, and it also covers the query-parameter helpers. The send helper starts one
 * request and idles the main looper until a callback arrives. It then checks that exactly one
 * callback ran, on the main thread, and returns its response.
 */
package com.lorlabex.tools.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** KGHttp against a 127.0.0.1 server whose reply echoes method, URI, Content-Type and body. */
@RunWith(RobolectricTestRunner.class)
public class KGHttpTest {
    private HttpServer server;
    private String base;
    /**
     * The counts are per path and are written from the server's threads, so a concurrent map is
     * used. Each test starts with an empty map.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final List<KGResponse> ok = new CopyOnWriteArrayList<>(), err = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // n is this path's hit number, starting at 1, so /flaky can fail only on its first
            // hit.
            int n = hits.merge(path, 1, Integer::sum);
            if (path.equals("/cut")) {
                // The connection drops after the body's first chunk.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write("half".getBytes("UTF-8"));
                ex.getResponseBody().flush();
                throw new IOException("dropped");
            }
            byte[] reply = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-Type")
                    + "\n" + new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            // /fail always answers 500, and /flaky answers 500 only the first time. The rest
            // answer 200 with the echo.
            ex.sendResponseHeaders(path.equals("/fail") || (path.equals("/flaky") && n == 1) ? 500 : 200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the request and waits for its one callback on the main thread. */
    private KGResponse send(KGRequest request) throws InterruptedException {
        ok.clear();
        err.clear();
        // A one-element array lets the anonymous callback record whether every call ran on the
        // main looper.
        boolean[] main = {true};
        request.callback(new Callback() {
            @Override public void onResponse(KGResponse r) { main[0] &= Looper.myLooper() == Looper.getMainLooper(); ok.add(r); }
            @Override public void onError(KGResponse r) { main[0] &= Looper.myLooper() == Looper.getMainLooper(); err.add(r); }
        }).start();
        // Allows up to 400 rounds. Each round moves the main looper's clock on 50 ms, so delayed
        // retries come due, and sleeps 10 ms for the network thread.
        for (int i = 0; i < 400 && ok.isEmpty() && err.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(main[0] && ok.size() + err.size() == 1);
        return ok.isEmpty() ? err.get(0) : ok.get(0);
    }

    private String post(String path, KGRequestBody body) throws InterruptedException {
        return send(new KGRequest().url(base + path).post(body)).string();
    }

    @Test
    public void getAndPostJsonFormMultipart() throws Exception {
        // A GET has no body, so the echoed Content-Type is "null" and the body is empty.
        assertEquals("GET /info?x=1 null\n", send(new KGRequest().url(base + "/info?x=1").get()).string());
        assertEquals("POST /j application/json; charset=UTF-8\n{\"a\":1}", post("/j", new KGRequestBody().json("{\"a\":1}")));
        // Form values are URL-encoded: "x y&z" becomes "x+y%26z".
        assertEquals("POST /f application/x-www-form-urlencoded; charset=UTF-8\na=1&b=x+y%26z",
                post("/f", new KGRequestBody().add("a", "1").add("b", "x y&z")));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.txt");
        Files.write(file.toPath(), "file-bytes".getBytes());
        String multi = post("/m", new KGRequestBody().add("k", "v").addFile("f", file));
        // The boundary runs from just after "boundary=", 9 characters long, to the end of the
        // echo's first line.
        String b = multi.substring(multi.indexOf("boundary=") + 9, multi.indexOf('\n'));
        assertTrue(multi, multi.startsWith("POST /m multipart/form-data;boundary=") && multi.contains("name=\"k\"\r\n")
                && multi.contains("\r\n\r\nv\r\n--" + b + "\r\n") && multi.contains("name=\"f\"; filename=\"up.txt\"\r\n")
                && multi.endsWith("\r\n\r\nfile-bytes\r\n--" + b + "--\r\n"));
    }

    @Test
    public void retriesThenAnswersOrReportsError() throws Exception {
        KGRequest flaky = new KGRequest().url(base + "/flaky").get();
        flaky.maxRetryCount = 1;
        // With one retry allowed, the first 500 is retried and the second hit returns 200.
        assertEquals(200, send(flaky).code());
        KGRequest fail = new KGRequest().url(base + "/fail").post(new KGRequestBody().json("{}"));
        fail.maxRetryCount = 2;
        fail.retryInterval = 100;
        // Two retries mean three hits in all, and the last 500 is what send returns.
        assertEquals(500, send(fail).code());
        // The descending map lists "/flaky" before "/fail", since "fl" sorts after "fa".
        assertEquals("{/flaky=2, /fail=3}", new TreeMap<>(hits).descendingMap().toString());
        // A body cut off partway is reported as code -2 through onError.
        assertEquals(-2, send(new KGRequest().url(base + "/cut").get()).code());
        assertEquals(1, err.size());
        server.stop(0);
        // Once the server is stopped, the failed connection is also reported as -2 through
        // onError. send clears the lists, so each count refers to one request only.
        assertEquals(-2, send(new KGRequest().url(base + "/gone").get()).code());
        assertEquals(1, err.size());
    }

    @Test
    public void queryParameterIsTheWholeNamedOneAndAMalformedEscapeIsEmpty() {
        // The lookup matches the exact parameter name: "uid" and the path segment "/id/" do not
        // match "id".
        assertEquals("5", KGHttp.getQueryParameter("http://h/id/x?uid=7&id=5", "id"));
        assertEquals("a b", KGHttp.getDecodeParameter("http://h/x?q=a%20b", "q"));
        // "%zz" is not a valid escape, so the decoded value is an empty string.
        assertEquals("", KGHttp.getDecodeParameter("http://h/x?q=%zz", "q"));
    }
}
