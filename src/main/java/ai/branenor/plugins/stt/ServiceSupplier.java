package ai.branenor.plugins.stt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Supplier whose kind selects the NativeVadService event to emit.
 */
public final class ServiceSupplier implements Function0 {
    public final int kind;
    public final String name;
    public final NativeVadService service;
    public final VoiceRouteState state;
    public final Ref.ObjectRef callback;

    public ServiceSupplier(String name, NativeVadService service, VoiceRouteState state, Ref.ObjectRef callback, int kind) {
        this.kind = kind;
        this.name = name;
        this.service = service;
        this.state = state;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // Kind 0 emits speech start; any other kind emits a misfire.
        switch(this.kind) {
            case 0: {
                return NativeVadService.emitSpeechStart$lambda$1$lambda$0(this.name, this.service, this.state, this.callback);
            }
            default: {
                return NativeVadService.emitMisfire$lambda$3$lambda$2(this.name, this.service, this.state, this.callback);
            }
        }
    }
}
