/*
 * Base class for runtime values that pair a native handle with an f_2 source. Loading the class
 * runs OnnxRuntime.init, and a load IOException is rethrown unchecked.
 */
package ai.onnxruntime;

import coroutine.internal.f_2;

import java.io.IOException;

public abstract class a_2
implements OnnxValue {
    public final f_2 source;
    public boolean d;
    public final long handle;

    static {
        try {
            OnnxRuntime.init();
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to load onnx-runtime library", e);
        }
    }

    public a_2(long handle, f_2 source) {
        this.handle = handle;
        this.source = source;
        // The flag d starts false for every new instance.
        this.d = false;
    }
}
