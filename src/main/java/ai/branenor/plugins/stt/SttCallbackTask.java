/*
 * Carries up to three objects and a mode so one of five actions can be posted as a Runnable. The
 * actions are: reporting a NativeVadService capture error, handing a found font provider an
 * executor and loader callback, calling eval on a MockCordovaWebViewImpl, processing an Intent and
 * then completing its task, or scheduling a PendingEvent through a registered backend. Modes 0 to
 * 3 come from the generic constructor. Scheduling uses the dedicated constructor, which also
 * stores the callback.
 */
package ai.branenor.plugins.stt;

import android.content.Intent;
import android.webkit.ValueCallback;

import androidx.emoji2.text.l_2;
import androidx.emoji2.text.m_2;
import androidx.emoji2.text.s_2;
import androidx.emoji2.text.t_2;

import backends.Backend;
import callbacks.ScheduleCallback;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import delivery.DecoratingBackend;
import fontprovider.FontProviderLookup;
import loader.LoaderCallback;
import scheduling.EventScheduler;
import store.EventDatabase;
import sync.SyncGuard;
import tasks.TaskCompletion;
import transport.EventContext;
import transport.PendingEvent;
import work.IntentProcessor;
import work.ScheduledTask;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

/// Deferred action; `mode` selects which one runs.
public final class SttCallbackTask implements Runnable {

    public final int mode;
    public final Object target;
    public final Object argument;
    public final Object extra;
    /**
     * Set only by the scheduling constructor. Instances from the generic constructor leave it
     * null, so they need a mode from 0 to 3.
     */
    private ScheduleCallback callback;

    public SttCallbackTask(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        target = first;
        argument = second;
        extra = third;
    }

    /// Schedules `event` for `context`; `callback` hears how scheduling ended.
    public SttCallbackTask(EventScheduler scheduler, EventContext context, ScheduleCallback callback, PendingEvent event) {
        // Mode 4 lands in the default branch, the only one that reads callback.
        mode = 4;
        target = scheduler;
        argument = context;
        extra = event;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                NativeVadService.reportCaptureError((NativeVadService) target, (String) argument, (Exception) extra);
                return;
            case 1: {
                m_2 config = (m_2) target;
                LoaderCallback callback = (LoaderCallback) argument;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) extra;
                try {
                    t_2 provider = FontProviderLookup.find(config.a);
                    // A missing provider is thrown inside the try, so it reaches the same catch:
                    // onFailed receives the exception and the executor is shut down.
                    if (provider == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    s_2 loader = (s_2) provider.a;
                    // The executor is assigned under the loader's lock before provider.a.a is
                    // called with the l_2 wrapper, so the loader already holds it by then.
                    synchronized (loader.d) {
                        loader.f = threadPoolExecutor;
                    }
                    provider.a.a(new l_2(callback, threadPoolExecutor));
                } catch (Throwable t) {
                    // Any Throwable, including the missing-provider exception, shuts the executor
                    // down; on success it is left running.
                    callback.onFailed(t);
                    threadPoolExecutor.shutdown();
                }
                return;
            }
            case 2:
                ((MockCordovaWebViewImpl) target).eval((String) argument, (ValueCallback) extra);
                return;
            case 3: {
                IntentProcessor processor = (IntentProcessor) target;
                Intent intent = (Intent) argument;
                TaskCompletion completion = (TaskCompletion) extra;
                try {
                    processor.process(intent);
                } finally {
                    // completion is set to null even when process throws; the exception still
                    // propagates afterwards.
                    completion.setResult(null);
                }
                return;
            }
            default: {
                EventScheduler scheduler = (EventScheduler) target;
                EventContext context = (EventContext) argument;
                String backendName = context.backendName;
                PendingEvent event = (PendingEvent) extra;
                Logger logger = EventScheduler.LOGGER;
                // Exceptions are logged and handed to the callback, not rethrown. An unregistered
                // backend logs a warning and nothing is scheduled.
                try {
                    Backend backend = scheduler.backendRegistry.get(backendName);
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        callback.onSchedule(new IllegalArgumentException(message));
                    } else {
                        // A backend that is not a DecoratingBackend throws ClassCastException
                        // here, which the catch logs and passes to the callback.
                        PendingEvent decorated = ((DecoratingBackend) backend).decorate(event);
                        SyncGuard guard = scheduler.guard;
                        // The decorated event, not the original, is stored through the guard's
                        // critical section as a kind 1 ScheduledTask. onSchedule(null) reports
                        // success only after that section returns.
                        ScheduledTask task = new ScheduledTask(scheduler, context, decorated, 1);
                        ((EventDatabase) guard).runCriticalSection(task);
                        callback.onSchedule(null);
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    callback.onSchedule(e);
                }
                return;
            }
        }
    }
}
