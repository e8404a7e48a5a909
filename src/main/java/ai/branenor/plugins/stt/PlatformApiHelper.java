/*
 * Static one-line wrappers over Android framework calls for fonts, text shaping, ContentInfo
 * building and the communication audio device. Each passes its arguments straight through and
 * keeps no state.
 */
package ai.branenor.plugins.stt;

import android.content.ClipData;
import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

/// Wrappers around framework calls for fonts, text shaping, content info
/// and the communication audio device.
public abstract class PlatformApiHelper {

    public static Font.Builder newFontBuilder(Font font) {
        return new Font.Builder(font);
    }

    public static Font getFirstFont(PositionedGlyphs glyphs) {
        // Reads the font of glyph index 0, the first positioned glyph.
        return glyphs.getFont(0);
    }

    /// Shapes a single space with the given paint.
    public static PositionedGlyphs shapeSpace(Paint paint) {
        // Shapes characters 0 to 1 with the same 0 to 1 context range, at offset (0, 0) and left
        // to right.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0.0F, 0.0F, false, paint);
    }

    public static ContentInfo.Builder newContentInfoBuilder(ClipData data, int source) {
        return new ContentInfo.Builder(data, source);
    }

    public static void setCommunicationDevice(AudioManager manager, AudioDeviceInfo info) {
        // The framework call's boolean result is not passed back to the caller.
        manager.setCommunicationDevice(info);
    }

    public static void setFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void setLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }
}
