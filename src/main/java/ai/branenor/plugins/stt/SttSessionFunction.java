/*
 * Adapts one of four actions to a Kotlin Function1 over a captured object. The actions are:
 * posting a VAD event JSObject through SttPlugin, pruning Set-valued heartbeat preferences,
 * calling a u_2, or completing a PendingResult with null. The PendingResult constructor fixes kind
 * 3, while the generic constructor takes kind and instance directly.
 */
package ai.branenor.plugins.stt;

import androidx.activity.u_2;

import com.getcapacitor.JSObject;

import async.CompletionSource;
import async.PendingResult;
import heartbeat.HeartbeatStorage;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import prefs.MutablePrefs;
import prefs.PrefKey;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/// Single-argument function over a captured object; `kind` selects the action.
public final class SttSessionFunction implements Function1 {

    public final int kind;
    public final Object instance;

    public SttSessionFunction(int kind, Object instance) {
        this.kind = kind;
        this.instance = instance;
    }

    public SttSessionFunction(PendingResult result, CompletionSource source) {
        kind = 3;
        instance = result;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (kind) {
            case 0:
                JSObject jSObject = (JSObject) argument;
                return SttPlugin.postVadEvent((SttPlugin) instance, jSObject);
            case 1: {
                HeartbeatStorage storage = (HeartbeatStorage) instance;
                MutablePrefs prefs = (MutablePrefs) argument;
                PrefKey countKey = HeartbeatStorage.COUNT_KEY;
                long count = 0L;
                // Keep only the current value in each set entry and drop the rest.
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) prefs.asMap()).entrySet()) {
                    if (entry.getValue() instanceof Set) {
                        PrefKey key = (PrefKey) entry.getKey();
                        Set values = (Set) entry.getValue();
                        // The current string is formatted anew for each entry, from the clock at
                        // that moment.
                        String current = storage.formatDate(System.currentTimeMillis());
                        if (values.contains(current)) {
                            prefs.set(key, Collections.singleton(current));
                            count += 1L;
                            continue;
                        }
                        prefs.remove(key);
                    }
                }
                // Example: with three Set entries, two of them holding the current string, both
                // become singletons, the third is removed and COUNT_KEY is set to 2. With none
                // matching, COUNT_KEY is removed.
                if (count == 0L) {
                    prefs.remove(countKey);
                } else {
                    prefs.set(countKey, count);
                }
                return null;
            }
            case 2: {
                u_2 callback = (u_2) instance;
                return callback.a();
            }
            default: {
                PendingResult result = (PendingResult) instance;
                // Returns Unit.INSTANCE, the value a Kotlin function returning Unit yields.
                result.complete(null);
                return Unit.INSTANCE;
            }
        }
    }
}
