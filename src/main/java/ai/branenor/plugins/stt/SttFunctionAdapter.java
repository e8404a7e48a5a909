/*
 * Wraps an owner object and a String fixed at construction as a Kotlin Function1. Mode 0 reports a
 * NativeVadService route failure with the captured string and the String argument, and returns
 * that call's result. Any other mode writes the captured string into the MutablePrefs argument
 * under HeartbeatStorage.LAST_VALUE_KEY and returns null.
 */
package ai.branenor.plugins.stt;

import heartbeat.HeartbeatStorage;
import kotlin.jvm.functions.Function1;
import prefs.MutablePrefs;
import prefs.PrefKey;

/// Single-argument function that carries a String captured at construction
/// time; `mode` selects what is done with it.
public final class SttFunctionAdapter implements Function1 {

    public final int mode;
    public final Object ownerReceiver;
    public final String capturedString;

    public SttFunctionAdapter(Object owner, String captured, int mode) {
        this.mode = mode;
        ownerReceiver = owner;
        capturedString = captured;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (mode) {
            case 0:
                return NativeVadService.reportRouteFailure((NativeVadService) ownerReceiver, capturedString, (String) argument);
            default: {
                HeartbeatStorage storage = (HeartbeatStorage) ownerReceiver;
                MutablePrefs prefs = (MutablePrefs) argument;
                PrefKey key = HeartbeatStorage.LAST_VALUE_KEY;
                String value = capturedString;
                // The key is written before recordValue is called, so recordValue receives prefs
                // already holding the value.
                prefs.set(key, value);
                storage.recordValue(prefs, value);
                return null;
            }
        }
    }

}
