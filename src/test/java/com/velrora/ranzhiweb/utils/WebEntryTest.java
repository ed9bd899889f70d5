/*
 * Tests WebEntry's remote check, its address rules and Preferences storage, and supplies helpers
 * that MainActivityTest reuses. startServer binds the JDK HttpServer to a free loopback port and
 * answers every path; waitFor alternates sleeping with idling the Robolectric main looper, where
 * background results are posted and only run when the looper is idled. Each test gets its own
 * server from setUp, and tearDown stops it.
 */
package com.velrora.ranzhiweb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebEntryTest {
    /** An office server on loopback: getconfig gives version 4.2, paths under /plain give a page. */
    public static HttpServer startServer() throws IOException {
        // Port 0 lets the system pick a free port; address() reads back the one chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path not starting with /plain, getconfig included, gets the JSON answer.
            boolean plain = exchange.getRequestURI().getPath().startsWith("/plain");
            byte[] body = (plain ? "<html>page</html>" : "{\"version\":\"4.2\",\"name\":\"Office\"}").getBytes("UTF-8");
            // The body length is known, so the response is sent with a fixed length and then
            // closed.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String address(HttpServer server) {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Lets background work finish and runs what it posts to the main looper. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds; on timeout it returns quietly, so a
        // hang shows up as the caller's assertion failing.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String check(WebEntry entry) throws InterruptedException {
        // The array lets the lambda write a result, and the "pending" marker tells a callback not
        // yet called from one that gave null.
        final String[] result = {"pending"};
        entry.validFromRemote(version -> result[0] = version);
        waitFor(() -> !"pending".equals(result[0]));
        return result[0];
    }

    @Test
    public void validFromRemoteFillsTheEntryFromGetconfig() throws InterruptedException {
        WebEntry entry = new WebEntry(address(server));
        // check returns the version handed to the callback, here 4.2 from the server's JSON.
        assertEquals("4.2", check(entry));
        assertTrue(entry.isValid());
        assertEquals("Office", entry.getName());
    }

    @Test
    public void validFromRemoteGivesNullWithoutJson() throws InterruptedException {
        // Port 1 refuses the connection, so the check gives null and the entry stays invalid.
        WebEntry unreachable = new WebEntry("127.0.0.1:1");
        assertNull(check(unreachable));
        assertFalse(unreachable.isValid());
        // Adding /plain makes the server send HTML, which is not JSON, so the result is null as
        // well.
        assertNull(check(new WebEntry(address(server) + "/plain")));
    }

    @Test
    public void addressRules() {
        WebEntry entry = new WebEntry("office.example.com");
        assertEquals("http://office.example.com", entry.getAddress().toString());
        entry.setVersion("4.2");
        // Setting the same address again keeps the version.
        entry.setAddress("http://office.example.com");
        assertEquals("4.2", entry.getVersion());
        // A non-numeric port is rejected and logged, and the address and version stay as they
        // were.
        entry.setAddress("http://office.example.com:port");
        assertEquals("http://office.example.com", entry.getAddress().toString());
        assertEquals("4.2", entry.getVersion());
        // A different scheme counts as a new address, and the version is cleared.
        entry.setAddress("https://office.example.com");
        assertNull(entry.getVersion());
        // App registers Logger's Android adapter, so WebEntry's messages reach the log.
        assertTrue(ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.contains("http://office.example.com:port is not a good address.")));
    }

    @Test
    public void isSameHostComparesHostsOnly() {
        WebEntry entry = new WebEntry("http://office.example.com:8080/app");
        // Scheme, port and path are ignored; only the host is compared.
        assertTrue(entry.isSameHost("https://office.example.com/other"));
        assertFalse(entry.isSameHost("http://mail.example.com:8080/app"));
        // A string that does not parse as an address never matches.
        assertFalse(entry.isSameHost("no address"));
    }

    @Test
    public void preferencesReloadTheLastEntry() {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        // Each test starts with empty storage, so nothing is saved yet.
        assertNull(preferences.load());
        WebEntry entry = new WebEntry("office.example.com");
        entry.setVersion("4.2");
        entry.setName("Office");
        preferences.saveLast(entry);

        // A new Preferences instance shows the entry is read back from storage, not from memory.
        WebEntry loaded = new Preferences(RuntimeEnvironment.getApplication()).load();
        assertEquals("http://office.example.com", loaded.getAddress().toString());
        assertEquals("4.2", loaded.getVersion());
        assertEquals("Office", loaded.getName());
        assertEquals(entry.getLastVisitTime(), loaded.getLastVisitTime());
    }

    @Test
    public void preferencesKeepTheLanguage() {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        // The language setting is "system" until one is stored.
        assertEquals("system", preferences.getLangName());
        preferences.setLangName("zh_cn");
        assertEquals("zh_cn", new Preferences(RuntimeEnvironment.getApplication()).getLangName());
    }
}
