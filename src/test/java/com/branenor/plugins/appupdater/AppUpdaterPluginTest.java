/*
 * Exercises the AppUpdater plugin against an HTTP server on a free loopback port, which serves the
 * APK bytes for /app.apk and the current updateJson for every other path. setUp marks the app
 * debuggable so the plain-HTTP URLs are accepted; httpsIsRequiredInReleaseBuilds clears that flag
 * to see them refused. Download and install finish asynchronously, so tests post a call, wait with
 * downloadService and installerReports for the download to be fetched and the installer to report
 * a status, and only then read the reply and the progress and installStatus events.
 */
package com.branenor.plugins.appupdater;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;

import ai.branenor.mobile.PageBridge;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterPluginTest {
    private final byte[] apk = "PK\3\4 a small update APK".getBytes();
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it
     * through info.
     */
    private volatile String updateJson;
    private PageBridge page;

    @Before
    public void setUp() throws Exception {
        // The update server: update-info JSON, and the APK under /app.apk.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Any path other than /app.apk, such as /update.json or /u, gets the update-info JSON.
            byte[] body = ex.getRequestURI().getPath().equals("/app.apk") ? apk : updateJson.getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        page = PageBridge.open();
    }

    @After
    public void tearDown() {
        page.close();
        server.stop(0);
    }

    private String info(String version) throws Exception {
        // Builds the manifest the server serves: version, download URL, and the APK's real
        // SHA-256, so downloads from it pass the checksum check.
        return updateJson = new JSONObject().put("version", version).put("download_url", base + "/app.apk")
                .put("sha256", sha256(apk)).toString();
    }

    private JSONObject call(String method, String url, String... more) throws Exception {
        // Each extra argument is pasted raw after the url field, so it must be a complete JSON
        // fragment starting with a comma.
        return page.call("AppUpdater", method, "{\"url\":\"" + url + "\"" + String.join("", more) + "}");
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex, two digits per byte, giving 64 characters for SHA-256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Waits for the download service to fetch the download. */
    private void downloadService() throws Exception {
        // Polls for up to 10 seconds and fails the test if the download is never fetched.
        assertTrue(PageBridge.until(page::download, 10_000));
    }

    /** Waits for the PackageInstaller to report the committed session's status. */
    private void installerReports(int status, String message) throws Exception {
        // Polls for up to 10 seconds for the installer to report status and message.
        assertTrue(PageBridge.until(() -> page.install(status, message), 10_000));
    }

    @Test
    public void checkForUpdateResolvesTheUpdateInfo() throws Exception {
        info("1.2.0");
        JSONObject data = call("checkForUpdate", base + "/update.json").getJSONObject("data");
        assertTrue(data.getBoolean("updateAvailable"));
        // The installed app's version is 1.0.0, the baseline against which every manifest version
        // is compared.
        assertEquals("1.0.0", data.getString("currentVersion"));
        assertEquals("1.2.0", data.getString("availableVersion"));
        assertEquals(base + "/app.apk", data.getString("downloadUrl"));
        assertEquals(sha256(apk), data.getString("sha256"));
    }

    @Test
    public void downloadUpdateDownloadsThenInstalls() throws Exception {
        String progress = page.listen("AppUpdater", "downloadProgress");
        String installStatus = page.listen("AppUpdater", "installStatus");
        String id = page.post("AppUpdater", "downloadUpdate",
                "{\"url\":\"" + base + "/app.apk\",\"sha256\":\"" + sha256(apk) + "\"}");
        downloadService();
        // The downloadUpdate call resolves only after the installer reports, so the reply is read
        // afterwards.
        installerReports(STATUS_SUCCESS, null);
        JSONObject reply = page.reply(id);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        List<JSONObject> events = page.events(progress);
        JSONObject last = events.get(events.size() - 1);
        // The final progress event has downloaded equal to total, both the APK's byte length.
        assertEquals(apk.length, last.getLong("downloaded"));
        assertEquals(apk.length, last.getLong("total"));
        assertEquals(STATUS_SUCCESS, page.events(installStatus).get(0).getInt("status"));
    }

    @Test
    public void performImmediateUpdateChecksThenDownloadsAndInstalls() throws Exception {
        info("1.0.0");
        JSONObject none = call("performImmediateUpdate", base + "/update.json");
        // When the manifest version equals the installed one, the data is just updateAvailable
        // false and no download starts.
        assertEquals("{\"updateAvailable\":false}", none.getJSONObject("data").toString());
        info("1.1.0");
        String id = page.post("AppUpdater", "performImmediateUpdate", "{\"url\":\"" + base + "/update.json\"}");
        downloadService();
        // An empty message here, against null in downloadUpdateDownloadsThenInstalls, shows both
        // are accepted on success.
        installerReports(STATUS_SUCCESS, "");
        assertTrue(page.reply(id).getBoolean("success"));
    }

    @Test
    public void installFailureMessageReachesThePage() throws Exception {
        String installStatus = page.listen("AppUpdater", "installStatus");
        String id = page.post("AppUpdater", "downloadUpdate", "{\"url\":\"" + base + "/app.apk\"}");
        downloadService();
        installerReports(STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_UPDATE_INCOMPATIBLE");
        String expected = InstallStatus.message(STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_UPDATE_INCOMPATIBLE");
        // The raw installer message ends the friendly text in parentheses, and the same string
        // goes to both the rejection and the installStatus event.
        assertTrue(expected.endsWith("manually. (INSTALL_FAILED_UPDATE_INCOMPATIBLE)"));
        assertEquals(expected, page.reply(id).getJSONObject("error").getString("message"));
        assertEquals(expected, page.events(installStatus).get(0).getString("message"));
    }

    @Test
    public void httpsIsRequiredInReleaseBuilds() throws Exception {
        info("2.0.0");
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // All three methods get an http URL here, and each is refused before any request succeeds.
        for (String method : new String[] {"checkForUpdate", "downloadUpdate", "performImmediateUpdate"}) {
            JSONObject reply = call(method, base + "/update.json");
            assertEquals("HTTPS is required in release builds", reply.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void checksumMismatchIsRejected() throws Exception {
        String id = page.post("AppUpdater", "downloadUpdate",
                "{\"url\":\"" + base + "/app.apk\",\"sha256\":\"" + sha256(new byte[1]) + "\"}");
        downloadService();
        assertEquals("The downloaded APK does not match the expected checksum. Retry the update.",
                page.reply(id).getJSONObject("error").getString("message"));
    }

    @Test
    public void versionsAreComparedAndAnInvalidVersionIsRejected() throws Exception {
        info("1.0.10");
        // Segments compare numerically: 10 is greater than 0, so 1.0.10 is newer than 1.0.0, and
        // 0.9.12 is not.
        assertTrue(call("checkForUpdate", base + "/u").getJSONObject("data").getBoolean("updateAvailable"));
        info("0.9.12");
        assertFalse(call("checkForUpdate", base + "/u").getJSONObject("data").getBoolean("updateAvailable"));
        info("v1.1");
        assertEquals("update manifest is missing a valid version",
                call("checkForUpdate", base + "/u").getJSONObject("error").getString("message"));
        assertTrue(VersionCompare.isNewer("1.9", "1.10"));
        // The argument order is installed then candidate; a missing segment counts as equal here,
        // and an older candidate (2.0 after 2.0.1) is not newer.
        assertFalse(VersionCompare.isNewer("1.2", "1.2.0"));
        assertFalse(VersionCompare.isNewer("2.0.1", "2.0"));
    }
}
