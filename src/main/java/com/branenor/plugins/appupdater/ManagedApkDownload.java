/*
 * Downloads an update APK through the system DownloadManager into one fixed file in the app's
 * external downloads folder. It polls every 500 ms, reports progress, and returns the file only
 * after a size check and an optional SHA-256 check. enqueueOrJoin keeps the active download id,
 * URL and checksum in private SharedPreferences. A later call with the same URL and checksum
 * therefore rejoins that download instead of starting another. enqueueOrJoin is synchronized, so
 * two callers cannot both enqueue at once. Polling ends on success, failure, removal of the
 * download, or thread interruption; an interruption leaves the system download running.
 */
package com.branenor.plugins.appupdater;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Starts an observable Android DownloadManager APK download and returns only a complete APK. */
final class ManagedApkDownload {
    /**
     * Preferences file holding the "id", "url" and "sha256" keys that enqueueOrJoin reads and
     * writes.
     */
    private static final String PREFS = "app-updater-download";

    public ManagedApkDownload() {}

    public static File download(
            Context context,
            String downloadUrl,
            String expectedSha256,
            String authorization,
            Streams.ProgressListener progressListener
    ) throws IOException, InterruptedException {
        Context appContext = context.getApplicationContext();
        DownloadManager manager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            throw new IOException("Android download service is unavailable");
        }
        File updatesDir = new File(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app_updates");
        if (!updatesDir.isDirectory() && !updatesDir.mkdirs()) {
            throw new IOException("Cannot create the update download directory");
        }
        // Every download uses the same file name, so only one update APK exists at a time;
        // enqueueOrJoin deletes any previous copy before enqueueing a new one.
        File output = new File(updatesDir, "update.apk");
        // A null checksum becomes "" so that enqueueOrJoin can store and compare it as a string.
        // authorization must be non-null whenever a new request is enqueued, because isEmpty is
        // called on it.
        long downloadId = enqueueOrJoin(
                appContext,
                manager,
                output,
                downloadUrl,
                expectedSha256 == null ? "" : expectedSha256,
                authorization
        );

        // The interrupt flag is checked once per pass. Thread.sleep also throws
        // InterruptedException if the thread is interrupted during the wait.
        while (!Thread.currentThread().isInterrupted()) {
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // Progress is reported on every poll, even when unchanged. total can be
                    // non-positive before the size is known, which is why the length check below
                    // only applies when total > 0.
                    progressListener.onProgress(downloaded, total);
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // For example, if total is 5,000,000 but the file holds 4,999,000 bytes,
                        // the download is treated as incomplete even though the manager reports
                        // success.
                        if (!output.isFile() || (total > 0 && output.length() != total)) {
                            throw new IOException("The downloaded APK is incomplete. Retry the update.");
                        }
                        if (expectedSha256 != null && !expectedSha256.isEmpty()
                                && !matchesSha256(output, expectedSha256)) {
                            // Deleting the file makes the stored entry count as stale (successful
                            // but no file). A retry with the same URL and checksum then removes
                            // that entry and downloads again, instead of rejoining it.
                            output.delete();
                            throw new IOException("The downloaded APK does not match the expected checksum. Retry the update.");
                        }
                        return output;
                    }
                    if (status == DownloadManager.STATUS_FAILED) {
                        // The DownloadManager reason code is carried in the exception so callers
                        // can inspect it.
                        throw new DownloadFailure(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)));
                    }
                } else {
                    // No row for the id means the system no longer knows this download, for
                    // example because the user removed it.
                    throw new IOException("The Android update download was removed. Retry the update.");
                }
            }
            Thread.sleep(500);
        }
        // Reached only when the interrupt flag is seen at the top of the loop; the enqueued
        // download is not removed.
        throw new InterruptedException("Update observer stopped; Android is continuing the download");
    }

    /**
     * Reads the file in 8 KB chunks, builds a lowercase hex digest, and compares it
     * case-insensitively with the trimmed expected value.
     */
    private static boolean matchesSha256(File file, String expected) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Masking with 0xff avoids sign extension, so the byte -1 becomes "ff" rather than a
            // longer negative value.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString().equalsIgnoreCase(expected.trim());
    }

    private static synchronized long enqueueOrJoin(
            Context context,
            DownloadManager manager,
            File output,
            String url,
            String expectedSha256,
            String authorization
    ) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // -1 means no download has been recorded yet.
        long existingId = prefs.getLong("id", -1);
        if (existingId != -1) {
            try (Cursor existing = manager.query(new DownloadManager.Query().setFilterById(existingId))) {
                if (existing != null && existing.moveToFirst()) {
                    int status = existing.getInt(existing.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    // The entry counts as the same download only if both the URL and the checksum
                    // match; the checksum comparison ignores case.
                    boolean same = url.equals(prefs.getString("url", "")) &&
                            expectedSha256.equalsIgnoreCase(prefs.getString("sha256", ""));
                    // Stale means the earlier download failed, or it succeeded but its file is
                    // gone.
                    boolean stale = status == DownloadManager.STATUS_FAILED ||
                            (status == DownloadManager.STATUS_SUCCESSFUL && !output.isFile());
                    // On rejoin the polling loop picks up the entry's current status, including
                    // one that has already finished.
                    if (same && !stale) return existingId;
                    // A running, paused or pending download for a different URL or checksum is
                    // refused rather than cancelled. Stale entries cannot reach this point while
                    // active, because stale only covers failed and successful.
                    if (status == DownloadManager.STATUS_PAUSED ||
                            status == DownloadManager.STATUS_PENDING ||
                            status == DownloadManager.STATUS_RUNNING) {
                        throw new IOException("Another update is downloading. Let Android finish it before retrying.");
                    }
                }
            }
            // Reached when the stored id has no row, or its download finished, failed, or belonged
            // to another URL or checksum.
            manager.remove(existingId);
        }

        // Any leftover file is cleared so the new request writes to an empty destination.
        if (output.exists() && !output.delete()) {
            throw new IOException("Cannot replace the previous update APK");
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle("Branenor update")
                .setDescription("Downloading app update. You can keep using other apps.")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setDestinationUri(Uri.fromFile(output));
        if (!authorization.isEmpty()) request.addRequestHeader("Authorization", authorization);
        long id = manager.enqueue(request);
        // commit writes synchronously and reports success. If the state cannot be saved, the new
        // download is removed so no untracked download is left running.
        if (!prefs.edit().putLong("id", id).putString("url", url).putString("sha256", expectedSha256).commit()) {
            manager.remove(id);
            throw new IOException("Cannot save the update download state");
        }
        return id;
    }

    /**
     * Exception whose reason field holds the DownloadManager failure code for code in this
     * package.
     */
    public static final class DownloadFailure extends IOException {
        final int reason;
        public DownloadFailure(int reason) {
            super("Android update download failed (" + reason + "). Retry the update.");
            this.reason = reason;
        }
    }
}
