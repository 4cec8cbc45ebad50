package net.melvono.adm.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Utils;

/**
 * The cover service against the server "test" of the tests' servers.properties, which this test
 * starts on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCoverSerieServiceTest {

    /**
     * Must match the port bound in setUp; the lookup JSON builds its cover_image URL from it, so
     * the lookup path leads back to /covers/ok.jpg.
     */
    private static final String BASE = "http://127.0.0.1:18453/";
    private static final byte[] COVER = "cover image bytes".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private HttpServer server;
    /**
     * Counts every request the handler sees, including 404s. JUnit makes a new instance per test,
     * so each test starts from zero.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // A port already in use makes create throw IOException and fails setUp. Backlog 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18453), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            int status = 404;
            if (path.equals("/covers/ok.jpg")) {
                body = COVER;
                status = 200;
            } else if (path.equals("/anime/withcover") && "TestAgent/1.0".equals(exchange.getRequestHeaders().getFirst("User-Agent"))) {
                body = ("{\"id\": 7, \"title\": \"With cover\", \"cover_image\": \"" + BASE + "covers/ok.jpg\"}").getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else if (path.equals("/anime/nocover")) {
                body = "{\"id\": 8, \"title\": \"No cover\"}".getBytes(StandardCharsets.UTF_8);
                status = 200;
            }
            // With HttpServer, -1 means no body, while 0 would mean chunked encoding. Writing the
            // empty array afterwards is harmless.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A null url leaves DOWNLOAD_COVER_URL unset. create, handleIntent and destroy run
     * synchronously, so the work is done on return. The returned file may not exist.
     */
    private File run(String url, String serverName, String serie) {
        Intent intent = new Intent(app, DownloadCoverSerieService.class).putExtra("DOWNLOAD_COVER_SERVER", serverName).putExtra("DOWNLOAD_COVER_SERIE", serie);
        if (url != null) intent.putExtra("DOWNLOAD_COVER_URL", url);
        Robolectric.buildIntentService(DownloadCoverSerieService.class, intent).create().handleIntent().destroy();
        return Utils.getSeriesCoverCachePath(app, serverName, serie);
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    private void assertCachedAndAnnounced(File cover, String serie) throws IOException {
        assertArrayEquals(COVER, Files.readAllBytes(cover.toPath()));
        Intent refresh = broadcasts().get(broadcasts().size() - 1);
        assertEquals("BROADCAST_ACTION_REFRESH_COVER", refresh.getAction());
        assertEquals(serie, refresh.getStringExtra("BROADCAST_PARAM_SHOW_VIDEO_SERIE_ID"));
    }

    @Test
    public void coverOfAGivenUrlIsCachedAndAnnounced() throws IOException {
        // Exactly one request shows the given URL was fetched directly, with no lookup.
        assertCachedAndAnnounced(run(BASE + "covers/ok.jpg", "test", "s1"), "s1");
        assertEquals(1, requests.get());
    }

    @Test
    public void withoutAWorkingUrlTheServersLookupGivesTheCover() throws IOException {
        // Three runs, each needing the lookup fallback: no URL, a URL that gets 404, and a URL on
        // a port with nothing listening.
        File cover = run(null, "test", "withcover");
        assertCachedAndAnnounced(cover, "withcover");
        // Deleted so that the next run is not skipped as already cached.
        assertTrue(cover.delete());
        assertCachedAndAnnounced(run(BASE + "covers/gone.jpg", "test", "withcover"), "withcover");
        assertTrue(cover.delete());
        int freePort;
        // Port 0 makes the OS pick a free port. Closing the socket leaves that port with no
        // listener, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        assertCachedAndAnnounced(run("http://127.0.0.1:" + freePort + "/cover.jpg", "test", "withcover"), "withcover");
        assertEquals(3, broadcasts().size());
    }

    @Test
    public void cachedCoverIsNeitherFetchedNorAnnounced() throws IOException {
        // A one-byte placeholder, so any download would show up as a changed length.
        File cover = Utils.getSeriesCoverCachePath(app, "test", "s1");
        Files.write(cover.toPath(), new byte[]{1});
        run(BASE + "covers/ok.jpg", "test", "s1");
        assertEquals(0, requests.get());
        assertEquals(1, cover.length());
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void offlineTheRequestIsDropped() {
        // A null active network makes the device look offline to the service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(run(BASE + "covers/ok.jpg", "test", "s1").exists());
        assertEquals(0, requests.get());
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void whenBothSourcesFailNothingIsWrittenOrAnnounced() {
        // First, a 404 URL whose lookup has no cover_image. Then an unknown serie whose lookup
        // gets 404. Then a server name other than test, so even the serie with a cover is not
        // reached.
        assertFalse(run(BASE + "covers/gone.jpg", "test", "nocover").exists());
        assertFalse(run(null, "test", "unknown").exists());
        assertFalse(run(null, "nowhere", "withcover").exists());
        assertTrue(broadcasts().isEmpty());
    }
}
