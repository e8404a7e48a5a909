/*
 * Checks a JSON update manifest against the installed versionName, downloads APKs and installs
 * them through PackageInstaller, reporting results to the page. Each of the three plugin methods
 * queues a task on the executor, and the static run methods do the blocking network, file and
 * install work off the main thread. An install waits until the activity is resumed: resumed,
 * pendingCall and pendingApk are shared with the lifecycle callbacks under the plugin's monitor.
 * Each committed install session's call is kept in installCalls until statusReceiver gets that
 * session's final status and resolves or rejects it.
 */
package com.branenor.plugins.appupdater;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Checks for, downloads and installs app updates; network and file work runs on one executor. */
@CapacitorPlugin(name = "AppUpdater")
public final class AppUpdaterPlugin extends Plugin {
    static final String ACTION_INSTALL_STATUS = "ai.branenor.mobile.appupdater.INSTALL_STATUS";

    /**
     * A cached pool starts a new thread whenever none is idle, so a slow download does not hold up
     * a check queued behind it.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new PluginThreadFactory());
    /**
     * Keyed by PackageInstaller session id; a worker thread adds entries and the receiver removes
     * them, hence a concurrent map.
     */
    private final Map<Integer, PluginCall> installCalls = new ConcurrentHashMap<>();
    /**
     * These three fields are read and written only while holding the plugin's monitor.
     */
    private boolean resumed;
    private PluginCall pendingCall;
    private File pendingApk;

    /** Reports each PackageInstaller session status to the page and settles its call. */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the installer's reports carry a status.
            if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return;
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            String message = InstallStatus.message(status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            JSObject event = new JSObject();
            event.put("status", status);
            event.put("message", message);
            notifyListeners("installStatus", event);
            // The final status for this session comes in a later broadcast, so the call stays in
            // installCalls until then.
            if (InstallStatus.needsUserAction(status)) {
                @SuppressWarnings("deprecation")
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // NEW_TASK is needed because the confirmation activity is started from the
                // plugin's context rather than from an activity.
                if (confirm != null) getContext().startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            // A broadcast without a session id looks up -1, which no session uses, so it settles
            // nothing.
            PluginCall call = installCalls.remove(intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
            if (call == null) return;
            if (InstallStatus.isSuccess(status)) call.resolve(event);
            else call.reject(message);
        }
    };

    @Override
    public void load() {
        super.load();
        // Not exported, yet the installer's reports still arrive, because they are sent through
        // this app's own PendingIntent.
        ContextCompat.registerReceiver(getContext(), statusReceiver, new IntentFilter(ACTION_INSTALL_STATUS),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        PluginCall call;
        File apk;
        // The handoff is taken and cleared under the same lock that runInstallApkWhenVisible
        // holds, so a parked install is picked up exactly once.
        synchronized (this) {
            resumed = true;
            call = pendingCall;
            apk = pendingApk;
            pendingCall = null;
            pendingApk = null;
        }
        // The install copies the APK into the session, so it runs on the executor rather than on
        // the main thread.
        if (call != null) executor.execute(new PluginFileTask(this, call, apk));
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        synchronized (this) {
            resumed = false;
        }
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        getContext().unregisterReceiver(statusReceiver);
        // shutdownNow interrupts running downloads and drops queued tasks.
        executor.shutdownNow();
    }

    @PluginMethod
    public void checkForUpdate(PluginCall call) {
        executor.execute(new PluginStringTask(this, call.getString("url"), call, 2));
    }

    @PluginMethod
    public void downloadUpdate(PluginCall call) {
        executor.execute(new PluginStringTask(this, call.getString("url"), call, 1));
    }

    @PluginMethod
    public void performImmediateUpdate(PluginCall call) {
        executor.execute(new PluginStringTask(this, call.getString("url"), call, 0));
    }

    /** Creates the executor's worker threads. */
    public static Thread newDaemonThread(Runnable task) {
        Thread thread = new Thread(task, "AppUpdater");
        thread.setDaemon(true);
        // Daemon threads do not keep the process alive on their own.
        return thread;
    }

    /** Resolves the update info behind {@code url} against the installed version. */
    static void runCheckForUpdate(AppUpdaterPlugin plugin, String url, PluginCall call) {
        try {
            String current = plugin.installedVersion();
            UpdateInfoParser.ParsedUpdateInfo info = plugin.fetchUpdateInfo(url, current);
            JSObject result = new JSObject();
            result.put("updateAvailable", info.updateAvailable);
            result.put("currentVersion", current);
            result.put("availableVersion", info.availableVersion);
            result.put("downloadUrl", info.downloadUrl);
            result.put("sha256", info.sha256);
            call.resolve(result);
        } catch (Exception e) {
            reject(call, e);
        }
    }

    /** Downloads the APK at {@code url}, then installs it once the app is visible. */
    static void runDownloadUpdate(AppUpdaterPlugin plugin, String url, PluginCall call) {
        try {
            // A missing sha256 or authorization option becomes an empty string.
            File apk = plugin.downloadApk(url, call.getString("sha256", ""), call.getString("authorization", ""));
            plugin.executor.execute(new PluginFileTask(plugin, apk, call));
        } catch (Exception e) {
            reject(call, e);
        }
    }

    /** Checks {@code url}; when an update is available, downloads and installs it. */
    static void runPerformImmediateUpdate(AppUpdaterPlugin plugin, String url, PluginCall call) {
        try {
            UpdateInfoParser.ParsedUpdateInfo info = plugin.fetchUpdateInfo(url, plugin.installedVersion());
            if (!info.updateAvailable) {
                JSObject result = new JSObject();
                result.put("updateAvailable", false);
                call.resolve(result);
                return;
            }
            // The manifest's download URL is fetched without an authorization header.
            File apk = plugin.downloadApk(info.downloadUrl, info.sha256, "");
            plugin.executor.execute(new PluginFileTask(plugin, apk, call));
        } catch (Exception e) {
            reject(call, e);
        }
    }

    /** Installs now if the activity is resumed, else on its next resume. */
    static void runInstallApkWhenVisible(AppUpdaterPlugin plugin, PluginCall call, File apk) {
        synchronized (plugin) {
            // Checking resumed and parking under one lock means a resume can't fall between the
            // two: either this sees resumed true, or handleOnResume later finds the parked
            // install.
            if (!plugin.resumed) {
                plugin.pendingCall = call;
                plugin.pendingApk = apk;
                return;
            }
        }
        runInstallApk(plugin, call, apk);
    }

    /** Copies the APK into a PackageInstaller session and commits it with the status receiver. */
    static void runInstallApk(AppUpdaterPlugin plugin, PluginCall call, File apk) {
        Context context = plugin.getContext();
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // Stays -1 until createSession succeeds, so the catch abandons only a session that exists.
        int sessionId = -1;
        try {
            sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    Streams.copy(in, out);
                    // fsync flushes the written bytes to the session before it is committed.
                    session.fsync(out);
                }
                // The call is registered before commit so the receiver can find it even if the
                // status broadcast arrives at once.
                plugin.installCalls.put(sessionId, call);
                Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(context.getPackageName())
                        .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
                // Mutable, so that the installer can fill in the status extras.
                PendingIntent receiver = PendingIntent.getBroadcast(context, sessionId, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(receiver.getIntentSender());
            }
        } catch (Exception e) {
            // Removing -1 is a no-op when the session was never created.
            plugin.installCalls.remove(sessionId);
            reject(call, e);
            if (sessionId != -1) installer.abandonSession(sessionId);
        }
    }

    /** Validates {@code url}, fetches its update-info JSON and parses it. */
    private UpdateInfoParser.ParsedUpdateInfo fetchUpdateInfo(String url, String current) throws Exception {
        requireValidUrl(url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        try {
            int code = connection.getResponseCode();
            // Any 2xx passes: 204 gives 2 and is accepted, while 304 gives 3 and throws.
            if (code / 100 != 2) throw new IOException("Update check failed (HTTP " + code + ")");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                Streams.copy(in, body);
            }
            return UpdateInfoParser.parse(body.toString("UTF-8"), current);
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            connection.disconnect();
        }
    }

    /** Validates {@code url} and downloads it through ManagedApkDownload, reporting progress. */
    private File downloadApk(String url, String sha256, String authorization) throws Exception {
        requireValidUrl(url);
        // Each progress report becomes a downloadProgress event carrying the bytes so far and the
        // total.
        return ManagedApkDownload.download(getContext(), url, sha256, authorization, (downloaded, total) -> {
            JSObject progress = new JSObject();
            progress.put("downloaded", downloaded);
            progress.put("total", total);
            notifyListeners("downloadProgress", progress);
        });
    }

    /** Throws when {@code url} is not a valid download URL; HTTPS is required unless debuggable. */
    private void requireValidUrl(String url) throws IOException {
        boolean debuggable = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The second argument is true only in non-debuggable builds.
        String error = UrlValidation.validateForDownload(url, !debuggable);
        if (error != null) throw new IOException(error);
    }

    /** Returns the installed app's versionName. */
    private String installedVersion() throws Exception {
        return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
    }

    /** Rejects {@code call} with the failure's message. */
    private static void reject(PluginCall call, Exception e) {
        // A failure without a message falls back to toString, for example a bare
        // NullPointerException rejects with its class name.
        call.reject(e.getMessage() != null ? e.getMessage() : e.toString());
    }
}
