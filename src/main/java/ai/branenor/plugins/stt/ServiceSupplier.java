/*
 * Deferred zero-argument call into NativeVadService: it keeps the name, service, route state and
 * snapshot reference, and on invoke() emits an event built from them.
 */
package ai.branenor.plugins.stt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class ServiceSupplier implements Function0 {
    public final int kind;
    public final String name;
    public final NativeVadService service;
    public final VoiceRouteState state;
    public final Ref.ObjectRef snapshot;

    public ServiceSupplier(String name, NativeVadService service, VoiceRouteState state, Ref.ObjectRef snapshot, int kind) {
        this.kind = kind;
        this.name = name;
        this.service = service;
        this.state = state;
        this.snapshot = snapshot;
    }

    @Override
    public final Object invoke() {
        // kind 0 emits speech start; any other value, not just 1, falls through to misfire.
        switch(this.kind) {
            case 0: {
                return NativeVadService.emitSpeechStart(this.name, this.service, this.state, this.snapshot);
            }
            default: {
                return NativeVadService.emitMisfire(this.name, this.service, this.state, this.snapshot);
            }
        }
    }
}
