/*
 * Static wrappers that create a PrecomputedText.Params.Builder from a TextPaint and call build on
 * one, without returning the built Params.
 */
package ai.branenor.plugins.stt;

import android.text.PrecomputedText;
import android.text.TextPaint;

/// Helpers for `PrecomputedText.Params.Builder`.
public abstract class TextParamsHelper {

    public static PrecomputedText.Params.Builder newParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
