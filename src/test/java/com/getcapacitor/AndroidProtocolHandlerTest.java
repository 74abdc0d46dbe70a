/*
 * Checks AndroidProtocolHandler's local reads (assets, data-directory files, content URIs,
 * resources) and its updater. The updater's job is held in a list by replacing AsyncTask's default
 * executor, so each test points githubResourceUrl at a loopback server, or at a closed port,
 * before running it. After that job, tests check the active domain, domain.txt, and the files
 * under files/update in the app's data directory.
 */
package com.getcapacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class AndroidProtocolHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Runnable> heldJobs = new ArrayList<>();
    /**
     * Filled by the server's thread and read by the test thread, hence the synchronized block
     * around add.
     */
    private final List<String> requests = new ArrayList<>();
    private File dataDir;

    @Before
    public void holdBackgroundJobs() {
        // Runs before each handler is built, so the constructor's job lands in heldJobs.
        setAsyncTaskExecutor(heldJobs::add);
        dataDir = new File(app.getApplicationInfo().dataDir);
    }

    @After
    public void releaseBackgroundJobs() {
        setAsyncTaskExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private static void setAsyncTaskExecutor(Executor executor) {
        ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor", ClassParameter.from(Executor.class, executor));
    }

    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Creates missing parent directories under the data directory.
     */
    private void write(String path, String text) throws IOException {
        File file = new File(dataDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void opensLocalContent() throws Exception {
        AndroidProtocolHandler handler = new AndroidProtocolHandler(app);
        assertTrue(read(handler.openAsset("public/index.html")).contains("<title>Reader</title>"));
        write("book.txt", "chapter one");
        // A path after /_capacitor_file_ is opened as a file on disk.
        assertEquals("chapter one", read(handler.openFile("/_capacitor_file_" + new File(dataDir, "book.txt").getAbsolutePath())));
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://com.example.provider/docs/1"),
                new ByteArrayInputStream("from a provider".getBytes(StandardCharsets.UTF_8)));
        // The path after _capacitor_content_ becomes the provider authority and path of a content
        // URI.
        assertEquals("from a provider", read(handler.openContentUrl(Uri.parse("http://localhost:8080/_capacitor_content_/com.example.provider/docs/1"))));
        assertNull(handler.openResource(Uri.parse("http://localhost/drawable/icon.png")));
    }

    /** Serves update.json and the files it lists; a download is answered when its URL less ten characters names a file. */
    private HttpServer updateServer(String files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String domain = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(path);
            }
            String body = null;
            if (path.equals("/update.json")) {
                body = "{\"domain\":\"" + domain + "/\",\"files\":" + files + "}";
            } else if (path.equals("/")) {
                body = "alive";
            } else if (path.length() > 11) {
                body = "content of " + path.substring(1, path.length() - 10);
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void updaterPicksALiveDomainAndDownloadsTheListedFiles() throws Exception {
        HttpServer server = updateServer("[\"index.html\",\"js/app.js\"]");
        try {
            String domain = "http://127.0.0.1:" + server.getAddress().getPort();
            AndroidProtocolHandler handler = new AndroidProtocolHandler(app);
            // The constructor queued exactly one background job, the updater's.
            assertEquals(1, heldJobs.size());
            handler.appUpdater.githubResourceUrl = domain + "/update.json";
            heldJobs.get(0).run();

            // update.json's domain ends in "/", but the active domain is stored and returned
            // without it.
            assertEquals(domain, handler.getActiveDomain());
            assertEquals(domain, read(new FileInputStream(new File(dataDir, "domain.txt"))));
            assertEquals("content of index.html", read(handler.openUpdateFile("/")));
            assertEquals("content of js/app.js", read(handler.openUpdateFile("/_capacitor_file_js/app.js")));
            // Downloads carry ten letters or digits after the file path.
            assertTrue(requests.get(requests.size() - 1).matches("/js/app\\.js[0-9A-Za-z]{10}"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void updaterWithoutInfoFallsBackToTheDefaultDomain() throws Exception {
        HttpServer server = updateServer("[]");
        // Stopping first makes the update request fail, so the updater falls back to the default
        // domain, writes it to domain.txt, and downloads nothing.
        server.stop(0);
        AndroidProtocolHandler handler = new AndroidProtocolHandler(app);
        handler.appUpdater.githubResourceUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json";
        heldJobs.get(0).run();
        assertEquals("https://reader.example", handler.getActiveDomain());
        assertEquals("https://reader.example", read(new FileInputStream(new File(dataDir, "domain.txt"))));
        assertFalse(handler.isUpdateFileExist("index.html"));
    }

    @Test
    public void findsUpdatedFiles() throws Exception {
        AndroidProtocolHandler handler = new AndroidProtocolHandler(app);
        write("files/update/index.html", "updated page");
        write("files/update/css/site.css", "updated style");
        // An empty path, "/", null, "index.html" and the bare prefix all resolve to
        // update/index.html.
        for (String path : new String[]{"", "/", null, "index.html", "/_capacitor_file_"}) {
            assertTrue(handler.isUpdateFileExist(path));
            assertEquals("updated page", read(handler.openUpdateFile(path)));
        }
        assertEquals("updated style", read(handler.openUpdateFile("/_capacitor_file_css/site.css")));
        assertTrue(handler.isUpdateFileExist("/css/site.css"));
        assertFalse(handler.isUpdateFileExist("/css/other.css"));
    }

    @Test
    public void activeDomainAndRewrite() throws Exception {
        assertEquals("https://reader.example", new AndroidProtocolHandler(app).getActiveDomain());
        write("domain.txt", "  books.example.org:8443/ \n");
        AndroidProtocolHandler handler = new AndroidProtocolHandler(app);
        assertEquals("https://books.example.org:8443", handler.getActiveDomain());
        // Scheme, host and port are replaced, and the path, query and fragment are kept with their
        // percent encoding.
        assertEquals("https://books.example.org:8443/read/a%20b?page=2&q=a%20b#top", handler.rewriteUrlToActiveDomain("http://old.example.com/read/a%20b?page=2&q=a%20b#top"));
        // A URL already on the active host is returned unchanged, its http scheme included.
        assertEquals("http://books.example.org/x", handler.rewriteUrlToActiveDomain("http://books.example.org/x"));
        // Null, empty and unparsable input are returned as given.
        for (String url : new String[]{null, "", "not a url"}) {
            assertEquals(url, handler.rewriteUrlToActiveDomain(url));
        }
    }
}
