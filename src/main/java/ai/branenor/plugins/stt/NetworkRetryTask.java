/*
 * Bundles a target, payload, attempt number and extra object so one of two actions can be posted
 * as a Runnable. Kind 0 starts NativeVadService capture on the given route with the attempt
 * number. Every other kind, not only 1, takes the upload path. That path runs the records task
 * inside the guard's critical section, then checks connectivity to upload or defer, and always
 * signals the extra Runnable when finished.
 */
package ai.branenor.plugins.stt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.capacitorjs.plugins.pushnotifications.b_2;

import retry.RetryScheduler;
import store.EventDatabase;
import store.EventRecords;
import sync.SyncException;
import sync.SyncGuard;
import transport.EventContext;
import uploader.DeferredUpload;
import uploader.Uploader;

/// Deferred action carrying an attempt number; `kind` selects which one runs.
/// Kind 1 uploads right away when the network is connected, otherwise
/// defers the upload; on a sync failure the next attempt is scheduled.
public final class NetworkRetryTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object payload;
    public final int attempt;
    public final Object extra;

    public NetworkRetryTask(Object target, Object payload, int attempt, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.attempt = attempt;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                NativeVadService.startCaptureFromRoute((NativeVadService) target, (String) payload, attempt, (VoiceAudioRoute) extra);
                return;
            // Here target must be an Uploader, payload an EventContext and extra a Runnable. A
            // wrong type fails with ClassCastException before the try, so done never runs.
            default: {
                Uploader uploader = (Uploader) target;
                EventContext event = (EventContext) payload;
                int i = attempt;
                Runnable done = (Runnable) extra;
                SyncGuard guard = uploader.guard;
                try {
                    EventRecords records = uploader.records;
                    b_2 task = new b_2(13, records);
                    ((EventDatabase) guard).runCriticalSection(task);
                    // A null active network counts as offline, so the upload is deferred instead.
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) uploader.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        // This early return still runs the finally block, so done fires on the
                        // connected path too.
                        uploader.upload(event, i);
                        return;
                    }
                    DeferredUpload deferred = new DeferredUpload(uploader, event, i);
                    ((EventDatabase) guard).runCriticalSection(deferred);
                } catch (SyncException e) {
                    RetryScheduler retryScheduler = uploader.retryScheduler;
                    // The retry is scheduled with the next attempt number: a failure on attempt 2
                    // schedules attempt 3, passing false.
                    i++;
                    retryScheduler.schedule(event, i, false);
                } finally {
                    // done runs after success, deferral and SyncException alike; any other
                    // exception still propagates once it has run.
                    done.run();
                }
                return;
            }
        }
    }
}
